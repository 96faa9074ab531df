/*
 * Holds the details of one thrown exception and serializes them either as a JSON string or into a
 * string map. Both forms skip null text fields and always include throwLineNumber as a string, so
 * an unset line number goes out as "0".
 */
package com.zennora.analytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionInfo {
    public String exceptionClassName;//异常类全路径
    public String exceptionMessage;//异常描述

    public String throwFileName;//抛出异常的文件name
    public String throwClassName;//抛出异常的类名
    public String throwMethodName;//抛出异常的方法名
    public int throwLineNumber;//抛出异常的行号

    public String stackTrace;//异常栈信息

    /**
     * A JSONException during put is logged as a warning and the partial object is returned.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (exceptionClassName != null) {
                json.put("exceptionClassName", exceptionClassName);
            }
            if (exceptionMessage != null) {
                json.put("exceptionMessage", exceptionMessage);
            }
            if (throwFileName != null) {
                json.put("throwFileName", throwFileName);
            }
            if (throwClassName != null) {
                json.put("throwClassName", throwClassName);
            }
            if (throwMethodName != null) {
                json.put("throwMethodName", throwMethodName);
            }
            json.put("throwLineNumber", String.valueOf(throwLineNumber));
            if (stackTrace != null) {
                json.put("stackTrace", stackTrace);
            }
        } catch (JSONException e) {
            DebugLog.warn(e.getMessage());
        }
        return json.toString();
    }

    /**
     * Uses the same keys as toString and writes into the caller's map, replacing any existing
     * values under those keys.
     */
    public void toMap(HashMap<String, String> params) {
        if (exceptionClassName != null) {
            params.put("exceptionClassName", exceptionClassName);
        }
        if (exceptionMessage != null) {
            params.put("exceptionMessage", exceptionMessage);
        }
        if (throwFileName != null) {
            params.put("throwFileName", throwFileName);
        }
        if (throwClassName != null) {
            params.put("throwClassName", throwClassName);
        }
        if (throwMethodName != null) {
            params.put("throwMethodName", throwMethodName);
        }
        params.put("throwLineNumber", String.valueOf(throwLineNumber));
        if (stackTrace != null) {
            params.put("stackTrace", stackTrace);
        }
    }
}
