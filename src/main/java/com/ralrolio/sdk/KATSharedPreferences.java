/*
 * Persists two single-slot values across restarts: an advert response and a set of assets. Each
 * save overwrites the previous entry, each get decodes it back, and each remove deletes it. Every
 * write uses commit, which runs synchronously on the calling thread.
 */
package com.ralrolio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATAssets;

/**
 * All entries live in the private preferences file "com.ralrolio.sdk" and are stored as Gson
 * JSON.
 */
public class KATSharedPreferences {

    protected static final String KAT_ADVERT_RESPONSE = "KatAdvertString";
    protected static final String KAT_SHOW_ON_NOTI_LAUNCH = "KatAssetString";


    protected static void saveAdvertResponse(Context context, KATAdvert katAdvert){
        SharedPreferences ralrolioPreferences = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(katAdvert);
        ralrolioPreferences.edit().putString(KAT_ADVERT_RESPONSE, json).commit();
    }

    /**
     * With no stored entry, getString returns null and Gson.fromJson of a null string returns
     * null. Callers therefore get null, which openedApp checks before use.
     */
    protected static KATAdvert getAdvertResponse(Context context){
        SharedPreferences ralrolioPreferences = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        String jsonKatAdvert = ralrolioPreferences.getString(KAT_ADVERT_RESPONSE, null);
        Gson gson = new Gson();
        return gson.fromJson(jsonKatAdvert, KATAdvert.class);
    }

    protected static void removeResponse(Context context){
        SharedPreferences ralrolioPreferences = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        ralrolioPreferences.edit().remove(KAT_ADVERT_RESPONSE).commit();
    }

    protected static void saveNotiResponse(Context context, KATAssets katAssets){
        SharedPreferences ralrolioPreferences = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(katAssets);
        ralrolioPreferences.edit().putString(KAT_SHOW_ON_NOTI_LAUNCH, json).commit();
    }

    /**
     * Like getAdvertResponse, this returns null when nothing is stored or after
     * removeAssetsResponse has run.
     */
    protected static KATAssets getNotiResponse(Context context){
        SharedPreferences ralrolioPreferences = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        String jsonKatAssets = ralrolioPreferences.getString(KAT_SHOW_ON_NOTI_LAUNCH, null);
        Gson gson = new Gson();
        return gson.fromJson(jsonKatAssets, KATAssets.class);
    }

    protected static void removeAssetsResponse(Context context){
        SharedPreferences ralrolioPreferences = context.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE);
        ralrolioPreferences.edit().remove(KAT_SHOW_ON_NOTI_LAUNCH).commit();
    }


}
