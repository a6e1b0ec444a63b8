/*
 * Runs beacon detection for the host app and turns what it sees into advert requests. bindBeacons
 * stores the tokens and binds mBeaconConsumer. When the service connects, the consumer registers
 * the monitor and range notifiers and starts both for one region built from those tokens. Region
 * enter and exit events send region-level requests. Each ranging pass first feeds
 * beaconSendRequests, which keeps per-beacon enter and exit state in two maps, and then
 * sendRangeEvent, which hands a distance to handler. Every request goes through sendRequest. Its
 * callback passes the server answer to KATBackendResponseManager and, when the filter and app
 * state allow, to beaconEvent.
 */
package com.ralrolio.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

/**
 * Used as a process-wide singleton through getInstance, though the protected constructor still
 * allows direct construction by subclasses or the package.
 */
public class KATBeaconManager {

    private static final String LOGTAG = KATBeaconManager.class.getSimpleName();
    /**
     * Set by the first getInstance call and never cleared afterwards.
     */
    private static KATBeaconManager instance = null;

    private IBeaconManager iBeaconManager;
    private KATBeaconEvent beaconEvent;

    private String mApiToken;
    private String mBeaconToken;
    private Context context;
    /**
     * True from a bindBeacons call that passes the BLE check until unBindBeacons runs with both
     * Bluetooth permissions granted. It is sent as 0 or 2 in every payload and must be true before
     * a request's assets reach beaconEvent.
     */
    private boolean isApplicationOpen = false;

    /**
     * Keys are uuid-major-minor strings from keyForBeacon. A key's presence means an enter request
     * was already sent for that beacon since the maps were last cleared.
     */
    private final HashMap<String, IBeacon> mEnterBeacons = new HashMap<String, IBeacon>();
    /**
     * Per-beacon ranging counter that drives exit requests in beaconSendRequests; it is always
     * cleared together with mEnterBeacons.
     */
    private final HashMap<String, Integer> mExitBeacons = new HashMap<String, Integer>();

    /**
     * Not synchronized, so two threads calling this at the same time could each build an instance.
     * The first call's application context, not an Activity passed in, is kept for the life of the
     * process; later contexts are ignored.
     */
    public static KATBeaconManager getInstance(Context context){
        if(instance == null){
            // Only the application context is stored, so the singleton holds no Activity;
            // initSettings still receives the caller's own context.
            instance = new KATBeaconManager(context.getApplicationContext());
            KATSystemInformation.initSettings(context);
        }
        return instance;
    }

    protected KATBeaconManager(Context context){
        this.context = context;
        iBeaconManager = IBeaconManager.getInstanceForApplication(context.getApplicationContext());

        // The background scan and pause periods are both 100 times their foreground counterparts
        // (200000 against 2000).
        final long waitTime = 200000L;
        final long scanTime = 200000L;
        final long foregroundScanTime = 2000L;
        final long foregroundWaitTime = 2000L;

        iBeaconManager.setBackgroundScanPeriod(scanTime);
        iBeaconManager.setBackgroundBetweenScanPeriod(waitTime);
        iBeaconManager.setForegroundScanPeriod(foregroundScanTime);
        iBeaconManager.setForegroundBetweenScanPeriod(foregroundWaitTime);
    }

