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

public class AvatarLoader {

    public static void cancelAvatarLoad(ImageView view) {
        i0.a_2.c(view).m(view);
    }

    public static void clearPhotoCache() {
        PhotoUtil.clearCache();
    }

    @WorkerThread
    public static Bitmap loadAvatarBitmap(String key) {
        String path = getAvatarPath(key);
        if (TextUtils.isEmpty(path)) return null;
        int dimension = ResourceUtils.getDimensionPixelSize(R.dimen.list_avatar_width);
        try {
            return i0.a_2.b(JabberApplication.getApplication()).h().J0(path).Q0().N0(dimension, dimension).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A path to a file that no longer exists becomes null. An empty or null path is returned as
     * is.
     */
    public static String getCachedAvatarPath(Contact contact) {
        final String key = ContactUtils.getContactKey(contact);
        final String path = JcfServiceManager.getInstance().getContactManager().getAvatarDelegate().getAvatarPath(key);
        return (!TextUtils.isEmpty(path) && !(new File(path).exists())) ? null: path;
    }

    private static String getAvatarPath(String key) {
        return JcfServiceManager.getInstance().getContactManager().getAvatarDelegate().getAvatarPath(key);
    }

    /**
     * Uses the display name when present, else the directory display name.
     */
    private static void showFallbackAvatar(ImageView imageView, Contact contact) {
        final String displayName;

        if (contact == null) displayName = null;
        else if (!TextUtils.isEmpty(contact.getDisplayName())) displayName = contact.getDisplayName();
        else displayName = contact.getDisplayNameFromDirectory();

        showNameAvatar(imageView, contact, displayName);
    }

    /**
     * The default image is used when there is no contact, the contact is a bot, no name or
     * initials are available, or the view is not an AvatarImageView.
     */
    private static void showNameAvatar(ImageView imageView, Contact contact, String displayName) {
        if (contact == null || contact.getIsBot() || TextUtils.isEmpty(displayName)
                || TextUtils.isEmpty(ChatUtils.getAvatarInitials(contact, displayName)) || !(imageView instanceof AvatarImageView)) {
            showDefaultAvatar(imageView, contact);
        } else {
            final AvatarImageView avatarView = (AvatarImageView) imageView;
            avatarView.setInitials(ChatUtils.getAvatarInitials(contact, displayName), ChatUtils.getInitialsColor(contact));
            avatarView.setBackgroundColor(ChatUtils.getAvatarBackgroundColor());
        }
    }

    public static void showAvatarUri(ImageView imageView, Uri uri) {
        PhotoUtil.loadUri(imageView, uri);
    }

    /**
     * On a cache miss the fallback is drawn immediately and a download is requested.
     */
    public static void loadContactAvatar(ImageView imageView, Contact contact) {
        String path = getCachedAvatarPath(contact);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            showAvatarFile(imageView, path);
        } else {
            i0.a_2.c(imageView).m(imageView);
            showFallbackAvatar(imageView, contact);
            if (contact != null)
                refreshAvatarCache(contact);
        }
    }

    public static void loadContactAvatarByName(ImageView imageView, Contact contact, String displayName) {
        String path = getCachedAvatarPath(contact);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            showAvatarFile(imageView, path);
        } else {
            i0.a_2.c(imageView).m(imageView);
            showNameAvatar(imageView, contact, displayName);
            if (contact != null)
                refreshAvatarCache(contact);
        }
    }

    public static void showAvatarFile(ImageView imageView, String path) {
        PhotoUtil.loadPath(imageView, path);
    }

    /**
     * Only emptiness is checked, because getCachedAvatarPath already returns null for missing
     * files.
     */
    public static void loadContactAvatarForFragment(Fragment fragment, ImageView imageView, Contact contact) {
        String path = getCachedAvatarPath(contact);
        if (!TextUtils.isEmpty(path)) {
            loadAvatarFileForFragment(fragment, imageView, path);
        } else {
            i0.a_2.d(fragment).m(imageView);
            showFallbackAvatar(imageView, contact);
            if (contact != null)
                refreshAvatarCache(contact);
        }
    }

