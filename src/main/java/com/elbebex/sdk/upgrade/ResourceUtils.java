package com.elbebex.sdk.upgrade;

import android.content.Context;

/**
 * Looks resources up by name in the context's package, so the SDK needs no R class. Each getter
 * returns 0 when no resource of that type and name exists.
 */
public final class ResourceUtils {

    private static int getId(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(String name, Context context) {
        return context.getString(getStringId(name, context));
    }

    public static int getStringId(String name, Context context) {
        return getId(name, "string", context);
    }

    /** Used for the string ids the screens pass to getString, setTitle, setMessage and toasts. */
    public static int getResId(String name, Context context) {
        return getStringId(name, context);
    }

    public static int getLayoutId(String name, Context context) {
        return getId(name, "layout", context);
    }

    public static int getViewId(String name, Context context) {
        return getId(name, "id", context);
    }

    public static int getStyleId(String name, Context context) {
        return getId(name, "style", context);
    }

    public static int getDrawableId(String name, Context context) {
        return getId(name, "drawable", context);
    }
}
