package com.android.volley.toolbox.my;

import android.os.Handler;

import cn.welvivik.entity.MHandler;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MyErrorListener implements Response.ErrorListener {

    private Handler handler;
    public MyErrorListener(Handler handler){
        this.handler = handler;
    }

    public void onErrorResponse(VolleyError error) {
        // A null error sends nothing to the handler. Errors that carry an HTTP response report
        // its status code; the others (timeout, no connection) report the failure without one.
        if(error!=null){
            NetworkResponse response = error.networkResponse;
            if(response!=null){
                MHandler.sendFailMsg(handler, "网络不给力，请稍后重试" +
                        "(" + response.statusCode + ")");
            }else{
                MHandler.sendFailMsg(handler, "网络不给力，请稍后重试");
            }
        }
    }
}
