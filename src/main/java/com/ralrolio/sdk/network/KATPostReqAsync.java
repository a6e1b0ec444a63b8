package com.ralrolio.sdk;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Each task posts one payload. The result map holds a single entry: HTTP status to parsed advert
 * or reason phrase, or key 1 to the exception message on failure.
 */
public class KATPostReqAsync extends  AsyncTask<KATRequestBeaconAdvertPayload, Void, HashMap<Integer, Object>>{

    private static final String LOGTAG = KATPostReqAsync.class.getSimpleName();

    private final String mApiToken;
    private final KATRequestDone requestDone;

    public KATPostReqAsync(String apiToken, KATRequestDone requestDone){
        this.requestDone = requestDone;
        this.mApiToken = apiToken;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }


    @Override
    protected HashMap<Integer, Object> doInBackground(KATRequestBeaconAdvertPayload... params) {

        HashMap<Integer, Object> responseMap = new HashMap<Integer,Object>();

        KATRequestBeaconAdvertPayload requestBeaconAdvertPayload = params[0];
        try {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            String advertBeaconURL;

            //Check if you are sending a region request or a beacon request
            if (requestBeaconAdvertPayload.getRegionId() != null) {
                advertBeaconURL = KATEndPoints.ADVERT_URL + requestBeaconAdvertPayload.getRegionId();
            } else {
                advertBeaconURL = KATEndPoints.ADVERT_URL + requestBeaconAdvertPayload.getBeaconId();
            }

            HttpPost httpPost = new HttpPost(advertBeaconURL);
            Gson gson = new Gson();
            String json = gson.toJson(requestBeaconAdvertPayload);

            StringEntity stringEntity = new StringEntity(json ,"UTF-8");
            httpPost.setEntity(stringEntity);
            httpPost.setHeader("Content-type", "application/json");

            httpPost.setHeader("API_TOKEN", mApiToken);

            HttpResponse response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();

            BufferedReader in =  new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                // This check is always true here, because response was already dereferenced above.
                if(response != null){
                    //Gson that reads Integers given as json strings, using -1 for non-numeric values
                    Gson finalGson = new GsonBuilder().registerTypeAdapter(Integer.class, new IntegerTypeAdapter()).create();
                    KATBeaconAdvert finalResult = finalGson.fromJson(in, KATBeaconAdvert.class);
                    responseMap.put(statusLine.getStatusCode(), finalResult);
                }
            } else{
                KLog.d(LOGTAG, "#Beacon Server responded with status code: " + statusLine.getStatusCode());
                responseMap.put(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (Exception ex) {
            KLog.d(LOGTAG, "#Beacon Failed to send HTTP POST request due to: " + ex.getMessage());
            responseMap.put(1, ex.getMessage());
        }
        return responseMap;
    }

    /**
     * Integers may arrive as JSON strings. A non-numeric value becomes -1 instead of failing the
     * whole parse.
     */
    public class IntegerTypeAdapter extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }

        @Override
        public Integer read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            String stringValue = reader.nextString();
            try {
                Integer value = Integer.valueOf(stringValue);
                return value;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
    @Override
    protected void onPostExecute(HashMap<Integer, Object> resultFromServer){
        super.onPostExecute(resultFromServer);

        // Success means status 200 with a parsed advert. Any other outcome reports only the single
        // map entry as a failure.
        if (resultFromServer.containsKey(200) && resultFromServer.get(200) != null
                && resultFromServer.get(200) instanceof KATBeaconAdvert) {

            KATBeaconAdvert katBeaconAdvert = (KATBeaconAdvert)resultFromServer.get(200);
            KLog.d(LOGTAG, "#Beacon responseSucceded");
            requestDone.KATRequestSuccess(katBeaconAdvert);
        } else {

            Set<Integer> keys = resultFromServer.keySet();
            for(Integer code: keys) {
                String stringResponse = (String)resultFromServer.get(code);
                KLog.d(LOGTAG, "#Beacon responseFailed, with code "+ code + " and result " + stringResponse);
                requestDone.KATRequestFailed(code, stringResponse);
                break;
            }
        }
    }

}
