/*
 * Gives every screen its own Volley queue and one way to post JSON. post_json sends the body, and
 * on the reply it either passes the Data array to a listener or shows a toast. The two com_post_
 * helpers wrap that listener, so the reply reaches the subclass's receive_data_json along with the
 * which code the caller passed, letting one screen tell its requests apart. onCreate must run
 * before any post, since it sets mContext and the queue, and onDestroy stops the queue.
 */
package com.obdelia.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.obdelia.service.common.xj_AM_Base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the app's screens: posts JSON to the server and hands a reply's Data to receive_data_json.
 */
public abstract class BaseActivity extends Activity {

    protected Context mContext;
    /**
     * False while a request is in flight; subclasses set it.
     */
    protected boolean clickEnable = true;
    private RequestQueue mainQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // One queue per activity, created here and stopped in onDestroy, so posts are only valid
        // between the two.
        mainQueue = Volley.newRequestQueue(this);
        // Registers this screen on xj_AM_Base's stack so that popAllActivity finishes it along
        // with the rest.
        xj_AM_Base.getScreenManager().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        mainQueue.stop();
        super.onDestroy();
    }

    /**
     * Posts without a dialog; the which code is captured by the listener and handed back unchanged
     * with the Data array.
     */
    protected void com_post_data_json_hidden(String httpurl, JSONObject postjson, final int which) {
        post_json(mContext, mainQueue, httpurl, postjson, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonarr) {
                receive_data_json(jsonarr, which);
            }
        });
    }

    /**
     * The same post as com_post_data_json_hidden, with a loading dialog shown until the reply.
     */
    protected void com_post_data_json(String httpurl, JSONObject postjson, final int which) {
        // The dialog is shown before the request is queued, and post_json dismisses it on a
        // success reply, a server error and a network error alike.
        Dialog loading = ProgressDialog.show(mContext, null, "加载中...");
        post_json(mContext, mainQueue, httpurl, postjson, loading, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonarr) {
                receive_data_json(jsonarr, which);
            }
        });
    }

    /**
     * Called with the reply's Data array and the which code of the call that sent it; never called
     * when Error is nonzero or the request fails.
     */
    protected abstract void receive_data_json(JSONArray jsonarr, int which);

    /**
     * Error 0 hands Data on; any other reply toasts its Message, and so does a network error.
     * The loading dialog, when there is one, closes on the reply.
     */
    static void post_json(final Context context, RequestQueue queue, final String httpurl, JSONObject postjson,
                          final Dialog loading, final Response.Listener<JSONArray> receiver) {
        // The URL serves as the log tag, so each endpoint's traffic can be filtered by it.
        Log.d(httpurl, postjson.toString());

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST,
                httpurl, postjson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(httpurl, "response -> " + response);
                        if (loading != null) {
                            loading.dismiss();
                        }
                        try {
                            // getInt throws when Error is missing and getJSONArray when Data is
                            // not an array; the catch then swallows it, so neither the subclass
                            // nor a toast hears of it.
                            if (response.getInt("Error") == 0) {
                                receiver.onResponse(response.getJSONArray("Data"));
                            } else {
                                Toast.makeText(context, response.getString("Message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(httpurl, String.valueOf(error.getMessage()), error);
                        if (loading != null) {
                            loading.dismiss();
                        }
                        // A network failure or timeout ends here, after the dialog is closed, with
                        // Volley's error message as the toast.
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        // Initial timeout of 500000 ms (about 8 minutes), with Volley's default retry count and
        // backoff multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs on the queue's threads, and the listeners above fire only after this
        // method has returned.
        queue.add(jsonRequest);
    }
}
