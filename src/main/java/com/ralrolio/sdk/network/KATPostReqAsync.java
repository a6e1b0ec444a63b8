/*
 * Performs an HTTP POST off the main thread and hands the outcome to a callback on the main
 * thread. doInBackground serialises the payload with Gson and posts it with a JSON content type
 * and an API_TOKEN header. It then turns the reply into a one-entry map. onPostExecute reads that
 * map: a 200 entry becomes a success call and anything else becomes a failure call. The nested
 * adapter, used only when parsing answers, accepts integers sent as JSON strings.
 */
package com.ralrolio.sdk.network;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ralrolio.sdk.utils.KLog;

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
 * Each task posts one request's payload. The result map holds a single entry: HTTP status to the
 * parsed answer or reason phrase, or key 1 to the exception message on failure.
 */
public class KATPostReqAsync extends  AsyncTask<KATRequest, Void, HashMap<Integer, Object>>{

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
    protected HashMap<Integer, Object> doInBackground(KATRequest... params) {

        HashMap<Integer, Object> responseMap = new HashMap<Integer,Object>();

        // Only the first argument is sent; any further requests passed to execute are ignored.
        KATRequest request = params[0];
        // Each task creates its own client, so tasks share no connections.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {

            HttpPost httpPost = new HttpPost(request.url);
            Gson gson = new Gson();
            String json = gson.toJson(request.payloadObject);

            StringEntity stringEntity = new StringEntity(json ,"UTF-8");
            httpPost.setEntity(stringEntity);
            httpPost.setHeader("Content-type", "application/json");

            httpPost.setHeader("API_TOKEN", mApiToken);

            HttpResponse response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();

            // The body reader is opened for every status, but only a 200 answer is parsed; any
            // other body is left unread.
            BufferedReader in =  new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            // Only exactly 200 counts as success. A 201 or 204, for instance, takes the failure
            // path with its reason phrase.
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                if(response != null){
                    //Gson that reads Integers given as json strings, using -1 for non-numeric values
                    Gson finalGson = new GsonBuilder().registerTypeAdapter(Integer.class, new IntegerTypeAdapter()).create();
                    // Without an expected class the answer is read as plain lists, maps, strings and Doubles.
                    Object finalResult = finalGson.fromJson(in, request.expectedClass != null ? request.expectedClass : Object.class);
                    responseMap.put(statusLine.getStatusCode(), finalResult);
                }
            } else{
                KLog.d(LOGTAG, "#Beacon Server responded with status code: " + statusLine.getStatusCode());
                responseMap.put(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (Exception ex) {
            // Any exception, from network errors to malformed JSON, is stored under key 1, which
            // no HTTP status uses, so it stays distinguishable; the stored message may be null.
            KLog.d(LOGTAG, "#Beacon Failed to send HTTP POST request due to: " + ex.getMessage());
            responseMap.put(1, ex.getMessage());
        } finally {
            // Closes the connection and the response stream read from it.
            httpClient.getConnectionManager().shutdown();
        }
        return responseMap;
    }

    /**
     * Registered only on the parser for 200 answers, so it affects reading replies but not the
     * payload serialised at the start.
     */
    public class IntegerTypeAdapter extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            // Null becomes JSON null; other values are written as numbers, not strings.
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value);
        }

        /**
         * nextString also accepts numeric tokens, so 7 and "7" both read as 7. "abc" or 7.5 fail
         * Integer.valueOf and read as -1, while JSON null stays null.
         */
        @Override
        public Integer read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            String stringValue = reader.nextString();
            try {
                return Integer.valueOf(stringValue);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
    @Override
    protected void onPostExecute(HashMap<Integer, Object> resultFromServer){
        super.onPostExecute(resultFromServer);

        // Without a callback the outcome is only logged.
        if (requestDone == null) {
            KLog.d(LOGTAG, "#Beacon response " + resultFromServer.keySet());
            return;
        }

        // Success means status 200; an empty answer parses to null. Any other outcome reports only
        // the single map entry as a failure.
        if (resultFromServer.containsKey(HttpStatus.SC_OK)) {

            KLog.d(LOGTAG, "#Beacon responseSucceded");
            // The parsed value, which is null for an empty body, is wrapped in KATResponse before
            // it reaches the callback.
            requestDone.KATRequestSuccess(new KATResponse(resultFromServer.get(HttpStatus.SC_OK)));
        } else {

            Set<Integer> keys = resultFromServer.keySet();
            for(Integer code: keys) {
                // Failure values are reason phrases or exception messages, so the String cast
                // holds; the loop stops after the single entry.
                String stringResponse = (String)resultFromServer.get(code);
                KLog.d(LOGTAG, "#Beacon responseFailed, with code "+ code + " and result " + stringResponse);
                requestDone.KATRequestFailed(code, stringResponse);
                break;
            }
        }
    }

}
