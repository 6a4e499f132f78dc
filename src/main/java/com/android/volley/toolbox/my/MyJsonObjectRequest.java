/*
 * Builds a form POST whose parameters are the caller's map plus api, os, version and an MD5 sign
 * over all of them. The response body is read as a UTF-8 JSON object and handed to the listener.
 * All parameters and the sign are built once in the constructor, and getParams only returns that
 * map.
 */
package com.android.volley.toolbox.my;

import android.os.Handler;

import cn.welvivik.App;
import cn.welvivik.manager.SecurityManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * POST表单请求，参数带api、os、version和签名sign，返回JSONObject
 */
public class MyJsonObjectRequest extends Request<JSONObject> {

	private final Response.Listener<JSONObject> listener;
	private final Map<String, String> params = new TreeMap<String, String>();

	/**
	 * 出错时由MyErrorListener发送到handler
	 */
	public MyJsonObjectRequest(String url, Map<String, Object> map, Handler handler,
			Response.Listener<JSONObject> listener) {
		this(url, map, listener, new MyErrorListener(handler));
	}

	public MyJsonObjectRequest(String url, Map<String, Object> map,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		// 表单POST不缓存：缓存键只有url，不同参数的请求会互相顶替
		setShouldCache(false);
		this.listener = listener;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// Values become strings, so null becomes "null"; the default keys are put in
			// afterwards, so they replace any caller value under the same key.
			params.put(e.getKey(), String.valueOf(e.getValue()));
		}
		params.put("api", App.DEFAULT_API);
		params.put("os", App.DEFAULT_OS);
		params.put("version", App.DEFAULT_VERSION);
		// 签名：按key排序后拼接 k=v& ，最后加 key=md5Key
		StringBuilder sb = new StringBuilder();
		// The TreeMap sorts the keys, so the signed text reads e.g.
		// api=..&mob=..&os=..&version=..&key=<md5Key>; sign is added afterwards and is not part of
		// it.
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
		}
		sb.append("key=").append(SecurityManager.md5Key());
		params.put("sign", SecurityManager.md5Parmers(sb.toString()));
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			JSONObject json = new JSONObject(new String(response.data, "UTF-8"));
			return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Malformed JSON, or any other failure while reading, becomes a ParseError for the
			// error listener.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
