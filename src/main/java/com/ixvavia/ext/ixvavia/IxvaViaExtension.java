/*
 * Native extension entry point that owns a single context. dispose releases that context and
 * clears the field, so a createContext call after dispose builds a new IxvaViaContext instead of
 * returning the disposed one.
 */
package com.ixvavia.ext.ixvavia;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class IxvaViaExtension implements FREExtension {

    private FREContext _context;
    /**
     * The same log tag string the function classes use.
     */
    private String _tag = "com.ixvavia.ext.ixvavia";

    /**
     * One context is shared whatever the type string; it is created on first request.
     */
    @Override
	public FREContext createContext(String type) {
		Log.i(_tag, "Creating context:" + type);

        if (_context == null) {
            _context = new IxvaViaContext();
        }

        return _context;
	}

    @Override
	public void dispose() {
		Log.i(_tag, "Disposing extension");

        if (_context != null) {
            _context.dispose();
        }

        _context = null;
	}

    @Override
	public void initialize() {
		Log.i(_tag, "Initialize extension");
	}

}
