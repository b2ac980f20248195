/*
 * Talks to the SYS resource using credentials fixed in the constructor. checkUpdate sends the
 * current version and parses the reply into an UpdataAppVo. getDownloadUrl hands back the raw
 * reply body as the download address. Both callbacks follow the same order: onPre first, then
 * onSuccess for 200, onTimeOut for -101, and onFailure for any other code.
 */
package com.example.strawberry.webservice;

import android.content.Context;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.UpdataAppVo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SystemServiceApi extends StrawBerryWebservice{

	Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
	public SystemServiceApi(Context context) {
		// Callers cannot pass their own credentials; every request from this class uses these two
		// values.
		super(context, Config.BASE_WS_URL, Config.SYS,"YOUR_USERNAME", "YOUR_PASSWORD");
		
	}
	
	
	/**
	 * 检查应用更新
	 */
	public void checkUpdate(String version,final YHQAjaxCallback<UpdataAppVo> callback) {
		
		Log.e("TEst", resourceURL+"/appUpdate?terminal=0&subType=0&version=" + version);
		// The version is appended as given after the fixed terminal and subType parameters. For
		// example, version 1.2 yields appUpdate?terminal=0&subType=0&version=1.2.
		getAQuery()
				.ajax(resourceURL+"/appUpdate?terminal=0&subType=0&version=" + version,
						String.class, new AjaxCallback<String>() {
							@Override
							public void callback(String url, String object,
									AjaxStatus status) {
								super.callback(url, object, status);
								setTimeout(Config.TimeOut);
								callback.onPre();
								int statusCode = status.getCode();
								Log.e("statusCode============>", statusCode+"");
								if (statusCode == 200) {
									Log.e("获取的结果", object);
									Log.e("TEST", "成功" );
									Type type = new TypeToken<UpdataAppVo>() {}
											.getType();
									UpdataAppVo appUpdate = gson.fromJson(object,
											type);
									callback.onSuccess(appUpdate, status);
								} else if (statusCode == -101){
									callback.onTimeOut();
								} else {
									// Unlike the other calls, failure here passes the response
									// body rather than status.getError().
									callback.onFailure(status, object);
								}
							}
						});
	}
	
	
	/**
	 * 获取apk下载地址
	 */
	public void getDownloadUrl(final YHQAjaxCallback<String> callback) {
		
		Log.e("TEST", resourceURL+"/getDownloadUrl");
		getAQuery()
				.ajax(resourceURL+"/getDownloadUrl",
						String.class, new AjaxCallback<String>() {
							@Override
							public void callback(String url, String object,
									AjaxStatus status) {
								super.callback(url, object, status);
								setTimeout(Config.TimeOut);
								callback.onPre();
								int statusCode = status.getCode();
								Log.e("statusCode============>", statusCode+"");
								if (statusCode == 200) {
									Log.e("TEST", "成功" );
									// The body is passed through unparsed as the download URL
									// string.
									callback.onSuccess(object, status);
								} else if (statusCode == -101){
									callback.onTimeOut();
								} else {
									callback.onFailure(status, status.getError());
								}
							}
						});
	}
	
}
