/*
 * Extension function that logs the string value of its first argument under the extension's tag
 * and returns null.
 */
package com.ixvavia.ext.ixvavia.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

/**
 * Writes the ActionScript side's text to the log.
 */
public class Trace implements FREFunction {

	public static final String KEY = "Trace";
    private final String _tag = "com.ixvavia.ext.ixvavia";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.i(_tag, "Invoked " + KEY);

		// Failures reading the argument as a string (wrong type, invalid object, wrong thread or
		// illegal state) are printed and swallowed, so the function still returns null.
		try {
			Log.i(_tag, args[0].getAsString());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}

		return null;
	}

}
