/*
 * Resolves drawable and string resource names to ids in the app's own package. It returns 0 both
 * when no resource matches and when the lookup throws, so callers must treat 0 as not found.
 */
package com.appnext.widget.core.utils;

import android.content.Context;

public class ResourcesUtils {
    public static int getImageResourceId(Context ctx, String resName) {
        try {
            return ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getStringResourceId(Context ctx, String resName) {
        try {
            return ctx.getResources().getIdentifier(resName, "string", ctx.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