    public void bindBeacons(String beaconID, String apiToken, KATBeaconEvent beaconEvent){

        // Below API 18, or without the bluetooth_le feature, the method returns before storing
        // anything, so no binding happens and beaconEvent is never set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return;
            }
        }else{
            return;
        }

        // The tokens must be stored before binding, because onIBeaconServiceConnect builds the
        // monitored Region from them and sendRequest sends mApiToken with each request.
        mBeaconToken = beaconID;
        mApiToken = apiToken;
        KLog.d(LOGTAG, "#Beacon bind");
        this.beaconEvent = beaconEvent;

        // This is set before openedApp so that the replayed advert is checked as coming from an
        // open app.
        isApplicationOpen = true;
        openedApp();
        // bind to beacon service
        if (!iBeaconManager.isBound(mBeaconConsumer)){
            iBeaconManager.bind(mBeaconConsumer);
        }

    }

    /**
     * Returns silently when there is no context or no BLE support. Otherwise it clears
     * isApplicationOpen only when both Bluetooth permissions are granted, and logs an error when
     * either one is missing.
     */
    public void unBindBeacons(){
        if (context == null){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return;
            }
        }else{
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.checkPermission(android.Manifest.permission.BLUETOOTH, context.getPackageName()) != PackageManager.PERMISSION_GRANTED ||
                packageManager.checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {

            KLog.e(LOGTAG, "YOU NEED TO ADD BLUETOOTH AND BLUETOOTH ADMIN PERMISSION IN THE MANIFEST");
        } else  {
            KLog.d(LOGTAG, "#Beacon unbind");
            isApplicationOpen = false;
        }
    }

    /**
     * Replays an advert saved from an earlier response, if one exists. It goes to
     * KATBackendResponseManager with action 5, and its first asset goes to beaconEvent. The stored
     * entry is then removed so the advert is delivered only once.
     */
    private void openedApp(){
        KATBeaconAdvert beaconAdvert = KATSharedPreferences.getAdvertResponse(getApplicationContext());

        if (beaconAdvert != null){
            KATBackendResponseManager backendResponseManager = new KATBackendResponseManager(getApplicationContext());
            backendResponseManager.checkBackEndResponse(5, isApplicationOpen, beaconAdvert, beaconEvent);

            if (this.beaconEvent != null){
                // An advert with an empty asset list is still removed below, so it is not retried.
                if (beaconAdvert.getAssets().size() != 0){
                    beaconEvent.dataFromBeaconsReceived((KATAssets) beaconAdvert.getAssets().get(0));
                }
            }

            KATSharedPreferences.removeResponse(getApplicationContext());
        }
    }

    /**
     * Called on each ranging pass with the beacons seen in that pass; action 0 is sent for enter
     * and 1 for exit.
     */
    private void beaconSendRequests(Collection<IBeacon> beacons, Region region){

        /*
        An enter request is sent the first time a beacon is seen. While a beacon reports an Rssi of 0,
        a counter is increased on each ranging; an exit request is sent when it reaches 6.
         */

        ArrayList<IBeacon> iBeacons = new ArrayList<IBeacon>(beacons);
        for (IBeacon beacon : iBeacons) {

            String keyForIBeacon = keyForBeacon(beacon);
            KLog.d(LOGTAG, "#Make Key " + keyForIBeacon);

            // Enter goes out only for keys not yet in mEnterBeacons. The put below runs on every
            // pass, so the stored beacon is always the latest reading.
            if(!mEnterBeacons.containsKey(keyForIBeacon)){
                sendBeaconRequestToServer(beacon, region, 0);
                KLog.d(LOGTAG, "#Make send " + keyForIBeacon);
            }
            mEnterBeacons.put(keyForIBeacon, beacon);

            // A nonzero Rssi for a beacon that is already counting removes its counter; one whose
            // exit request was sent enters again. A beacon first seen with a nonzero Rssi still
            // gets a counter of 1, though.
            if(beacon.getRssi() != 0 && mExitBeacons.containsKey(keyForIBeacon)){
                // remove returns the old count. Only 7, the value stored after an exit request, is
                // above 6, so in that case the beacon is announced again with an enter request.
                if(mExitBeacons.remove(keyForIBeacon) > 6){
                    sendBeaconRequestToServer(beacon, region, 0);
                }
            }else{
                // Trace for one beacon with Rssi 0 on every pass. Pass 1 stores 1 and passes 2 to
                // 6 raise it to 6. Pass 7 finds 6, sends the exit request and stores 7. Later
                // passes leave 7 untouched, so the exit request is sent only once.
                if(mExitBeacons.containsKey(keyForIBeacon)){

                    int retries = mExitBeacons.get(keyForIBeacon).intValue();
                    if (retries == 6){
                        sendBeaconRequestToServer(beacon, region, 1);
                        mExitBeacons.put(keyForIBeacon, retries + 1);
                    }else if (retries < 6){
                        // count if retries
                        mExitBeacons.put(keyForIBeacon, retries + 1);
                    }
                }
                else {
                    mExitBeacons.put(keyForIBeacon, 1);
                }
            }
        }

        // An empty pass resets all state, so every beacon seen afterwards gets a fresh enter
        // request and a new counter.
        if(beacons.size() == 0){
            clearHashMaps();
        }
    }

    /**
     * Builds uuid-major-minor; for example, proximity UUID U, major 1 and minor 2 give U-1-2.
     * Beacons with the same three values share one entry in both maps.
     */
    private String keyForBeacon(IBeacon beacon){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(beacon.getProximityUuid());
        stringBuilder.append("-");
        stringBuilder.append(beacon.getMajor());
        stringBuilder.append("-");
        stringBuilder.append(beacon.getMinor());
        return stringBuilder.toString();
    }

    private void clearHashMaps(){
        mEnterBeacons.clear();
        mExitBeacons.clear();
    }

    /**
     * Created without a Looper, so it is bound to the thread that constructs the manager. The range
     * reaches beaconEvent when there is one.
     */
    Handler handler = new Handler(){

        // Runs on the handler's thread; messages that arrive while beaconEvent is null are
        // dropped.
        @Override
        public void handleMessage( Message msg ){

            if( msg.getData() != null && beaconEvent != null){
                final Bundle data = msg.getData();

                // A missing key would read as 0.0, but sendRangeEvent always puts it.
                final double rangeInMeter = data.getDouble("rangeInMeter");

                beaconEvent.rangeInMeters(rangeInMeter);

            }
        }

    };

    /**
     * An empty pass makes no distance callback.
     */
    private void rangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region){
        KLog.d(LOGTAG, "#Beacon size: " + iBeacons.size());
        if (iBeacons.size() > 0) {
            sendRangeEvent(iBeacons);
        }
    }

    /**
     * Reports only the first beacon in the collection's iteration order and uses its accuracy
     * estimate as the distance; rangeBeaconsInRegion only calls this with a non-empty collection.
     */
    private void sendRangeEvent(Collection<IBeacon> iBeacons){
        KLog.d(LOGTAG, "#Beacon The first iBeacon I see is about " + iBeacons.iterator().next().getAccuracy() + " meters away.");
        double rangeInMeter = iBeacons.iterator().next().getAccuracy();
        Message msg = new Message();

        Bundle data = new Bundle();
        data.putDouble("rangeInMeter",rangeInMeter);

        msg.setData(data);
        // Posting through handler moves the beaconEvent call out of the ranging callback and onto
        // the handler's thread.
        handler.sendMessage(msg);
    }


    /**
     * Builds a per-beacon payload from the beacon's current accuracy, proximity and Rssi.
     */
    private void sendBeaconRequestToServer(IBeacon beacon, Region region, int action){

        // The region's proximity UUID, uppercased, is sent as the region id; a region without a
        // UUID would throw a NullPointerException here.
        String identifier = region.getProximityUuid().toUpperCase();

        // App state is sent as 0 when the app is open and 2 otherwise, the same values as
        // KATVisualModeAll and KATVisualModeBackground. A non-null advertising id fills both id
        // fields; otherwise the device id fills them. The session id is uppercased like the region
        // id.
        KATRequestBeaconAdvertPayload katRequestBeaconAdvertPayload =
                KATRequestBeaconAdvertPayload.newRequestBeaconRegion((float)beacon.getAccuracy(),
                        action,
                        KATSystemInformation.getDeviceName(),
                        Locale.getDefault().toString(),
                        beacon.getMajor(),
                        beacon.getMinor(),
                        beacon.getProximity(),
                        identifier, // the region Id
                        (float) beacon.getRssi(),
                        isApplicationOpen ? 0 : 2,
                        String.valueOf(Build.VERSION.RELEASE), // android version
                        KATSystemInformation.advertId != null ? KATSystemInformation.advertId : KATSystemInformation.getDeviceId(),
                        KATSystemInformation.advertId != null ? KATSystemInformation.advertId : KATSystemInformation.getDeviceId(),
                        KATSystemInformation.advertIdEnabled,
                        KATSystemInformation.getApiVersion(),
                        getApplicationContext().getPackageName(),
                        KATSystemInformation.sessionId.toString().toUpperCase());

        sendRequest(katRequestBeaconAdvertPayload, action);
    }

    /**
     * Region-level variant for monitor events. With no beacon at hand, accuracy, proximity and
     * Rssi are sent as 0, and a null major or minor becomes 0.
     */
    private void sendRegionRequestToServer(Region region, int action){

        String identifier = region.getProximityUuid().toUpperCase();

        KATRequestBeaconAdvertPayload katRequestBeaconAdvertPayload =
                KATRequestBeaconAdvertPayload.newRequestBeaconRegion((float)0,
                        action,
                        KATSystemInformation.getDeviceName(),
                        Locale.getDefault().toString(),
                        region.getMajor() != null ? region.getMajor() : 0,
                        region.getMinor() != null ? region.getMinor() : 0,
                        0,
                        identifier, // the region Id
                        (float) 0,
                        isApplicationOpen ? 0 : 2,
                        String.valueOf(Build.VERSION.RELEASE), // android version
                        KATSystemInformation.advertId != null ? KATSystemInformation.advertId : KATSystemInformation.getDeviceId(),
                        KATSystemInformation.advertId != null ? KATSystemInformation.advertId : KATSystemInformation.getDeviceId(),
                        KATSystemInformation.advertIdEnabled,
                        KATSystemInformation.getApiVersion(),
                        getApplicationContext().getPackageName(),
                        KATSystemInformation.sessionId.toString().toUpperCase());

        sendRequest(katRequestBeaconAdvertPayload, action);
    }

    /**
     * Sends the payload asynchronously. The action is captured so the callback can tell
     * KATBackendResponseManager which event produced the answer.
     */
    private void sendRequest(KATRequestBeaconAdvertPayload advertPayload, final int action){
        KATPostReqAsync katPostReqAsync = new KATPostReqAsync(mApiToken,new KATRequestDone(){

            @Override
            public void KATRequestSuccess(KATBeaconAdvert response) {
                KATBackendResponseManager backendResponseManager = new KATBackendResponseManager(getApplicationContext());
                // Every successful answer reaches the backend manager whatever the filter or app
                // state; the checks below only gate the direct asset callback.
                backendResponseManager.checkBackEndResponse(action, isApplicationOpen, response, beaconEvent);

                if ((KATConfiguration.currentFilter == KATConfiguration.KATHandlerFilterAll ||
                        (KATConfiguration.currentFilter & KATConfiguration.KATHandlerFilterAlert) <= 1) ||
                        (KATConfiguration.currentFilter & KATConfiguration.KATHandlerFilterView) <= 1 ||
                        (KATConfiguration.currentFilter & KATConfiguration.KATHandlerFilterData) <= 1) {

                    // With KATHandlerFilterData at 2, the masked value is either 0 or 2. So this
                    // returns whenever the data bit is set in the filter, for example with filter
                    // 2 or 6, but not with the default 1.
                    if ((KATConfiguration.currentFilter & KATConfiguration.KATHandlerFilterData) > 1) {
                        return;
                    }

                    // While the app is not marked open, the backend manager call above is the only
                    // handling the answer gets.
                    if (!isApplicationOpen){
                        return;
                    }

                    if (beaconEvent != null && response.getAssets().size() != 0){
                        beaconEvent.dataFromBeaconsReceived((KATAssets) response.getAssets().get(0));
                    }
                }
            }

            @Override
            public void KATRequestFailed(int code, String result) {
            }
        });
        // KATPostReqAsync reads only params[0], so exactly one payload is passed.
        katPostReqAsync.execute(new KATRequestBeaconAdvertPayload[]{advertPayload});
    }

    private Context getApplicationContext(){
        return context.getApplicationContext();
    }

    /**
     * Switches KLog.DEBUG for the whole process, not just for this manager.
     */
    public void enableLogs(boolean enable){
        KLog.DEBUG = enable;
    }

    /**
     * The filter is stored in a static field, so it applies to every later request answer. For
     * example, passing KATHandlerFilterData stops those answers reaching dataFromBeaconsReceived.
     * The replay in openedApp does not check the filter.
     */
    public void setFilter(int filter){
        KATConfiguration.currentFilter = filter;
    }

    // -------------------------------------------------------------------------------------------
    // Beacon Detection Code
    // -------------------------------------------------------------------------------------------

    private IBeaconConsumer mBeaconConsumer = new IBeaconConsumer() {

        // Each start call has its own try block, so a failure to start monitoring still lets
        // ranging begin. Both calls use a Region built from the current tokens, with null major
        // and minor.
        @Override
        public void onIBeaconServiceConnect() {

            KLog.d(LOGTAG, "#Beacon serviceConnect");
            iBeaconManager.setMonitorNotifier(mMonitorNotifier);
            iBeaconManager.setRangeNotifier(mRangeNotifier);

            try {
                iBeaconManager.startMonitoringBeaconsInRegion(new Region(mApiToken, mBeaconToken, null, null));
            }
            catch (RemoteException beaconError) {
                KLog.d(LOGTAG, "#Beacon beaconError: " + beaconError.getMessage());
            }
            try {
                iBeaconManager.startRangingBeaconsInRegion(new Region(mApiToken, mBeaconToken, null, null));
            }
            catch (RemoteException beaconError) {
                KLog.d(LOGTAG, "#Beacon beaconError: " + beaconError.getMessage());
            }
        }

        @Override
        public Context getApplicationContext() {
            return context.getApplicationContext();
        }

        @Override
        public void unbindService(ServiceConnection serviceConnection) {

        }

        // Binds through the application context, so the service connection does not depend on any
        // Activity.
        @Override
        public boolean bindService(Intent intent, ServiceConnection serviceConnection, int mode) {
            return getApplicationContext().bindService(intent, serviceConnection, mode);
        }

    };

    /**
     * Enter and exit become region requests with action 0 and action 1; state changes are only
     * logged.
     */
    private MonitorNotifier mMonitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            KLog.d(LOGTAG, "#Beacon enterRegion: " + region.getProximityUuid());
            sendRegionRequestToServer(region, 0);
        }

        @Override
        public void didExitRegion(Region region) {
            KLog.d(LOGTAG, "#Beacon exit region: " + region.getUniqueId());
            sendRegionRequestToServer(region, 1);

            // Clearing after an exit means that beacons seen on the next entry send fresh enter
            // requests and start new counters.
            clearHashMaps();
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            KLog.d(LOGTAG, "#Beacon state for region: " + region.getUniqueId());
        }
    };

    private RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<IBeacon> collection, Region region) {
            // Per-beacon bookkeeping runs before the distance event on each pass; both receive the
            // same collection and region.
            beaconSendRequests(collection, region);
            rangeBeaconsInRegion(collection, region);
        }
    };
}
