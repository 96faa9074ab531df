/*
 * Static Android helpers: a short toast, reflective method calls, dp-to-pixel conversion, an
 * activity launch that logs instead of throwing, and reading this app's manifest meta-data. The
 * methods share no state and can be called in any order.
 */
package com.elbebex.auth.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.zennora.openapi.common.log.WkLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AndroidUtils {
    public static void showToast(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Returns the called method's result, or null when lookup, access or invocation throws; a void
     * method or one returning null also gives null. With no arguments, a zero-parameter public
     * method is looked up.
     */
    public static Object invokeMethod(Object o, String name, Object... params) {
        Class cls = o.getClass();
        if (params.length == 0) {
            Method m;
            try {
                m = cls.getMethod(name);
                return m.invoke(o);
            } catch (IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException | SecurityException
                    | NoSuchMethodException e) {
                return null;
            }

        }

        // Boxed primitives are mapped back to their primitive types for the lookup
        Class[] clses = new Class[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Boolean) {
                clses[i] = boolean.class;
            } else if (params[i] instanceof Integer) {
                clses[i] = int.class;
            } else if (params[i] instanceof Long) {
                clses[i] = long.class;
            } else if (params[i] instanceof Context) {
                // Any Context subclass is matched as Context; other arguments use their exact
                // runtime class, so foo(3) finds foo(int) but not foo(Integer), and a parameter
                // declared as a supertype or interface is not matched.
                clses[i] = Context.class;
            } else {
                clses[i] = params[i].getClass();
            }
        }
        try {
            // getMethod sees only public methods, including inherited ones.
            Method m = cls.getMethod(name, clses);
            return m.invoke(o, params);
        } catch (SecurityException | NoSuchMethodException
                | IllegalArgumentException | IllegalAccessException
                | InvocationTargetException e) {
        }

        return null;
    }
    
    public static int dpToPx(Context context, float dipValue) {  
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();  
        float scale = metrics.density;  
        WkLog.d("scale = " + scale);
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, so 5.
        return (int) (dipValue * scale + 0.5f);  
    }
    
    /**
     * When no activity handles the intent or permission is refused, the error is only logged and
     * the caller gets no signal.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            WkLog.e(e.getMessage());
        } catch (SecurityException e) {
            WkLog.e(e.getMessage());
        }
    }
    
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
        'E', 'F' };
    
    public static Bundle getAppMetaData(Context context) {
       return readMetaData(context, context.getPackageName());
    }

    /**
     * Returns the manifest meta-data bundle, which Android leaves null when the app declares none;
     * a package that cannot be found also yields null.
     */
    private static Bundle readMetaData(Context context, String packageName) {
        try {
            ApplicationInfo applicationinfo =
                    context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationinfo != null) {
                return applicationinfo.metaData;
            }
        } catch (NameNotFoundException e) {
            WkLog.e(e);
        }
        return null;
    }
}
