/*
 * Static helpers that read and write SDK state in Android SharedPreferences. Each getter and
 * setter opens the same private file and touches one key. Strings and the boolean are stored
 * directly, while config, advert and asset objects go through Gson as JSON text and are rebuilt on
 * read. Writes use apply(), so they reach disk asynchronously, but later getters in the same
 * process already see the new value in memory.
 */
package com.ralrolio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATAssets;

import java.util.ArrayList;

/**
 * All values live in the one private preferences file "com.ralrolio.sdk"; every key below must
 * stay unique within it.
 */
public class KATSharedPreferences {

    protected static final String KAT_CONFIG_RESPONSE = "KatConfigString";
    protected static final String KAT_ADVERT_RESPONSE = "KatAdvertString";
    /**
     * The stored key string differs from the constant name; changing any key string here leaves
     * values saved under the old key unreadable.
     */
    protected static final String KAT_SHOW_ON_NOTI_LAUNCH = "KatAssetString";
    protected static final String KAT_ENTRY = "KatEntryString";
    protected static final String KAT_ADVERT_ID = "KatAdvertIdString";
    protected static final String KAT_ADVERT_ID_ENABLED = "KatAdvertIdEnabledBoolean";

    public static Boolean getAdvertIdEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        // Defaults to true when nothing has been saved yet, so the feature counts as enabled until
        // saveAdvertIdEnabled(false) is called.
        return prefs.getBoolean(KAT_ADVERT_ID_ENABLED, true);
    }

    public static void saveAdvertIdEnabled(Context context, Boolean entry) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KAT_ADVERT_ID_ENABLED, entry).apply();
    }

    public static String getAdvertId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        // Returns null until saveAdvertId has stored a value.
        return prefs.getString(KAT_ADVERT_ID, null);
    }

    public static void saveAdvertId(Context context, String entry) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        prefs.edit().putString(KAT_ADVERT_ID, entry).apply();
    }

    public static String getEntry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        return prefs.getString(KAT_ENTRY, null);
    }

    public static void saveEntry(Context context, String entry) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        prefs.edit().putString(KAT_ENTRY, entry).apply();
    }

    /**
     * With nothing stored, response is null and Gson returns null rather than an empty list.
     */
    public static ArrayList getConfigResponse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        String response = prefs.getString(KAT_CONFIG_RESPONSE, null);
        Gson gson = new Gson();
        // The raw ArrayList type gives Gson no element type, so JSON objects come back as maps and
        // numbers as Double, not as the classes that were saved.
        return gson.fromJson(response, ArrayList.class);
    }

    public static void saveConfigResponse(Context context, ArrayList katConfig) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A null list is written as the JSON text "null", which getConfigResponse reads back as
        // null.
        String json = gson.toJson(katConfig);
        prefs.edit().putString(KAT_CONFIG_RESPONSE, json).apply();
    }

    public static void saveAdvertResponse(Context context, KATAdvert katAdvert) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(katAdvert);
        // Stored as JSON so getAdvertResponse can rebuild a KATAdvert; fields Gson cannot
        // serialize are not preserved.
        prefs.edit().putString(KAT_ADVERT_RESPONSE, json).apply();
    }

    public static KATAdvert getAdvertResponse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        String response = prefs.getString(KAT_ADVERT_RESPONSE, null);
        Gson gson = new Gson();
        // Returns null when nothing is stored or after removeResponse has cleared the key.
        return gson.fromJson(response, KATAdvert.class);
    }

    public static void removeResponse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        // Clears only the advert entry; config, entry, advert id and asset values stay in place.
        prefs.edit().remove(KAT_ADVERT_RESPONSE).apply();
    }

    public static void saveNotiResponse(Context context, KATAssets katAssets) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(katAssets);
        prefs.edit().putString(KAT_SHOW_ON_NOTI_LAUNCH, json).apply();
    }

    public static KATAssets getNotiResponse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        String response = prefs.getString(KAT_SHOW_ON_NOTI_LAUNCH, null);
        Gson gson = new Gson();
        return gson.fromJson(response, KATAssets.class);
    }

    public static void removeAssetsResponse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        // Clears only the asset entry written by saveNotiResponse, after which getNotiResponse
        // returns null.
        prefs.edit().remove(KAT_SHOW_ON_NOTI_LAUNCH).apply();
    }
}
