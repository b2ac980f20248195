/*
 * Wraps two store endpoints under the STORE resource. Each method sends an asynchronous AQuery
 * request that carries the base class's basic-auth handler. In the response callback it first
 * calls onPre on the caller's YHQAjaxCallback. It then routes the outcome by status code to
 * onSuccess, onTimeOut or onFailure. Reply bodies are parsed, and the update form is flattened,
 * with the one shared Gson instance.
 */
package com.example.strawberry.webservice;

import android.content.Context;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.StoreInfoVo;
import com.example.strawberry.Vo.UpdateStoreForm;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class StoreApi extends StrawBerryWebservice {
	/**
	 * Shared by both requests: it parses the store reply and turns the update form into request
	 * parameters.
	 */
	Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

	public StoreApi(Context context, String username, String passwd) {
		super(context, Config.BASE_WS_URL, Config.STORE, username, passwd);
		
	}

	
	/**
	 * 获取店铺信息
	 */
	public void getStoreInfo(final YHQAjaxCallback<StoreInfoVo> callback) {
		Log.e("TEST",resourceURL + "/getStoreInfo");
		getAQuery()
				.ajax(resourceURL + "/getStoreInfo",
						String.class, new AjaxCallback<String>() {
							@Override
							public void callback(String url, String object,
									AjaxStatus status) {
								super.callback(url, object, status);
								setTimeout(Config.TimeOut);
								callback.onPre();
								int statusCode = status.getCode();
								Log.e("statusCode============>", statusCode+"");
								// Status 200 is success, -101 goes to onTimeOut instead of
								// onFailure, and any other code reaches onFailure with the status
								// error text.
								if (statusCode == 200) {
									Log.e("TEST", object);
									Type type = new TypeToken<StoreInfoVo>() {}
											.getType();
									// The whole 200 body is read as a single StoreInfoVo JSON
									// object.
									StoreInfoVo storeInfo = gson.fromJson(object,
											type);
									callback.onSuccess(storeInfo, status);
								} else if (statusCode == -101){
				                  callback.onTimeOut();
				                } else {
									Log.e("TEST", "获取店铺信息失败" + status.getError());
									callback.onFailure(status, status.getError());
								}
							}
						});
	}
	
	/**
	 * 上传店铺信息
	 */
	public void updateStoreInfo(UpdateStoreForm update, final YHQAjaxCallback<Void> callback) {
		// The form is serialized to JSON and read back as a map, so each of its fields becomes a
		// named parameter of the ajax call below.
		String res = gson.toJson(update);
		Map<String , UpdateStoreForm> map = gson.fromJson(
	            res, new TypeToken<Map<String, String>>() {
	            }.getType());
		getAQuery()
				.ajax(resourceURL + "/updateStoreInfo", map,
						String.class, new AjaxCallback<String>() {
							@Override
							public void callback(String url, String object,
									AjaxStatus status) {
								System.out.println("---------code:"+ status.getCode());
								super.callback(url, object, status);
								setTimeout(Config.TimeOut);
								callback.onPre();
								int statusCode = status.getCode();
								Log.e("statusCode============>", statusCode+"");
								if (statusCode == 200) {
									Log.e("TEST", "成功" );
									// No reply body is parsed here, so success is reported with a
									// null result.
									callback.onSuccess(null, status);
								}  else if (statusCode == -101){
				                  callback.onTimeOut();
				                } else{
									Log.e("TEST", "上传店铺信息失败" + status.getError());
									callback.onFailure(status, status.getError());
								}
							}
						});
	}
	
}
