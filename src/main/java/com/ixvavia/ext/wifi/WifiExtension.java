/*
 * Entry point for the runtime: it hands out one shared context and disposes of it when the
 * extension itself is disposed.
 */
package com.ixvavia.ext.wifi;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class WifiExtension implements FREExtension {

    private FREContext _context;
    private String _tag = "com.ixvavia.ext.wifi";

    @Override
	public FREContext createContext(String type) {
		Log.i(_tag, "Creating context:" + type);

        // The type argument is ignored; every request gets the same WifiContext until dispose.
        if (_context == null) {
            _context = new WifiContext();
        }

        return _context;
	}

    @Override
	public void dispose() {
		Log.i(_tag, "Disposing extension");

        if (_context != null) {
            _context.dispose();
        }

        // Clearing the field lets the next createContext build a new context.
        _context = null;
	}

    @Override
	public void initialize() {
		Log.i(_tag, "Initialize extension");
	}

}
