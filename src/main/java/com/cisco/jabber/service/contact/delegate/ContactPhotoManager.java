/*
 * Tracks where each contact's photo is stored on disk and tells listeners when a photo arrives.
 * queryContactPhoto moves to the main thread, registers one shared PhotoCallback on the contact,
 * and asks the contact to retrieve or refresh its photos. The callback either takes the file path
 * the photo carries or, in Teams mode, first writes the image bytes into the photo cache
 * directory. In both cases a PhotoRetrievedTask on the main thread records the path in photoPaths
 * and notifies both listener lists. initContactLookup must run before reset, because unregistering
 * looks each requested contact up again through that delegate.
 */
package com.cisco.jabber.service.contact.delegate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactPhotoCallback;
import com.cisco.jabber.jcf.contactservicemodule.Image;
import com.cisco.jabber.jcf.contactservicemodule.Photo;
import com.cisco.jabber.jcf.servicefactory.AndroidContactAvatorManagerCallback;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.service.contact.SaveImageBytesTask;
import com.cisco.jabber.service.contact.SavedImage;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.service.contact.delegate.ContactPhotoChangeListener;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContactPhotoManager {
    private final List<ContactPhotoListener> photoListeners = new ArrayList<>();
    private final List<ContactPhotoChangeListener> changeListeners = new ArrayList<>();
    /**
     * Maps a contact key to the photo path last reported for it. A key recorded with a null path
     * still counts for hasPhoto and for the request check in queryContactPhoto.
     */
    private final Map<String, String> photoPaths = new HashMap<>();
    /**
     * Keys whose image bytes are being saved in Teams mode. An entry is added before the save
     * starts and removed when the result task runs, so further retrievals for that key are ignored
     * in between.
     */
    private final Map<String, String> pendingPhotoPaths = new ConcurrentHashMap<>();
    private final ContactManager manager;
    /**
     * Keys of contacts the photo callback was registered on; reset walks this set to unregister
     * them.
     */
    private final Set<String> requestedContacts = new HashSet<>();
    private ContactDelegate contactLookup;
    private PhotoCallback photoCallback;
    /**
     * Queries and photo results are posted to this main-looper handler, so this class's own tasks
     * update the plain map and set from one thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Does nothing; it is handed to SFHelper once in the constructor.
     */
    private final AndroidContactAvatorManagerCallback avatorCallback = new AndroidContactAvatorManagerCallback() {
        @Override
        public void onContactAvatorTransform(String uri) {
        }
    };

    public ContactPhotoManager(ContactManager manager) {
        this.manager = manager;
        SFHelper.setContactAvatarCallback(avatorCallback);
    }

    /**
     * Contacts that can no longer be found are skipped, but their keys are still cleared, so they
     * are never unregistered later.
     */
    private void unregisterAllPhotoCallbacks() {
        for (String identity : requestedContacts) {
            Contact contact = contactLookup.findExistingContactByUri(identity);
            if (contact != null) {
                contact.UnregisterContactPhotoCallback(getPhotoCallback());
            }
        }
        requestedContacts.clear();
    }

    private void clearLocalPhotos() {
        // Only the local-photo folder is deleted, but every recorded path is forgotten. Later
        // lookups must query again or, in Teams mode, rediscover the cached jpg.
        File file = new File(JabberApplication.requireInstance().getCacheDir(), "local-photo");
        FileUtils.deleteRecursively(file);
        photoPaths.clear();
    }

    /**
     * Registration and unregistration both rely on getting this same instance. reset drops it only
     * after unregistering, and the next query creates a fresh one.
     */
    private PhotoCallback getPhotoCallback() {
        if (photoCallback == null) {
            photoCallback = new PhotoCallback();
        }
        return photoCallback;
    }

    /**
     * A null path ends the call without notifying anyone. Photo listeners receive the key and
     * path; change listeners also receive the contact URI.
     */
    private void notifyPhotoRetrieved(String someJid, String uri, final String path) {
        if (path == null) {
            return;
        }
        for (ContactPhotoListener listener : photoListeners) {
            listener.onPhotoRetrieved(someJid, path);
        }

        for (ContactPhotoChangeListener listener : changeListeners) {
            listener.onPhotoRetrieved(someJid, uri, path);
        }
    }

    /**
     * Unregistering comes first because it needs the callback instance that was registered. Photo
     * listeners survive a reset; change listeners do not.
     */
    public void reset() {
        unregisterAllPhotoCallbacks();
        clearLocalPhotos();
        changeListeners.clear();
        photoCallback = null;
    }

    public void clearPhotoCache() {
        FileUtils.deleteRecursively(new File(JabberFilesManager.getInstance().getPhotoCacheDirPath()));
        photoPaths.clear();
        // delete JCF cache
        new File(JabberApplication.requireInstance().getFilesDir(), "/Cisco/Unified Communications/Jabber/CSF/Contacts/WebExRSCache").delete();
    }

    /**
     * Returns the recorded path, or null. In Teams mode a missing or empty entry falls back to
     * "<key>.jpg" in the photo cache directory; for key k the file is k.jpg, and if it exists its
     * absolute path is stored so the next call hits the map.
     */
    public String getPhotoPath(String someJid) {

        String path = photoPaths.get(someJid);

        if (TextUtils.isEmpty(path) && ChatUtils.isTeamsMode()) {
            File file = new File(JabberFilesManager.getInstance().getPhotoCacheDirPath(), someJid
                    + ".jpg");
            if (file.exists()) {
                path = file.getAbsolutePath();
                photoPaths.put(someJid, path);
            }
        }

        return path;
    }

    /**
     * True only when a path entry exists under the contact's key; the file itself is not checked.
     * A null contact gives false.
     */
    boolean hasPhoto(Contact contact) {
        if (contact == null) {
            return false;
        }
        String identity = ContactUtils.getContactKey(contact);
        return photoPaths.containsKey(identity);
    }

    public void initContactLookup() {
        contactLookup = manager.getContactDelegate();
    }

    /**
     * get Contact Photo, optionally forcing a refresh
     */
    public void queryContactPhoto(final Contact contact, final boolean force) {
        // All work runs on the main thread. A null contact, or a user who is not signed in, makes
        // the posted task do nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (contact != null) {
                    if (!JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()) {
                        return;
                    }
                    String identity = ContactUtils.getContactKey(contact);
                    // The callback is registered again and a retrieval requested whenever no path
                    // is recorded yet, even for a key already requested. A forced query registers
                    // here but skips RetrievePhoto and refreshes instead.
                    if (!requestedContacts.contains(identity) || !photoPaths.containsKey(identity)) {
                        requestedContacts.add(identity);
                        contact.RegisterContactPhotoCallback(getPhotoCallback());
                        if (!force) {
                            Logger.log(Logger.LoggerModule.CONTACT, ContactPhotoManager.class, "queryContactPhoto",
                                    "Retrieve contact photo:"
                                            + identity);
                            contact.RetrievePhoto("avator");
                        }
                    }

                    if (force) {
                        Logger.log(Logger.LoggerModule.CONTACT, ContactPhotoManager.class, "queryContactPhoto",
                                "Force refresh contact photo:"
                                        + identity);
                        // The forced refresh runs even when a path is already known, and its
                        // result arrives through the same callback.
                        contact.RefreshAllPhotos();
                    }
                }
            }
        });
    }

    public void forceRefreshPhoto(Contact contact) {
        queryContactPhoto(contact, true);
    }

    /**
     * Adding a listener that is already present has no effect.
     */
    public void addPhotoListener(ContactPhotoListener listener) {
        if (!photoListeners.contains(listener)) {
            photoListeners.add(listener);
        }
    }

    public void addChangeListener(ContactPhotoChangeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public void removePhotoListener(ContactPhotoListener listener) {
        photoListeners.remove(listener);
    }

    private class PhotoCallback extends ContactPhotoCallback {

        private void postPhotoResult(SavedImage result) {
            mainHandler.post(new PhotoRetrievedTask(result.getIdentity(), result.getUri(), result.getPath()));
        }

        /**
         * An expired photo triggers a refresh, which in turn produces another retrieval callback.
         */
        @Override
        public void OnContactPhotoExpired(Contact contact) {
            // refresh photo
            contact.RefreshAllPhotos();
        }

        @Override
        public void OnContactPhotoRetrieved(Contact contact, Photo photo) {
            String identity = ContactUtils.getContactKey(contact);
            String uri = contact.getUri();
            // In Teams mode the photo's file path is ignored, and its bytes are saved as
            // "<key>.jpg" in the photo cache directory. A photo without image data is dropped and
            // no one is notified.
            if (ChatUtils.isTeamsMode()) {

                if (pendingPhotoPaths.containsKey(identity)) {
                    return;
                }

                Image image = photo.getImageData();
                if (image != null) {
                    File file = new File(JabberFilesManager.getInstance().getPhotoCacheDirPath(),
                            identity + ".jpg");
                    // putIfAbsent lets only the one caller that inserts the entry start the save,
                    // covering a race the containsKey check above cannot.
                    if (pendingPhotoPaths.putIfAbsent(identity, file.getAbsolutePath()) != null) {
                        return;
                    }
                    // The data length is narrowed to int. The save result comes back through
                    // postPhotoResult, which hands it to the main thread.
                    SaveImageBytesTask.saveImageBytes(identity, uri, image.getData(), (int) image.getDataLength(),
                            (savedImage) -> {
                                PhotoCallback callback = PhotoCallback.this;
                                callback.postPhotoResult(savedImage);
                            });
                }
            } else {
                // Outside Teams mode the photo's own file path is used as it is. A null path is
                // still recorded, but listeners are not told.
                String path = photo.getFilePath();
                mainHandler.post(new PhotoRetrievedTask(identity, uri, path));
            }
        }
    }

    /**
     * Applies one photo result on the main thread.
     */
    private class PhotoRetrievedTask implements Runnable {
        private String identity;
        private String photoPath;
        private String uri;

        PhotoRetrievedTask(String identity, String uri, String photo) {
            this.identity = identity;
            photoPath = photo;
            this.uri = uri;
        }

        @Override
        public void run() {
            // The pending mark is cleared before the path is stored, so the next retrieval for
            // this key can start a new save.
            pendingPhotoPaths.remove(identity);
            photoPaths.put(identity, photoPath);
            Logger.log(Logger.LoggerModule.CONTACT, ContactPhotoManager.class, "OnContactPhotoRetrieved",
                    "identity: %s, bitmap path: %s", identity, photoPath);
            notifyPhotoRetrieved(identity, uri, photoPath);
        }
    }
}
