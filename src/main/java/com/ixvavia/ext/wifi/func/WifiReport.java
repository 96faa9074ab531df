/*
 * Native-extension function that forwards analytics reports: the first argument picks a command
 * and the second is a comma-separated value list whose pieces become the report call's arguments.
 * Commands other than "register" and "event" do nothing, and null is always returned.
 */
package com.ixvavia.ext.wifi.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.zennora.openapi.data.WKData;
import com.zennora.openapi.data.WKDataExt;

public class WifiReport implements FREFunction {
	public static final String KEY = "WifiReport";

	public WifiReport() {
		_tag = "com.ixvavia.ext.wifi";
	}

	private final String _tag;

	@Override
	public FREObject call(FREContext arg0, FREObject[] arg1) {
		try {
			String cmd = arg1[0].getAsString();
			String values = arg1[1].getAsString();

			Log.i(_tag, cmd + " " + values);

			// For example, "abc,42" splits into {"abc", "42"}; "register" needs at least two
			// pieces and "event" at least one.
			String[] argv = values.split(",");

			if (cmd.equals("register")) {
				WKDataExt.onRegister(argv[0], argv[1]);
			} else if ( cmd.equals("event") ) {
				Log.i(_tag, "report " + argv[0]);
				WKData.onEvent(argv[0]);
			}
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
