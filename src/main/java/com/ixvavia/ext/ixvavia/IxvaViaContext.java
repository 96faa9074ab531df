/*
 * Supplies the runtime with this extension's native functions by name, so each name the script
 * side calls maps to one FREFunction object; dispose does nothing.
 */
package com.ixvavia.ext.ixvavia;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.ixvavia.ext.ixvavia.func.AutoUpdate;
import com.ixvavia.ext.ixvavia.func.ImmersiveMode;
import com.ixvavia.ext.ixvavia.func.Trace;

import java.util.HashMap;
import java.util.Map;

public class IxvaViaContext extends FREContext {

	private String _tag = "com.ixvavia.ext.ixvavia";
	private Map<String, FREFunction> _functionMap;

	public IxvaViaContext() {
		Log.i(_tag, "Construct context");
	}

    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Log.i(_tag, "getFunctions");

        // The map is created once per context and reused, and the puts below replace each of the
        // three entries with a fresh object on every call, so it always holds exactly three.
        if (_functionMap == null) {
            _functionMap = new HashMap<String, FREFunction>();
        }

        _functionMap.put("AutoUpdate", new AutoUpdate());
        _functionMap.put("Trace", new Trace());
        _functionMap.put(ImmersiveMode.KEY, new ImmersiveMode());

        return _functionMap;
    }

}
