package com.zennora.analytics;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.Locale;

public class TelephonyInfo {

	public static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getNetworkOperator2(Context context) {
		try {
			String var = getTelephonyManager(context).getNetworkOperator();
			return !TextUtils.isEmpty(var) ? var : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLac2(Context context) {
		if(!PermissionHelper.hasCoarseLocationPermission(context)){
			return "";
		}
		try {
			CellLocation location = getTelephonyManager(context).getCellLocation();
			if (location == null) {
				return "";
			}
			if ((location instanceof GsmCellLocation)) {
				return String.valueOf(((GsmCellLocation) location).getLac());
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static String getCid2(Context context) {
		if(!PermissionHelper.hasCoarseLocationPermission(context)){
			return "";
		}
		try {
			CellLocation location = getTelephonyManager(context).getCellLocation();
			if (location == null) {
				return "";
			}
			if ((location instanceof GsmCellLocation)) {
				return String.valueOf(((GsmCellLocation) location).getCid());
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static String getLanguage2() {
		String var = Locale.getDefault().getLanguage();

		if (TextUtils.isEmpty(var)) {
			return "cn";
		}
		return var.equalsIgnoreCase("zh") ? "cn" : "en";
	}
}
