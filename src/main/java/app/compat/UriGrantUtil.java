package app.compat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class UriGrantUtil {


    /**
     * grant Uri to some mail app to give client permission to the Uri.
     * @param context context.
     * @param intent intent to hold the permission.
     * @param uri Uri to give permission to.
     * @param flag permission Flags.
     */

    public static void grantUriToMailApps(Context context, Intent intent, Uri uri, int flag) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);

        grantUrisToMailApps(context, intent, uris, flag);
    }

    /**
     * grant Uris to some mail app to give client permission to the Uris.
     * @param context context.
     * @param intent intent to hold the permission.
     * @param uris Uri list to give permission to.
     * @param flag permission Flags.
     */

    public static void grantUrisToMailApps(Context context, Intent intent, ArrayList<Uri> uris, int flag) {
        // Each Uri is granted to all three fixed package names. An empty list grants nothing, but
        // the flag is still added to the intent.
        for (Uri uri : uris) {
            context.grantUriPermission("com.android.email", uri, flag);
            context.grantUriPermission("com.android.exchange", uri, flag);
            context.grantUriPermission("com.good.gcs", uri, flag);
        }
        // The same flag is used for grantUriPermission and for the intent, so it should hold only
        // Intent URI permission bits.
        intent.addFlags(flag);
    }


}
