/*
 * Native-extension function that turns six string arguments from the caller into a WkSDKParams
 * "pay" request and hands it to WkPay.pay with the context's activity. Read or type failures from
 * the FRE objects are printed and swallowed, and null is always returned.
 */
package com.ixvavia.ext.wifi.func;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.elbebex.auth.openapi.WkPay;
import com.elbebex.auth.openapi.WkSDKParams;
import com.ixvavia.ext.wifi.WifiContext;

public class WifiPay implements FREFunction {
	public static final String KEY = "WifiPay";

	public WifiPay() {
		_tag = "com.ixvavia.ext.wifi";
	}

	private final String _tag;

	@Override
	public FREObject call(FREContext context, FREObject[] argv) {
		Log.i(_tag, "Invoked " + KEY);

		// The cast requires the extension to pass a WifiContext; any other context type throws
		// ClassCastException here, outside the try block.
		WifiContext _context = (WifiContext) context;

		try {
			// Arguments are read and sent as the order of a pay request
			String appId = argv[0].getAsString();
			String orderId = argv[1].getAsString();
			String goodid = argv[2].getAsString();
			String goodname = argv[3].getAsString();
			String price = argv[4].getAsString();
			String custom = argv[5].getAsString();

			WkSDKParams req = new WkSDKParams("pay");
			req.mAppId = appId;
			// The package name comes from the host activity, not from the caller's arguments.
			req.mPackageName = _context.getActivity().getPackageName();
			req.mMerchantOrderNo = orderId;
			req.mGoodsName = goodname;
			req.mOrderAmount = price;
			req.mExt = custom;
			WkPay.pay(_context.getActivity(), req);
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
