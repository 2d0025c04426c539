/*
 * Builds the JSON request bodies the client sends for driver operations such as login, inbox,
 * trips, receipts, reports, messages and map icons. Every public builder creates a fresh
 * JSONObject, puts its fields under the key constants below, and returns it, so no state is shared
 * between calls. A JSONException is caught and printed, and the caller still gets an object
 * holding whichever fields were put before the failure. Only the report builder also reads the
 * device's default time zone and URL-encodes it through encode.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;

import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.library.util.DeviceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUtil {
    /**
     * Several builders reuse the same key constant, for example fleetId and userId, so renaming a
     * constant changes every request that uses it.
     */
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_FLEET_ID = "fleetId";
    public static final String PARAM_DEVICE_TOKEN = "deviceToken";
    public static final String PARAM_APP_TYPE = "appType";
    public static final String PARAM_PLATFORM = "platform";
    public static final String PARAM_REVISION = "rv";
    public static final String PARAM_APP_NAME = "appName";
    public static final String PARAM_IME = "ime";
    public static final String PARAM_USER_ID = "userId";
    public static final String PARAM_BOOK_ID = "bookId";
    public static final String PARAM_BODY = "body";
    public static final String PARAM_ID = "id";
    public static final String PARAM_TIMEZONE = "timezone";
    public static final String PARAM_STATUS = "status";
    /**
     * PARAM_NUM and PARAM_NUMBER both hold "num", so the receipt and report requests send their
     * counts under the same key.
     */
    public static final String PARAM_NUM = "num";
    public static final String EMAIL = "email";
    public static final String TYPE = "type";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_SKIP = "skip";
    public static final String PARAM_START = "start";
    public static final String PARAM_END = "end";
    public static final String PARAM_NUMBER = "num";
    public static final String PARAM_IS_DRIVER = "isDriver";
    public static final String PARAM_OLD_PASSWORD = "oldPw";
    public static final String PARAM_NEW_PASSWORD = "newPw";
    public static final String PARAM_START_DATE = "startDate";
    public static final String PARAM_END_DATE = "endDate";
    public static final String PARAM_PAYMENT_TYPE = "paymentType";
    public static final String PARAM_VEHICLE_TYPE = "vehicleType";
    public static final String PARAM_LIST_INBOX = "listInbox";
    public static final String PARAM_RESERVATION = "reservation";
    public static final String PARAM_DATA_ENCODE = "dataObjEncode";
    /**
     * Fixed values sent as platform and appType by the login builder, and as appType by the inbox
     * list builder.
     */
    public static final String PLATFORM = "android";
    public static final String APP_TYPE = "driver";

    /**
     * Both ints are sent unchanged with no range check, so negative values reach the server as
     * they are.
     */
    public static JSONObject getJSONGetListTrip(int limit, int skip) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_LIMIT, limit);
            para.put(PARAM_SKIP, skip);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    public static JSONObject getJSONChangePass(String oldPassword, String newPassword) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_OLD_PASSWORD, oldPassword);
            para.put(PARAM_NEW_PASSWORD, newPassword);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    public static JSONObject getJSONReadInbox(String id, String driverId) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_ID, id);
            para.put(PARAM_USER_ID, driverId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * The ids are wrapped in a JSONArray under listInbox, so an empty list sends an empty array.
     */
    public static JSONObject getJSONDeleteInbox(ArrayList<String> listId) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_LIST_INBOX, new JSONArray(listId));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * number is sent under the "end" key without being added to start, so start 20 and number 10
     * send start 20 and end 10.
     */
    public static JSONObject getJSONGetListInbox(String fleetId, String driverId, int start, int number) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_APP_TYPE, APP_TYPE);
            para.put(PARAM_FLEET_ID, fleetId);
            para.put(PARAM_USER_ID, driverId);
            para.put(PARAM_START, start);
            para.put(PARAM_END, number);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * Login body that combines the user's stored credentials and device token with fixed client
     * identification: app type, platform, a literal revision and app name, and the device id from
     * DeviceUtil. With Android's org.json, a null value removes the key instead of sending JSON
     * null, so a user with no device token sends no deviceToken field at all.
     */
    public static JSONObject getJSONAuthorise(UserInfo info, Context context) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_PASSWORD, info.getPassword());
            para.put(PARAM_PHONE, info.getPhone());
            para.put(PARAM_FLEET_ID, info.getFleetId());
            para.put(PARAM_DEVICE_TOKEN, info.getDeviceToken());
            para.put(PARAM_APP_TYPE, APP_TYPE);
            para.put(PARAM_PLATFORM, PLATFORM);
            para.put(PARAM_REVISION, "2.14.0");
            para.put(PARAM_APP_NAME, "yago_d");
            para.put(PARAM_IME, DeviceUtil.getDeviceId(context));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * isDriver is always sent as true, and status and num go out unchanged.
     */
    public static JSONObject getJSONGetListReceipt(int start, String userId, String fleetId, int status, int num) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_START, start);
            para.put(PARAM_USER_ID, userId);
            para.put(PARAM_FLEET_ID, fleetId);
            para.put(PARAM_STATUS, status);
            para.put(PARAM_NUM, num);
            para.put(PARAM_IS_DRIVER, true);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * The status argument goes out under the paymentType key, and number goes out under "num".
     */
    public static JSONObject getJSONGetListReport(String fleetId, String driverId, String startDate, String endDate, int status, int start, int number) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_FLEET_ID, fleetId);
            para.put(PARAM_USER_ID, driverId);
            para.put(PARAM_START_DATE, startDate);
            para.put(PARAM_END_DATE, endDate);
            para.put(PARAM_START, start);
            para.put(PARAM_NUMBER, number);
            para.put(PARAM_PAYMENT_TYPE, status);
            // The zone id is encoded twice, so a slash becomes %252F: America/New_York becomes
            // America%2FNew_York after the first pass and America%252FNew_York after the second.
            // Changing the number of passes changes the text the server receives.
            String timezone = TimeZone.getDefault().getID();
            timezone = encode(timezone);
            timezone = encode(timezone);
            para.put(PARAM_TIMEZONE, timezone);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * URL-encodes with UTF-8, turning spaces into + and reserved characters into %XX. Every Java
     * platform must support UTF-8, so the catch branch, which returns null, is not expected to
     * run.
     */
    private static String encode(String timezone) {
        try {
            timezone = URLEncoder.encode(timezone, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            timezone = null;
        }
        return timezone;
    }

    /**
     * appType is the literal "passenger" here rather than APP_TYPE, and the driver id is sent
     * under the generic "id" key.
     */
    public static JSONObject getJSONSendMessage(String fleetId, String bookId, String phone, String body, String driverId) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_BOOK_ID, bookId);
            para.put(PARAM_FLEET_ID, fleetId);
            para.put(PARAM_PHONE, phone);
            para.put(PARAM_BODY, body);
            para.put(PARAM_APP_TYPE, "passenger");
            para.put(PARAM_ID, driverId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * The three email requests share the type and email keys and differ by type code: 1 for
     * getJSONSendAgree, 2 here, and 3 for getJSONSendReport, which also adds the date range and
     * payment type.
     */
    public static JSONObject getJSONSendReceipt(String email, String bookId) {
        JSONObject para = new JSONObject();
        try {
            para.put(TYPE, 2);
            para.put(EMAIL, email);
            para.put(PARAM_BOOK_ID, bookId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * data is stored as one string under dataObjEncode, so any encoding must already be applied by
     * the caller.
     */
    public static JSONObject getJSONUpdatePassengerInfo(String data) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_DATA_ENCODE, data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    public static JSONObject getJSONSendAgree(String email) {
        JSONObject para = new JSONObject();
        try {
            para.put(TYPE, 1);
            para.put(EMAIL, email);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    public static JSONObject getJSONSendReport(String email, String startDate, String endDate, int status) {
        JSONObject para = new JSONObject();
        try {
            para.put(TYPE, 3);
            para.put(EMAIL, email);
            para.put(PARAM_START_DATE, startDate);
            para.put(PARAM_END_DATE, endDate);
            para.put(PARAM_PAYMENT_TYPE, status);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }

    /**
     * Both strings are sent unchanged, with no check for null or empty values.
     */
    public static JSONObject getJSONGetIconOnMap(String fleetId, String vehicleType) {
        JSONObject para = new JSONObject();
        try {
            para.put(PARAM_FLEET_ID, fleetId);
            para.put(PARAM_VEHICLE_TYPE, vehicleType);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return para;
    }
}
