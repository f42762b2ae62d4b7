/*
 * Helpers bound to one Context: strings such as the member id kept in the private app_data
 * preferences, field reads from server JSON, labels looked up by string resource name, and a
 * one-button alert. showError goes through showGeneralMessage, which takes its button text from
 * retrieveLangLBl.
 */
package com.general.files;

import android.content.Context;
import android.content.SharedPreferences;

import com.view.GenerateAlertBox;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFunctions {
    private final Context context;

    public GeneralFunctions(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("app_data", Context.MODE_PRIVATE);
    }

    public String getMemberId() {
        return prefs().getString("iMemberId", "");
    }

    public void storeData(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean checkDataAvail(String key, String json) {
        return "1".equals(getJsonValue(key, json));
    }

    public static String getJsonValue(String key, String json) {
        try {
            Object value = new JSONObject(json).opt(key);
            // A missing key or JSON null gives "", as does text that is not a JSON object, such as
            // "<html>"; other values go through toString, so 1 and "1" both give "1".
            return value == null || value == JSONObject.NULL ? "" : value.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public String retrieveLangLBl(String orig, String label) {
        // getIdentifier gives 0 when no string resource has this name; then orig is used, or the
        // label name itself when orig is empty.
        int id = context.getResources().getIdentifier(label, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        }
        return orig.isEmpty() ? label : orig;
    }

    public void showGeneralMessage(String title, String message) {
        GenerateAlertBox alertBox = new GenerateAlertBox(context);
        alertBox.setContentMessage(title, message);
        alertBox.setPositiveBtn(retrieveLangLBl("", "LBL_BTN_OK_TXT"));
        alertBox.showAlertBox();
    }

    public void showError() {
        showGeneralMessage("", retrieveLangLBl("", "LBL_TRY_AGAIN_TXT"));
    }
}
