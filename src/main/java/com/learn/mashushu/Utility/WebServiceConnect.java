/*
 * Runs one web-service call off the UI thread and hands the outcome to a Handler as a Message. Its
 * what code is 4 for an in-memory hit, 3 for fresh or saved data parsed according to ParserType, 1
 * when no data was obtained and 2 on a JSON parse error. Requests marked IsNeedStore are keyed by
 * function name plus parameter values. Their parsed result is kept in GlobalParams.hmTempWSDO and
 * their raw reply in the "WsData" preferences, which are read instead when the network check made
 * at construction failed.
 */
package com.learn.mashushu.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.learn.mashushu.GlobalParams;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class WebServiceConnect extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, Message> {
	private Context context;
	private Handler handler;
	private final int CONNECTION_TIMEOUT = 30 * 1000;
	private final int SOCKET_TIMEOUT = 30 * 1000;
	private String JSON_RETURN_DATA = "JSON's Data";
	private boolean isConnect = false;

	public WebServiceConnect() {
	}
	
	public WebServiceConnect(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// Network status is sampled once here, not when the task actually runs.
		isConnect = NetworkUtil.checkNetworkStatus(context);
	}

	/**
	 * dispatchMessage runs the handler synchronously on the UI thread instead of queuing the
	 * message.
	 */
	protected void onPostExecute(Message result) {
		super.onPostExecute(result);
		if(handler != null)
			handler.dispatchMessage(result);
	}

	@Override
	protected Message doInBackground(WebServiceDO.WebServiceFuncDO... params) {
		Message msg = new Message();
		try {
			
			String valueHttp = null; 
			String strStoreKey = null;
			
			// Only the first parameter object is used.
			if(params[0].IsNeedStore) {
				// Key is the function name followed by each parameter value in order; for example,
				// "getVideo" with values "a" and "1" gives "getVideoa1".
				strStoreKey = params[0].FuncName;
				for(NameValuePair vnp : params[0].lstParams) {
					strStoreKey += vnp.getValue(); 
				}
				
				Object objTempDO = GlobalParams.hmTempWSDO.get(strStoreKey);
				
				// A memory hit skips both network and parsing, and obj is the already parsed
				// object.
				if(objTempDO != null) {
					msg.what = 4;
					msg.obj = objTempDO;
					return msg;
				}
				
				SharedPreferences settings = context.getSharedPreferences("WsData", 0);
				
				if(isConnect) {
					
					try {
						HttpPost httppost = new HttpPost(params[0].WebServiceUrl);
						httppost.setEntity(new UrlEncodedFormEntity(params[0].lstParams, "UTF-8"));
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
						HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
						DefaultHttpClient httpClient  = new DefaultHttpClient(httpParameters);
						BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httppost);
						HttpEntity entity = httpResponse.getEntity();
						// The raw reply is saved before parsing, so a reply that later fails to
						// parse is still stored.
						valueHttp = EntityUtils.toString(entity);
						
						SharedPreferences.Editor spe = settings.edit();
						spe.putString(strStoreKey, valueHttp);
						spe.commit();
					} catch (Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
							Log.i("WS", "no network...");
							}
						});
					}
				} else {
					// The saved copy is read only when offline at construction; if the network was
					// up but the request threw, valueHttp stays null and the result is 1.
					valueHttp = settings.getString(strStoreKey, null);
				}
				
			} else {
				if(isConnect) {
					try {
						HttpPost httppost = new HttpPost(params[0].WebServiceUrl);
						httppost.setEntity(new UrlEncodedFormEntity(params[0].lstParams, "UTF-8"));
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
						HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
						DefaultHttpClient httpClient  = new DefaultHttpClient(httpParameters);
						BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httppost);
						HttpEntity entity = httpResponse.getEntity();
						valueHttp = EntityUtils.toString(entity);
					} catch (Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
							Log.i("WS", "no network...");
							}
						});
					}
				}
			}

			
			// Codes: 1 no data, 3 data parsed or returned as a raw string.
			if(valueHttp==null) {
				msg.what = 1;
			} else {
				msg.what = 3;
				
				if(params[0].ParserType == GlobalParams.Parser_TYPE.parser_GET_VIDEO) {
					msg.obj = new WebserviceParser().parserGetVideo(valueHttp);
				} else if(params[0].ParserType == GlobalParams.Parser_TYPE.parser_GET_BUY_LOCK) {
					msg.obj = new WebserviceParser().parserBuyVideo(valueHttp);
				} else if(params[0].ParserType == GlobalParams.Parser_TYPE.parser_GET_SEARCH) {
					msg.obj = new WebserviceParser().parserSearchVideo(valueHttp);
				} else {
					msg.obj = valueHttp;
				}
				
				// Only non-null results of stored requests go into the memory cache.
				if(msg.obj != null && params[0].IsNeedStore)
					GlobalParams.hmTempWSDO.put(strStoreKey, msg.obj);
			}
		} catch (JSONException e) {
			Log.e("WebServiceConnect", e.getMessage());
			msg.what = 2;
		}

		return msg;
	}
}
