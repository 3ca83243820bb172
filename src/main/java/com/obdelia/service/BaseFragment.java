/*
 * Does for fragments what BaseActivity does for screens. Each fragment gets its own Volley queue
 * while it is attached, and it posts through BaseActivity.post_json with the replies routed to
 * receive_data_json by their which code. onCreateView asks the subclass for its view, then lets
 * the subclass look up the child views before the view is returned.
 */
package com.obdelia.service;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the tab fragments: the view comes from bindLayout, then bind_var looks up its views.
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;
    /**
     * False while a request is in flight; subclasses set it.
     */
    protected boolean clickEnable = true;
    private RequestQueue mainQueue;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Created on attach and stopped on detach, so a post is only valid between the two.
        mainQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void onDetach() {
        mainQueue.stop();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = bindLayout(inflater);
        // The view is not attached yet, so bind_var has to find children through the passed view.
        bind_var(view);
        return view;
    }

    protected abstract View bindLayout(LayoutInflater inflater);

    protected abstract void bind_var(View view);

    protected void com_post_data_json_hidden(String httpurl, JSONObject postjson, final int which) {
        // No loading dialog variant exists here; the null goes through post_json's dialog checks.
        BaseActivity.post_json(mContext, mainQueue, httpurl, postjson, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonarr) {
                receive_data_json(jsonarr, which);
            }
        });
    }

    protected abstract void receive_data_json(JSONArray jsonarr, int which);
}
