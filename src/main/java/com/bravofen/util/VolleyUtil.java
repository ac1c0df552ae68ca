/*
 * Wraps one app-wide Volley request queue behind a lazily created singleton, with a URL rewriter,
 * a shared retry policy and a string cache keyed by the full request URL. doStringGet and
 * doJsonPost first append an encoded query string through parseMap. doStringGet answers from the
 * cache when it can, and otherwise fetches and caches any response the callback accepts.
 * addPostRequest and addGetRequest send plain JSON requests to a RequestListener. Failed JSON
 * posts are recorded through saveErrorInfo. Only requests tagged DEFAULT_REQUEST_TAG can be
 * cancelled by cancelAllRequest, which checkNetwork calls when the device is offline.
 */
package com.bravofen.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.reflect.TypeToken;
import com.bravofen.base.MLApplication;
import com.bravofen.constant.CacheTime;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.interfacer.StringCallBack;
import com.bravofen.model.AndroidErrorInfo;
import com.bravofen.service.UserService;

import io.ganguo.app.gcache.Builders;
import io.ganguo.app.gcache.interfaces.GCache;
import io.ganguo.app.gcache.transcoder.StringTranscoder;
import localapi.WebApiServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * VolleyUtil Volley请求网络工具类
 */
public class VolleyUtil {

	/**
	 * Created on the first getInstance call, using the application context so the queue and cache
	 * outlive any single screen.
	 */
	private static VolleyUtil instance = null;

	private static final String TAG = VolleyUtil.class.getName();
	private RequestQueue mRequestQueue;

	private static final String DEFAULT_REQUEST_TAG = "VolleyRequest";
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
	
	private DefaultRetryPolicy defaultRetryPolicy;
	/**
	 * Holds response strings keyed by the full URL including its query string, so the same
	 * endpoint with different parameters gets separate entries.
	 */
	private GCache mCache;

