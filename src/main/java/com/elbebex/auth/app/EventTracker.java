package com.elbebex.auth.app;

import com.zennora.openapi.common.WKCommon;

import java.util.HashMap;
import java.util.Map;

public final class EventTracker {
  public static String PAY_START = "pays";

  public static String PAY_NOT_INSTALLED = "payn";

  public static String PAY_LOW_VERSION = "payl";

  public static String PAY_NORMAL = "paynor";

  public static String PAY_REQUEST_SUCCESS = "payreqsuc";

  public static String PAY_REQUEST_FAILED = "payreqfa";

  public static String DOWNLOAD_DIALOG = "paydowndias";

  public static String DOWNLOAD_CLICK_UNINSTALLED = "paydownclini";

  public static String DOWNLOAD_CLICK_INSTALLED = "paydownclii";

  public static String DOWNLOAD_DIALOG_CANCEL = "paydownclic";

  public static String DOWNLOAD_COMPLETE = "paydownfin";

  public static String DOWNLOAD_SUCCESS = "paydownok";

  public static String DOWNLOAD_PENDING = "paydownpdi";

  public static String DOWNLOAD_FAILED = "paydownerr";

  public static String DOWNLOAD_START_FAILED = "paydownexc";

  public static String INSTALL_FAILED = "payinstexc";

  public static String INSTALL_START = "paydownfini";

  public static String PAY_OK = "payok";

  public static String AUTH_START = "auths";

  public static String AUTH_LOAD = "authl";

  public static String AUTH_UNSUPPORTED = "authsn";

  public static String AUTH_SUPPORTED = "authsi";

  public static String AUTH_NOT_INSTALLED = "authsni";

  public static String AUTH_LE = "authle";

  public static String AUTH_SUCCESS = "authsuc";

  public static String AUTH_FAILED = "authfa";

  public static String AUTH_REQUEST_SUCCESS = "authreqsuc";

  public static String AUTH_REQUEST_FAILED = "authreqfa";

  public static String AUTH_OK = "authok";

  /**
   * Builds the event parameter map holding the given key/value pair (if both
   * are non-null) and the SDK version.
   * 
   * @param key
   * @param value
   * @return the parameter map
   */
  public static HashMap buildEventParams(String key, String value) {
    HashMap params = new HashMap();
    if ((key != null) && (value != null)) {
      params.put(key, value);
    }
    params.put("ver", "aio_1.5.6");
    return params;
  }

  /**
   * Reports an event carrying only the SDK version.
   * 
   * @param eventId
   */
  public static void trackEvent(String eventId) {
    try {
      WKCommon.getInstance().getDataAgent().onEvent(eventId,
          buildEventParams(null, null));
    } catch (Throwable e) {
    }
  }

  /**
   * Reports an event with the given parameters, adding the SDK version if missing.
   * 
   * @param eventId
   * @param map
   */
  public static void trackEventWithParams(String eventId, Map map) {
    try {
      if (!map.containsKey("ver"))
        map.put("ver", "aio_1.5.6");
      WKCommon.getInstance().getDataAgent().onEvent(eventId, map);
    } catch (Throwable e) {
    }
  }

}
