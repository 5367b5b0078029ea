/*
 * Collects parameters into a JSON object. send then runs the POST through HttpClient on the shared
 * pool and turns the reply into exactly one callback call. setCallback must come before send,
 * because the worker thread reads that field.
 */
package com.talvetro.lib.net;

import android.util.Log;

import cm.sgfs.game.net.HttpClient;

import com.talvetro.lib.internal.RequestError;
import com.talvetro.lib.internal.ThreadPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the sign-in service: its parameters go as a form body q=<json>, and the answer
 * {"status":0,"data":{..}} or {"status":n,"msg":".."} is handed to the callback on a pool thread.
 */
public final class Request {
    private static final String TAG = "Request";

    /**
     * Told the answer's data or the error, on the request's thread.
     */
    public interface Callback {
        void onSuccess(JSONObject data);

        void onFailure(RequestError error);
    }

    private final String url;
    private final JSONObject params = new JSONObject();
    private Callback callback;

    public Request(final String url) {
        this.url = url;
    }

    /** A null value leaves the parameter out. */
    public void addParam(final String key, final String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "bad parameter " + key, e);
        }
    }

    public void setCallback(final Callback callback) {
        this.callback = callback;
    }

    public void send() {
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer;
                final HttpClient client = new HttpClient();
                try {
                    client.openConnection(url);
                    // The body is "q=" followed by the parameters' JSON text, e.g.
                    // q={"player_id":"7"}.
                    client.request("q=" + params);
                    answer = new JSONObject(client.response());
                } catch (Exception e) {
                    Log.e(TAG, "request to " + url + " failed", e);
                    callback.onFailure(new RequestError(null));
                    return;
                } finally {
                    client.closeConnection();
                }
                // A missing status counts as -1 and so as a failure. Status 0 passes the data
                // object, which is null when the answer has none.
                final int status = answer.optInt("status", -1);
                if (status == 0) {
                    callback.onSuccess(answer.optJSONObject("data"));
                } else {
                    // With no msg field, the error message is null as well.
                    callback.onFailure(new RequestError(answer.optString("msg", null)));
                }
            }
        });
    }
}
