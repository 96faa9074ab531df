/*
 * Hides the status and navigation bars of the calling activity's window on API 19 or later; on
 * older devices it does nothing, and it never returns a value.
 */
package com.ixvavia.ext.ixvavia.func;

import android.os.Build;
import android.util.Log;
import android.view.View;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ImmersiveMode implements FREFunction {

	public static final String KEY = "ImmersiveMode";
    private final String _tag = "com.ixvavia.ext.ixvavia";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.i(_tag, "Invoked " + KEY);

		// Requires Android Kitkat API 19
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The layout flags keep content laid out as if the bars were gone, so it does not
			// jump; the sticky flag lets a swipe show bars briefly.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			context.getActivity().getWindow().getDecorView()
					.setSystemUiVisibility(uiOptions);
		}

		return null;
	}

}
