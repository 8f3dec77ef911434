/*
 * Shows contact avatars in ImageViews or hands them out as bitmaps, with Glide decoding the files
 * whose paths the contact photo manager keeps per contact key. The contact entry points show the
 * cached file when it exists. Otherwise they clear any Glide request on the view, draw initials or
 * a default image, and ask the photo manager to fetch the photo. File loads carry a
 * LastModifiedKey signature, so a file rewritten at the same path is decoded again rather than
 * taken from Glide's cache.
 */
package com.cisco.jabber.contact;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.WorkerThread;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.widgets.AvatarImageView;
import com.cisco.jabber.utils.ResourceUtils;
import com.cisco.jabber.utils.ChatUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class AvatarLoader {

    public static void cancelAvatarLoad(ImageView view) {
        Glide.with(view).clear(view);
    }

    public static void clearPhotoCache() {
        PhotoUtil.clearCache();
    }

    /**
     * submit().get() blocks until Glide finishes, so this must run off the main thread. It gives a
     * circle-cropped square of list_avatar_width pixels, or null when there is no path or the load
     * is interrupted or fails.
     */
    @WorkerThread
    public static Bitmap loadAvatarBitmap(String key) {
        String path = getAvatarPath(key);
        if (TextUtils.isEmpty(path)) return null;
        int dimension = ResourceUtils.getDimensionPixelSize2(R.dimen.list_avatar_width);
        try {
            return Glide.with(JabberApplication.getApplication()).asBitmap().load(path).circleCrop().submit(dimension, dimension).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null only when the photo manager names a file that is not on disk. An empty or null
     * path passes through as is, so callers still test for emptiness.
     */
    public static String getCachedAvatarPath(Contact contact) {
        final String key = ContactUtils.getContactKey(contact);
        final String path = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().getPhotoPath(key);
        return (!TextUtils.isEmpty(path) && !(new File(path).exists())) ? null: path;
    }

    private static String getAvatarPath(String key) {
        return JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().getPhotoPath(key);
    }

    private static void showFallbackAvatar(ImageView imageView, Contact contact) {
        final String displayName;

        // Uses the display name first, then the directory name; a null contact ends in the default
        // avatar.
        if (contact == null) displayName = null;
        else if (!TextUtils.isEmpty(contact.getDisplayName())) displayName = contact.getDisplayName();
        else displayName = contact.getDisplayNameFromDirectory();

        showNameAvatar(imageView, contact, displayName);
    }

    private static void showNameAvatar(ImageView imageView, Contact contact, String displayName) {
        // Only an AvatarImageView can draw initials; a null contact, a bot, an empty name or a
        // name with no initials also falls back.
        if (contact == null || contact.getIsBot() || TextUtils.isEmpty(displayName)
                || TextUtils.isEmpty(JcfServiceManager.getInstance().getContactManager().getContactDelegate().getContactInitials(displayName)) || !(imageView instanceof AvatarImageView)) {
            showDefaultAvatar(imageView, contact);
        } else {
            final AvatarImageView avatarView = (AvatarImageView) imageView;
            avatarView.setInitials(JcfServiceManager.getInstance().getContactManager().getContactDelegate().getContactInitials(displayName), ChatUtils.getInitialsColor(contact));
            avatarView.setBackgroundColor(JcfServiceManager.getInstance().getContactManager().getContactDelegate().getBackgroundColor());
        }
    }

    public static void showAvatarUri(ImageView imageView, Uri uri) {
        PhotoUtil.loadUri(imageView, uri);
    }

    public static void loadContactAvatar(ImageView imageView, Contact contact) {
        String path = getCachedAvatarPath(contact);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            showAvatarFile(imageView, path);
        } else {
            // Clearing cancels an earlier Glide load into the view, so that load cannot land on
            // top of the fallback drawn next.
            Glide.with(imageView).clear(imageView);
            showFallbackAvatar(imageView, contact);
            // A null contact gets only the fallback, since there is nothing to query.
            if (contact != null)
                refreshAvatarCache(contact);
        }
    }

    /**
     * Same flow as loadContactAvatar, but the initials come from the given displayName.
     */
    public static void loadContactAvatarByName(ImageView imageView, Contact contact, String displayName) {
        String path = getCachedAvatarPath(contact);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            showAvatarFile(imageView, path);
        } else {
            Glide.with(imageView).clear(imageView);
            showNameAvatar(imageView, contact, displayName);
            if (contact != null)
                refreshAvatarCache(contact);
        }
    }

    public static void showAvatarFile(ImageView imageView, String path) {
        PhotoUtil.loadPath(imageView, path);
    }

    public static void loadContactAvatarForFragment(Fragment fragment, ImageView imageView, Contact contact) {
        String path = getCachedAvatarPath(contact);
        // A check for emptiness is enough here, because getCachedAvatarPath already turned a
        // missing file into null.
        if (!TextUtils.isEmpty(path)) {
            loadAvatarFileForFragment(fragment, imageView, path);
        } else {
            Glide.with(fragment).clear(imageView);
            showFallbackAvatar(imageView, contact);
            if (contact != null)
                refreshAvatarCache(contact);
        }
    }

    public static void loadAvatarFileForFragment(Fragment fragment, ImageView imageView, String path) {
        if (!TextUtils.isEmpty(path)) {
            // File.lastModified gives 0 for a missing file. Any change to the time gives a new
            // signature and a fresh decode.
            long lastModify = (new File(path)).lastModified();
            // The current drawable is the placeholder, so the old avatar stays until the new one
            // is ready; with disk caching off, only the file itself is stored.
            Glide.with(fragment).asDrawable().load(path)
                    .signature(new LastModifiedKey(lastModify))
                    .circleCrop().placeholder(imageView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        }
    }

    public static void loadAvatarFileResized(Fragment fragment, ImageView imageView, String path, int resizeWidth, int resizeHeight) {
        if (!TextUtils.isEmpty(path)) {
            long lastModify = (new File(path)).lastModified();
            // Works as loadAvatarFileForFragment does, but decodes at resizeWidth by resizeHeight.
            Glide.with(fragment).asDrawable().load(path).override(resizeWidth, resizeHeight)
                    .signature(new LastModifiedKey(lastModify))
                    .circleCrop().placeholder(imageView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        }
    }

    public static void loadAvatarIntoCallback(String key, AvatarBitmapTarget callback) {
        String path = getAvatarPath(key);
        // Without the file, the callback gets default_avatar at once, and nothing at all if that
        // drawable is not a BitmapDrawable.
        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            long lastModify = (new File(path)).lastModified();
            Glide.with(JabberApplication.getApplication()).asBitmap().load(path)
                    .signature(new LastModifiedKey(lastModify))
                    .circleCrop().into(callback);
        } else {
            Drawable placeholder = ResourceUtils.getDrawable(R.drawable.default_avatar);
            if (placeholder instanceof BitmapDrawable) {
                callback.onBitmapLoaded(((BitmapDrawable) placeholder).getBitmap());
            }
        }
    }

    public static void loadAvatarBytes(byte[] bitMap, AvatarBitmapTarget callback) {
        // A null or zero-length array means no photo and yields profile_default_avatar, on the
        // same BitmapDrawable condition.
        if (bitMap == null || bitMap.length == 0) {
            Drawable placeholder = ResourceUtils.getDrawable(R.drawable.profile_default_avatar);
            if (placeholder instanceof BitmapDrawable)
                callback.onBitmapLoaded(((BitmapDrawable) placeholder).getBitmap());
        } else {
            Glide.with(JabberApplication.getApplication()).asBitmap().load(bitMap).circleCrop().into(callback);
        }
    }
    public static void showAvatarPhoto(ImageView imageView, String path) {
        PhotoUtil.loadPathWithoutCache(imageView, path);
    }

    /**
     * Uses a square centerCrop with no animation, bound through the view rather than a fragment.
     */
    public static void loadAvatarFile(ImageView imageView, String path) {
        if (!TextUtils.isEmpty(path)) {
            long lastModify = (new File(path)).lastModified();
            Glide.with(imageView).asDrawable().load(path).centerCrop().dontAnimate()
                    .signature(new LastModifiedKey(lastModify))
                    .placeholder(imageView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        }
    }

    public static void showAvatarBytes(ImageView imageView, byte[] bitMap) {
        // Clearing first stops an earlier load from finishing after these bytes and replacing
        // them.
        Glide.with(imageView).clear(imageView);
        Glide.with(imageView).asDrawable().load(bitMap).dontAnimate().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }

    private static void refreshAvatarCache(Contact contact) { // Avatar not exitst, then download it
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().queryContactPhoto(contact, false);
    }

    private static void showDefaultAvatar(ImageView imageView, Contact contact) {
        // Only bots in Teams mode get the robot image; every other case, a null contact included,
        // gets default_avatar.
        if (ChatUtils.isTeamsMode() && contact != null && contact.getIsBot())
            imageView.setImageResource(R.drawable.robot_avatar);
        else
            imageView.setImageResource(R.drawable.default_avatar);
    }
}
