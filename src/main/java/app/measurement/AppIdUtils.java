/*
 * Reads the "google_app_id" string resource, either through Play services' string reader or by
 * name from a chosen package. A separate helper resolves a value by searching parallel key and
 * value arrays.
 */
package app.measurement;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.StringResourceValueReader;

public final class AppIdUtils {
    /**
     * A missing resource is caught and turned into null.
     */
    @Deprecated
    public static String getGoogleAppId(Context context, String appId) {
        try {
            return (new StringResourceValueReader(context)).getString("google_app_id");
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * An empty or null resPackage falls back to the package found by
     * ResourceUtils.getResourcePackageName2. The result is null when no such string exists.
     */
    public static String getGoogleAppIdOrDefault(Context context, String appId, String resPackage) {
        Preconditions.checkNotNull(context);
        return ResourceUtils.getStringResourceByName(
                "google_app_id",
                context.getResources(),
                TextUtils.isEmpty(resPackage) ? ResourceUtils.getResourcePackageName2(context) : resPackage);
    }

    /**
     * Scans the two parallel arrays up to the shorter length, and the first matching key wins. A
     * null appId matches a null key. With keys {"a","b"} and appIds {"x"}, "a" gives "x", while
     * "b" gives null because only index 0 is checked.
     */
    public static String lookupValue(String appId, String[] keys, String[] appIds) {
        int keySize;

        Preconditions.checkNotNull(keys);
        Preconditions.checkNotNull(appIds);

        keySize = Math.min(keys.length, appIds.length);
        for(int i = 0; i < keySize; ++i) {
            String labelsKey = keys[i];
            if (appId == null && labelsKey == null || appId != null && appId.equals(labelsKey)) {
                return appIds[i];
            }
        }

        return null;
    }
}
