/*
 * Looks up an Android resource ID by type and name in the application's own package, returning 0
 * when no such resource exists.
 */
package com.elbebex.auth.assit;

import android.content.Context;

public final class ResourceUtil {

    public static int getResourceId(Context context, String resourceType,
                                    String resourceName) {
        Context appContext = context.getApplicationContext();
        return appContext.getResources().getIdentifier(resourceName, resourceType,
                appContext.getPackageName());
    }

}
