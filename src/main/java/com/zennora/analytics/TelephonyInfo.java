/*
 * Reads carrier and cell details from the system TelephonyManager, returning an empty string when
 * a value is missing or a call throws.
 */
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

	public static String getNetworkOperator(Context context) {
		try {
			String operator = getTelephonyManager(context).getNetworkOperator();
			return !TextUtils.isEmpty(operator) ? operator : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLac(Context context) {
		// Without coarse location permission no cell location is read; getCid applies the same
		// check.
		if(!PermissionHelper.hasCoarseLocationPermission(context)){
			return "";
		}
		try {
			CellLocation location = getTelephonyManager(context).getCellLocation();
			if (location == null) {
				return "";
			}
			// Only GSM locations carry a LAC; other location types fall through to the empty
			// string.
			if ((location instanceof GsmCellLocation)) {
				return String.valueOf(((GsmCellLocation) location).getLac());
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static String getCid(Context context) {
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

	public static String getLanguage() {
		String language = Locale.getDefault().getLanguage();

		if (TextUtils.isEmpty(language)) {
			return "cn";
		}
		// Maps the default locale to two values: "zh" or an empty language gives "cn", and
		// anything else, such as "fr", gives "en".
		return language.equalsIgnoreCase("zh") ? "cn" : "en";
	}
}
