/*
 * Acts as the single entry point of the SDK. One shared instance builds the beacon, audience,
 * advert and geofence managers and forwards public calls to them, most of them after a delay of
 * KATSystemInformation.advertIdDelay() posted on a Handler. Monitoring either binds one fixed
 * beacon token or fetches the region config from the backend. That config is split into beacon
 * identifiers and geofences and stored, so a failed fetch can rebind beacons from the saved copy.
 * The forwarding methods log their exceptions instead of throwing them.
 */
package com.ralrolio.sdk.engine;

import android.content.Context;
import android.os.Handler;

import com.google.gson.internal.LinkedTreeMap;
import com.ralrolio.sdk.advertisement.KATAdvertisement;
import com.ralrolio.sdk.advertisement.KATAdvertisementManager;
import com.ralrolio.sdk.audience.KATAudienceManager;
import com.ralrolio.sdk.beacon.KATBeaconManager;
import com.ralrolio.sdk.geofence.KATGeofenceManager;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATRequestPayload;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KATSharedPreferences;
import com.ralrolio.sdk.utils.KATSystemInformation;
import com.ralrolio.sdk.utils.KLog;

import java.util.ArrayList;
import java.util.HashMap;

public class KATManager  {
    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }
    /**
     * Sent with the config and action requests built here. The managers were given the
     * constructor's value, so a later setApiToken reaches them only through the arguments this
     * class passes.
     */
    private String apiToken;
    /**
     * When set before startMonitoring, this single identifier is bound directly and the backend
     * config is not fetched.
     */
    private String beaconToken;

    public void setBeaconToken(String beaconToken) {
        this.beaconToken = beaconToken;
    }

    /**
     * Creates the shared instance on the first call only; later calls return it unchanged and
     * ignore their context, token and callback arguments. The instance keeps the application
     * context, not the one passed in.
     */
    public static KATManager getInstance(Context context,String apiToken,KATEvent callbackContext) {
        if ( instance == null) {
            instance  = new KATManager(context.getApplicationContext(), apiToken, callbackContext);
            // System settings are initialised once, after the managers exist.
            KATSystemInformation.initSettings(context);
        }
        return instance;
    }

    /**
     * The managers are built in order. If one throws, the error is only logged and the managers
     * after it are not created.
     */
    protected KATManager(Context context, String apiToken, KATEvent callbackContext)
    {
        this.context = context;
        this.apiToken = apiToken;
        this.callbackContext = callbackContext;

        try {
            mKatBeaconManager = KATBeaconManager.getInstance(context);
            mKatBeaconManager.setApiToken(apiToken);
            mKatAudienceManager = new KATAudienceManager(context,callbackContext,apiToken);
            mKatAdvertisementManager = new KATAdvertisementManager(context,callbackContext,apiToken);
            mKatGeofenceManager = new KATGeofenceManager(context,callbackContext,apiToken);
        }catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }
    }

    private KATEvent callbackContext;
    private Context context;

    private static KATManager instance;

    /**
     * Static, so the managers belong to the class rather than to one instance.
     */
    private static KATBeaconManager mKatBeaconManager;
    private static KATAudienceManager mKatAudienceManager;
    private static KATAdvertisementManager mKatAdvertisementManager;
    private static KATGeofenceManager mKatGeofenceManager;

    /**
     * Replays an advert response saved in shared preferences through the check-in handling, then
     * removes it so it is processed only once. If processing throws, the removal is skipped and
     * the saved advert stays for the next run.
     */
    private void checkForCachedAdvertData()
    {
        try {
            KATAdvert advert = KATSharedPreferences.getAdvertResponse(getApplicationContext());
            if(advert!=null) {
                KATBackendResponseManager backendResponseManager = new KATBackendResponseManager(getApplicationContext());
                backendResponseManager.checkBackEndResponse(KATActionType.KATActionTypeCheckIn, true,advert,callbackContext);
                KATSharedPreferences.removeResponse(getApplicationContext());
            }
        }
        catch (Exception ex){
            KLog.d("Error",ex.getMessage());
        }
    }

    private Context getApplicationContext()
    {
        return context.getApplicationContext();
    }

    private void updateConfig() {
        checkForCachedAdvertData();
        try {
            // The response is handled asynchronously by the callbacks below, so this method
            // returns before any region is bound.
            KATRequest request = new KATRequest(new KATRequestPayload(context),"https://beacon-backend.example/config/",null);
            KATPostReqAsync requestAsync = new KATPostReqAsync(apiToken, new KATRequestDone() {
                @Override
                public void KATRequestSuccess(KATResponse response) {
                    ArrayList<String> mBeaconsIds = new ArrayList<>();
                    ArrayList<LinkedTreeMap> mGeofences = new ArrayList<>();

                    // Gson stores JSON numbers in these maps as Double, which is why type is cast
                    // to double and compared with 0.0. For example {type: 0, identifier: "a1"}
                    // goes to the beacon list and {type: 1, ...} goes to the geofences.
                    for (LinkedTreeMap region: (ArrayList<LinkedTreeMap>) response.responseObject)
                    {
                        // type 0 marks a beacon region, anything else is a geofence
                        double type = (double)region.get("type");
                        if (type == 0.0)
                            mBeaconsIds.add((String) region.get("identifier"));
                        else
                            mGeofences.add(region);
                    }

                    // Beacons are bound only when at least one beacon region came back, while
                    // updateGeofences is called even with an empty list.
                    if(mBeaconsIds.size() > 0)
                        mKatBeaconManager.bindBeacons(mBeaconsIds, apiToken, callbackContext);

                    // The whole response, geofences included, is stored after use so the failure
                    // path can reuse it.
                    mKatGeofenceManager.updateGeofences(mGeofences);
                    //update storage
                    KATSharedPreferences.saveConfigResponse(context,(ArrayList<LinkedTreeMap>) response.responseObject);
                }

                @Override
                public void KATRequestFailed(int errorCode, String error) {
                    // fall back to the last stored config
                    ArrayList<LinkedTreeMap> response =  KATSharedPreferences.getConfigResponse(context);
                    // without a stored config there is nothing to bind
                    if (response == null)
                        return;
                    ArrayList<String> mBeaconsIds = new ArrayList<>();

                    // Only the stored beacon regions (type 0) are bound here, as in the success path.
                    for (LinkedTreeMap region: response)
                    {
                        if ((double) region.get("type") != 0.0)
                            continue;
                        // String.valueOf is used instead of a cast, so a non-string identifier
                        // becomes its text form.
                        mBeaconsIds.add(String.valueOf(region.get("identifier")));
                    }

                    // Unlike the success path, this runs even when no beacon region was stored,
                    // and the stored geofences are not reapplied.
                    mKatBeaconManager.bindBeacons(mBeaconsIds, apiToken, callbackContext);
                }
            });
            requestAsync.execute(request);


        } catch (Exception e) {
            KLog.d("Error",e.getMessage());
        }

    }

    /**
     * The argument is the event callback. It is used only on the fixed-token path, while the
     * config path uses the callback given at construction.
     */
    public void startMonitoring(KATEvent context)
    {
        try {

            //without a fixed beacon token the regions are taken from the backend config

            if (beaconToken == null)
            {
                // new Handler() binds to the calling thread's Looper, so this must be called on a
                // thread that has one, such as the main thread.
                Handler handlerAd = new Handler();
                handlerAd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateConfig();
                    }
                }, KATSystemInformation.advertIdDelay());
            }
            else {
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(this.beaconToken);
                mKatBeaconManager.bindBeacons(arrayList, apiToken, context);
            }
        }catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }

    }

    /**
     * Stops beacon monitoring only; geofences and already posted delayed tasks are left as they
     * are.
     */
    public void stopMonitoring()
    {
        try {mKatBeaconManager.unbindBeacons();}
        catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }
    }

    /**
     * Exceptions thrown later inside the delayed run() fall outside this try block, so only
     * failures while posting are caught here.
     */
    public void loadAd()
    {
        try {
            Handler handlerAd = new Handler();
            handlerAd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mKatAdvertisementManager.loadAd();
                }
            }, KATSystemInformation.advertIdDelay());
        }catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }
    }

    /**
     * Runs immediately, unlike the neighbouring methods that wait for advertIdDelay().
     */
    public void adAction(KATAdvertisement advertisement)
    {
        try {mKatAdvertisementManager.adAction(advertisement);}
        catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }
    }

    public void audienceTags()
    {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mKatAudienceManager.audienceTags();
                }
            }, KATSystemInformation.advertIdDelay());
        }catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }

    }

    public void conclude()
    {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mKatAudienceManager.concludeConfig();
                }
            }, KATSystemInformation.advertIdDelay());

        }catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }

    }

    /**
     * The map is captured and read only when the delayed task runs, so changes made to it before
     * then reach the audience manager.
     */
    public void enrichProfile(final HashMap keyValue)
    {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mKatAudienceManager.enrichProfileWithData(keyValue);
                }
            }, KATSystemInformation.advertIdDelay());

        }catch (Exception e)
        {
            KLog.d("Error",e.getMessage());
        }

    }

    public void trackAction(int action)
    {
        // Sends the action with no extra payload.
        this.trackAction(action,null);
    }
    /**
     * The request is built inside the delayed task, so the region used is the one known when the
     * task runs, not when this is called.
     */
    public void trackAction(final int action, final HashMap payload)
    {
        try {
            Handler handlerAd = new Handler();
            handlerAd.postDelayed(new Runnable() {
                @Override
                public void run() {

                    KATRequestActionPayload katRequestActionPayload = new KATRequestActionPayload(context);
                    katRequestActionPayload.setPayload(payload);
                    katRequestActionPayload.setActionType(action);
                    katRequestActionPayload.setEventType(KATTrackingEvent.ACTION);
                    String region =  mKatBeaconManager.getLastKnownRegion();
                    // A null region yields an empty path segment. For example, region "r7" gives
                    // .../action/r7 and null gives .../action/.
                    KATRequest request = new KATRequest(katRequestActionPayload,String.format("https://beacon-backend.example/action/%s", region != null?region : ""),null);
                    // No callback is passed, so the result of the request is not observed.
                    KATPostReqAsync requestAsync = new KATPostReqAsync(apiToken, null);
                    requestAsync.execute(request);

                }
            }, KATSystemInformation.advertIdDelay());

        } catch (Exception e) {
            KLog.d("Error", e.getMessage());
        }
    }



    /**
     * Returns null when the beacon manager throws, so callers must check for null.
     */
    public ArrayList<String> insideRegions()
    {
        try{
            return mKatBeaconManager.getInsideRegions();
        }catch (Exception e){
            KLog.d("Error",e.getMessage());
        }
        return null;
    }


    /**
     * Sets the global KLog.DEBUG flag, so it affects logging in every class that uses KLog.
     */
    public void enableLogs(boolean enabled)
    {
        KLog.DEBUG = enabled;
    }
}
