/*
 * Holds the JSON body shared by the SDK's requests, written under the @SerializedName keys. The
 * Context constructor captures device identity from KATSystemInformation, the Build values, the
 * default locale and the app's package name when it runs. A payload built before the advertising
 * id is known therefore carries the device id. The beacon and region fields are boxed and start
 * null; only their setters fill them.
 */
package com.ralrolio.sdk.network;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.ralrolio.sdk.utils.KATSystemInformation;

import java.util.Locale;

/**
 * Body of every request: the device fields, filled by the Context constructor, and the beacon or
 * region fields that the beacon manager sets. Fields left unset are not sent.
 */
public class KATRequestPayload {

    @SerializedName("accuracy")
    private Float accuracy;

    @SerializedName("actionType")
    private Integer actionType;

    @SerializedName("major")
    private Integer major;

    @SerializedName("minor")
    private Integer minor;

    @SerializedName("proximity")
    private Integer proximity;

    @SerializedName("regionId")
    private String regionId;

    @SerializedName("beaconId")
    private String beaconId;

    @SerializedName("rssi")
    private Float rssi;

    /**
     * 0 while the app is open, 2 after it was closed.
     */
    @SerializedName("state")
    private Integer state;

    @SerializedName("deviceName")
    private String deviceName;

    @SerializedName("locale")
    private String locale;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("apiVersion")
    private Integer apiVersion;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("advertId")
    private String advertId;

    @SerializedName("advertIdEnabled")
    private Boolean advertIdEnabled;

    @SerializedName("appId")
    private String appId;

    @SerializedName("sessionId")
    private String sessionId;

    //main constructor
    public KATRequestPayload(Context context) {
        // One id fills both deviceId and advertId: the advertising id once it is loaded, else the
        // Android device id. KATAudienceManager uses the same choice in its URLs.
        String id = KATSystemInformation.advertId != null ? KATSystemInformation.advertId : KATSystemInformation.getDeviceId();
        deviceName = KATSystemInformation.getDeviceName();
        locale = Locale.getDefault().toString();
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        apiVersion = Build.VERSION.SDK_INT;
        deviceId = id;
        advertId = id;
        advertIdEnabled = KATSystemInformation.advertIdEnabled;
        appId = context.getPackageName();
        // The per-process session UUID in upper case, so every request in one run carries the same
        // value.
        sessionId = KATSystemInformation.sessionId.toString().toUpperCase();
    }

    //minimal Object constructor
    public KATRequestPayload() {
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setRssi(float rssi) {
        this.rssi = rssi;
    }

    /**
     * The tests tell background requests from foreground ones by "state":2 in the body.
     */
    public void setState(int state) {
        this.state = state;
    }
}