    public static void loadAvatarFileForFragment(Fragment fragment, ImageView imageView, String path) {
        if (!TextUtils.isEmpty(path)) {
            // lastModified() gives 0 for a missing file. LastModifiedKey instances are equal only
            // for equal times.
            long lastModify = (new File(path)).lastModified();
            i0.a_2.d(fragment).k().J0(path)
                    .l0(new LastModifiedKey(lastModify))
                    .Q0().e0(imageView.getDrawable()).g(i.a_2.b).E0(imageView);
        }
    }

    public static void loadAvatarFileResized(Fragment fragment, ImageView imageView, String path, int resizeWidth, int resizeHeight) {
        if (!TextUtils.isEmpty(path)) {
            long lastModify = (new File(path)).lastModified();
            i0.a_2.d(fragment).k().J0(path).c0(resizeWidth, resizeHeight)
                    .l0(new LastModifiedKey(lastModify))
                    .Q0().e0(imageView.getDrawable()).g(i.a_2.b).E0(imageView);
        }
    }

    /**
     * With no avatar file, the default bitmap is delivered only if the drawable is a
     * BitmapDrawable; otherwise the callback is never called.
     */
    public static void loadAvatarIntoCallback(String key, AvatarBitmapTarget callback) {
        String path = getAvatarPath(key);
        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            long lastModify = (new File(path)).lastModified();
            i0.a_2.b(JabberApplication.getApplication()).h().J0(path)
                    .l0(new LastModifiedKey(lastModify))
                    .Q0().B0(callback);
        } else {
            Drawable placeholder = ResourceUtils.getDrawable(R.drawable.default_avatar);
            if (placeholder instanceof BitmapDrawable) {
                callback.onBitmapLoaded(((BitmapDrawable) placeholder).getBitmap());
            }
        }
    }

    /**
     * Null or empty bytes deliver profile_default_avatar, not default_avatar.
     */
    public static void loadAvatarBytes(byte[] bitMap, AvatarBitmapTarget callback) {
        if (bitMap == null || bitMap.length == 0) {
            Drawable placeholder = ResourceUtils.getDrawable(R.drawable.profile_default_avatar);
            if (placeholder instanceof BitmapDrawable)
                callback.onBitmapLoaded(((BitmapDrawable) placeholder).getBitmap());
        } else {
            i0.a_2.b(JabberApplication.getApplication()).h().d1(bitMap).Q0().B0(callback);
        }
    }
    public static void showAvatarPhoto(ImageView imageView, String path) {
        PhotoUtil.loadPathWithoutCache(imageView, path);
    }

    public static void loadAvatarFile(ImageView imageView, String path) {
        if (!TextUtils.isEmpty(path)) {
            long lastModify = (new File(path)).lastModified();
            i0.a_2.c(imageView).k().J0(path).R0().V0()
                    .l0(new LastModifiedKey(lastModify))
                    .e0(imageView.getDrawable()).g(i.a_2.b).E0(imageView);
        }
    }

    public static void showAvatarBytes(ImageView imageView, byte[] bitMap) {
        i0.a_2.c(imageView).m(imageView);
        i0.a_2.c(imageView).k().d1(bitMap).V0().l().g(i.a_2.b).E0(imageView);
    }

    private static void refreshAvatarCache(Contact contact) { // Avatar not exitst, then download it
        JcfServiceManager.getInstance().getContactManager().getAvatarDelegate().requestAvatar(contact, false);
    }

    /**
     * The robot image is used only for bots in Spark mode.
     */
    private static void showDefaultAvatar(ImageView imageView, Contact contact) {
        if (ChatUtils.isSparkMode() && contact != null && contact.getIsBot())
            imageView.setImageResource(R.drawable.robot_avatar);
        else
            imageView.setImageResource(R.drawable.default_avatar);
    }
}