	public static VolleyUtil getInstance() {
		if (instance == null) {
			instance = new VolleyUtil(MLApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	private VolleyUtil(Context context) {
		// Every URL this stack opens first passes through WebApiServer.rewrite, so the URL that is
		// logged and cached can differ from the one actually requested.
		mRequestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String url) {
				return WebApiServer.rewrite(url);
			}
		}));
		// Starts with a 7000 ms timeout, allows up to 4 retries, and with a multiplier of 2.0
		// Volley grows the timeout on each retry, for example from 7000 to 21000 ms.
		defaultRetryPolicy = new DefaultRetryPolicy(7000, 4, 2.0f);
		mCache = Builders.newBuilder().withTranscoder(new StringTranscoder())
				//缓存文件路径
				.withCacheRootDirectory(context.getCacheDir())
				//最大缓存处理
				.maxDiskUsageBytes(10*1024*1024)
				.maxMemoryUsageBytes(3*1024*1024)
				//默认缓存一分钟
				.defaultCacheTime(60*1000)
				.build();
		Log.e(TAG, "Volley init finish");
	}
	/**
	 * Offline detection also cancels every request tagged DEFAULT_REQUEST_TAG before returning
	 * false, so pending doStringGet and doJsonPost calls get no reply.
	 */
	private boolean checkNetwork(){
		Context context = MLApplication.getInstance().getApplicationContext();
		if (!NetworkUtils.isNetworkAvailable(context)) {
			cancelAllRequest();
			return false;
		}
		return true;
	}
	public String parseMap(HashMap<String,String> map, String link){
			StringBuffer paramsEncoding = new StringBuffer();
			if(map!=null&&map.size()>0){
				if(link.indexOf("?")>=0){//如果link 中已经存在"？"这个字符
					paramsEncoding.append('&');
				}else{
					paramsEncoding.append('?');
				}
				for (String key : map.keySet()) {
					try {
						paramsEncoding.append(URLEncoder.encode(key, DEFAULT_PARAMS_ENCODING));
						paramsEncoding.append('=');
						paramsEncoding.append(URLEncoder.encode(map.get(key), DEFAULT_PARAMS_ENCODING));
						paramsEncoding.append('&');
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return link;
					}
				}
				// Drops the trailing '&' that the loop leaves after the last pair.
				link += paramsEncoding.substring(0,paramsEncoding.length()-1);
			}
			return link;
	}
	public void doStringGet(String link, HashMap<String, String> map,
			final StringCallBack callBack,CacheTime cacheTime) {
		
		String urlWithParams = parseMap(map,link);
		
		Log.d("GET_STRING", urlWithParams);
		// The cache is consulted before connectivity, so a cached response is delivered even when
		// the device is offline.
		if(findCacheString(urlWithParams,callBack,cacheTime)){
			return;
		}
		if(!checkNetwork()){
			callBack.error(new WebDataException("当前网络不可用"));
			return;
		}
		final String finalUrl = urlWithParams;
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("VolleyResponse", response);
				try {
					callBack.check(response);
					// The response is cached only after check accepts it, because a throwing check
					// jumps to the catch and skips saving.
					saveCache(finalUrl, response, cacheTime);
				} catch (WebDataException e) {
					callBack.error(e);
				}
			}
		};

		// 设置错误返回处理
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("VolleyError", "ERROR:" + error);
				callBack.error(new WebDataException("VolleyError:"+ error));
			}
		};
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				urlWithParams, listener, errorListener);
		stringRequest.setRetryPolicy(defaultRetryPolicy);
		stringRequest.setTag(DEFAULT_REQUEST_TAG);
		mRequestQueue.add(stringRequest);
	}
	/**
	 * 保存到缓存 
	 */
	private void saveCache(String link,String response,CacheTime cacheTime){
		// Nothing is stored for a null or NONE cacheTime, or for an empty link or response; the
		// entry expires after cacheTime.getTime().
		if(cacheTime!=null&&cacheTime!=CacheTime.NONE&&!StringUtils.isEmpty(link)&&!StringUtils.isEmpty(response)){//加一个是否需要缓存的判定
			mCache.put(link, response, cacheTime.getTime());
		}
	}
	/**
	 * 查找缓存
	 */
	private boolean findCacheString(String link,StringCallBack callBack,CacheTime cacheTime){
		//判断cacheTime是否存在
		if(cacheTime!=null&&cacheTime!=CacheTime.NONE&&!StringUtils.isEmpty(link)){
			// Returns true only when a cached value passes check. A cached value that check
			// rejects sends callBack.error and returns false, so doStringGet still goes to the
			// network and the same callback may then also receive a success.
			String response = (String) mCache.get(link);
			if(!StringUtils.isEmpty(response)){
				Log.d("FoundCache", response);
				try {
					callBack.check(response);
					return true;
				} catch (WebDataException e) {
					callBack.error(e);
				}
			}
		}
		return false;
	}
	/**
	 * 通用 Json Post请求接口
	 * 
	 * @param url
	 * @param map
	 * @param jsonObject
	 * @param callBack
	 */
	public void doJsonPost(final String url, HashMap<String, String> map,
			JSONObject jsonObject, final JsonCallBack callBack) {
		//检查网络是否存在
		if(!checkNetwork()){
			callBack.error(new WebDataException("当前网络不可用"));
			return;
		}
		// Unlike doStringGet, the network is checked before the URL is built and no cache is used.
		String urlWithParams = parseMap(map,url);
		
		Log.e("POST_JSON", urlWithParams);
		// FINAL FOR INNER LISTENER
		final JSONObject finalJSONObject = jsonObject;

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				DebugUtils.printLogE("VolleyResponse", response.toString());
				// 抽象成一个接口，供外部实现
				callBack.check(response);
			}
		};

		// 设置错误返回处理
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugUtils.printLogE("VolleyError", "ERROR:" + error);
				callBack.error(new WebDataException("VolleyError:" + error+ "   "+error.getLocalizedMessage()));
				// The original request body is logged with the failure text so the failed post can
				// be traced later.
				saveErrorInfo(url, "引擎接口Volley异常：  "+error.getLocalizedMessage(), finalJSONObject.toString());
			}
		};
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
				urlWithParams, finalJSONObject, listener, errorListener);
		// 添加到全局tag队列中、方便取消
		jsonRequest.setRetryPolicy(defaultRetryPolicy);
		jsonRequest.setTag(DEFAULT_REQUEST_TAG);
		mRequestQueue.add(jsonRequest);
	}

	public void cancelAllRequest() {
		mRequestQueue.cancelAll(DEFAULT_REQUEST_TAG);
	}

	/**
	 * volley的post请求，接收json数据
	 * 
	 * @param url
	 * @param params
	 * @param listener
	 */
	public void addPostRequest(final String url, HashMap<String, Object> params, final RequestListener listener) {

		// 没有数据则直接返回错误
		if (url.isEmpty() || params == null || params.size() <= 0) {
			listener.error("传入数据为空");
			return;
		}
		params.put("token", MLApplication.token);
		params.put("apiUserId", UserService.getCurrentUserId());
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(GsonUtil.getGsonObject().toJson(params, new TypeToken<HashMap<String, Object>>() {
			}.getType()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final JSONObject jsonRequest = json;
		DebugUtils.printLogE("jsonRequest  " + jsonRequest.toString());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					DebugUtils.printLogE("json " + url + " --- " + jsonObject.toString());
					// A reply counts as success only when "code" is 0.
					if (jsonObject.getInt("code") == 0) {
						DebugUtils.printLogE("json yes");
						listener.getData(jsonObject);
					} else {

						saveErrorInfo(url, "服务器返回异常：  " + jsonObject.toString(), jsonRequest.toString());

						DebugUtils.printLogE("json no");
						String message = "操作失败";
						try {
							message = jsonObject.getString("message");
						} catch (Exception e) {
						}
						// The code is appended to the message, for example "fail" with code 3
						// gives "fail3". A missing "message" falls back to the default text.
						message = message + jsonObject.getInt("code");
						listener.error(message);
					}
				} catch (JSONException e) {
					// Reached when "code" is missing or not an integer. The listener gets a parse
					// error, and the raw reply is recorded.
					e.printStackTrace();
					listener.error("数据解析异常");

					saveErrorInfo(url, "解析JSON数据异常：  " + jsonObject.toString(), jsonRequest.toString());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				saveErrorInfo(url, "volley访问异常： " + volleyError.toString(), jsonRequest.toString());
				listener.error("网络异常");
			}
		});

		mRequestQueue.add(jsonObjectRequest);

	}

	/**
	 * volley的get请求，接收json数据
	 * 
	 * @param jsonUrl
	 * @param listener
	 */
	public void addGetRequest(String jsonUrl, final RequestListener listener) {
		// A bodiless GET with no tag, cache or custom retry policy. Any JSON reply goes straight
		// to getData without inspecting "code".
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, jsonUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listener.getData(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.error(error.getMessage());
			}
		});
		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Callback used by addPostRequest and addGetRequest. error receives a ready-to-show message,
	 * and getData receives the whole JSON reply.
	 */
	public interface RequestListener {
		/**
		 * 服务器异常
		 * 
		 * @param message
		 */
		void error(String message);

		/**
		 * @param jsonObject
		 * @return void
		 * @Description 获取数据成功
		 */
		void getData(JSONObject jsonObject);
	}

	/**
	 * 保存volley错误信息
	 * 
	 */
	private void saveErrorInfo(String url, String errorInfo, String json) {
		// Packs the URL, failure text and request body into an AndroidErrorInfo and hands it to
		// saveInBackground without waiting for the result.
		AndroidErrorInfo info = new AndroidErrorInfo(url, errorInfo, json);

		info.saveInBackground();
	}

}
