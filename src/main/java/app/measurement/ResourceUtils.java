/*
 * Finds which package holds Play services' common resources, and looks up string resources by name
 * with null for any miss.
 */
package app.measurement;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.google.android.gms.common.R;

public final class ResourceUtils {

    /**
     * Uses a known Play services string to learn the package that owns those resources. If that
     * string is absent, it falls back to the app's own package name.
     */
    public static String getResourcePackageName2(Context context) {
        String packageName;
        try {
            packageName = context.getResources().getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException e) {
            packageName = context.getPackageName();
        }

        return packageName;
    }

    @Nullable
    public static final String getStringResourceByName(String resName, Resources res, String resPackage) {
        // getIdentifier returns 0 when no string of that name exists in resPackage, and that case
        // yields null.
        int resId = res.getIdentifier(resName, "string", resPackage);
        if (resId == 0) {
            return null;
        } else {
            try {
                return res.getString(resId);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }
}
