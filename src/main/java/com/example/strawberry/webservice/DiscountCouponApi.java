/*
 * Client for the server's coupon endpoints, built on the base web-service class that supplies
 * resourceURL, getAQuery and the auth token. Most methods send one AQuery request and route the
 * reply by status code to a YHQAjaxCallback, passing the raw body or a Gson-parsed value object.
 * Two methods POST a form object after Gson flattens it into a string map. The two update methods
 * instead build a multipart body, send it with Apache HttpClient on a new thread, and report
 * progress and outcome as Handler messages keyed by numeric what codes. The gson instance and
 * totalSize field are shared by all calls on one instance.
 */
package com.example.strawberry.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.AllocationCouponForm;
import com.example.strawberry.Vo.AllocationDiscountCouponVo;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.EditCouponVo;
import com.example.strawberry.Vo.SearchCouponVo;
import com.example.strawberry.Vo.ShareCouponStateForm;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.client.multipart.content.ByteArrayBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public  class DiscountCouponApi extends StrawBerryWebservice {
	/**
	 * Byte length of the multipart body being uploaded, set just before the request starts and
	 * read by the progress listeners; both upload methods write this same field.
	 */
	private long totalSize;
	/**
	 * Created once in the constructor and reused for every serialize and parse step in this class.
	 */
	Gson gson;


	/**
	 * Passes the base URL and coupon path to the parent, which builds resourceURL from them;
	 * enableComplexMapKeySerialization makes Gson write maps with non-string keys as arrays of
	 * key/value pairs instead of calling toString on the keys.
	 */
	public DiscountCouponApi(Context context, String username, String passwd) {
		super(context, Config.BASE_WS_URL, Config.COUPON, username, passwd);
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();

	}

	/**
	 * Percent-encodes a query value as UTF-8, e.g. "a b&c" becomes "a+b%26c"; String.valueOf turns
	 * a null argument into the literal text "null" instead of throwing.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only wraps the checked
			// exception and is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	/**
	 * pc端获取限制列表
	 * @param currentPage
	 * @param pageSize
	 * @param sort
	 * @param callback
	 */
	public void getCoupons(int currentPage, int pageSize,int sort,final YHQAjaxCallback<List<DiscountCouponVo>> callback) {
		Log.e("TEST",resourceURL + "/getCoupons?currentPage="+currentPage+"&pageSize="+pageSize+"&sort="+sort);
		// The page, size and sort values are ints, so they are appended without encoding; they can
		// hold no reserved URL characters.
		getAQuery().ajax(resourceURL + "/getCoupons?currentPage="+currentPage+"&pageSize="+pageSize+"&sort="+sort, String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				// onPre runs once for every response, before exactly one of onTimeOut, onSuccess
				// or onFailure.
				callback.onPre();
				// Status -101 goes to onTimeOut, exactly 200 to onSuccess, and every other code,
				// including other 2xx codes such as 204, goes to onFailure with the AjaxStatus
				// error text.
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					// The anonymous TypeToken subclass keeps the full generic type
					// List<DiscountCouponVo>, which erasure would otherwise lose, so Gson builds
					// typed elements.
					Type type = new TypeToken<List<DiscountCouponVo>>() {}.getType();
					// Gson returns null for a null or empty body, so onSuccess may receive a null
					// list.
					List<DiscountCouponVo> coupons = gson.fromJson(result, type);
					callback.onSuccess(coupons, status);
				} else {
					callback.onFailure(status, status.getError());
					Log.e("TEST",status.getError());
				}
			}
		});
	}
	/**
	 * 获取优惠券信息
	 * @param couponId
	 * @param callback
	 */
	public void getCoupon(String couponId,final YHQAjaxCallback<String> callback) {
		Log.e("TEST",resourceURL + "/getCoupon?couponId="+couponId);
		// The body is handed to onSuccess as the raw string, without parsing.
		getAQuery().ajax(resourceURL + "/getCoupon?couponId="+encodeParam(couponId), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					callback.onSuccess(object, status);
				} else {
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	/**
	 * 分享优惠券
	 * @param couponId
	 * @param callback
	 */
	public void shareCoupon(String couponId,final YHQAjaxCallback<String> callback) {
		Log.e("test",resourceURL + "/shareCoupon?couponId="+couponId);
		// Same request and routing pattern as getCoupon; on 200 the raw response text is passed on
		// unchanged.
		getAQuery().ajax(resourceURL + "/shareCoupon?couponId="+encodeParam(couponId), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					Log.e("test","结果-------"+object);
					callback.onSuccess(object, status);
				} else {
					Log.e("TEST",status.getError());
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	/**
	 * 验证优惠券
	 * @param couponCode
	 * @param callback
	 */
	public void checkCoupon(String couponCode,final YHQAjaxCallback<String> callback) {
		Log.e("TEST","URL-----"+resourceURL + "/checkCoupon?couponCode="+couponCode);
		// The code typed or scanned by the user is encoded before it goes into the query, so
		// spaces or '&' cannot split it into extra parameters.
		getAQuery().ajax(resourceURL + "/checkCoupon?couponCode="+encodeParam(couponCode), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					callback.onSuccess(object, status);
				} else {
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	/**
	 * 核销优惠券
	 * @param couponCode
	 * @param callback
	 */
	public void exchangedCoupon(String couponCode,final YHQAjaxCallback<String> callback) {
		// Uses the same coupon-code query shape as checkCoupon; only the endpoint differs, and the
		// reply comes back as a raw string.
		getAQuery().ajax(resourceURL + "/exchangedCoupon?couponCode="+encodeParam(couponCode), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					callback.onSuccess(object, status);
				} else {
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	/**
	 * 分发优惠券
	 * @param cuoponId
	 * @param accnbrs
	 * @param callback
	 */
	public void distributedCoupon(String cuoponId,List<AllocationDiscountCouponVo> accnbrs ,final YHQAjaxCallback<Object> callback) {
		// The recipient list is serialized first so it travels as one JSON string inside the
		// form's json field, not as nested form fields.
		String accountsJson=gson.toJson(accnbrs);
		AllocationCouponForm allocationCouponForm = new AllocationCouponForm();
		allocationCouponForm.setJson(accountsJson);
		allocationCouponForm.setCouponId(cuoponId);
		// The whole form is serialized and then parsed back as a flat map so each form field
		// becomes one POST parameter.
		String formJson = gson.toJson(allocationCouponForm);
		Log.e("TEST","地址"+resourceURL + "/distributedCoupon");
		Log.e("TEST","提交的数据"+accountsJson);
		Map<String,AllocationCouponForm> params = gson.fromJson(formJson,new TypeToken<Map<String, String>>() {}.getType());
		// Passing a parameter map makes AQuery send a POST with those form parameters rather than
		// a GET.
		getAQuery().ajax(resourceURL + "/distributedCoupon",params, String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				 
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if ( statusCode == -101 ) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					// On success the raw body is passed through as an Object; the caller must cast
					// it to read it.
					callback.onSuccess(object, status);
				} else {
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	/**
	 * 更新使用分享优惠券的状态
	 * @param shareCouponStateForm
	 * @param callback
	 */
	public void updateShareCouponState(ShareCouponStateForm shareCouponStateForm ,final YHQAjaxCallback<String> callback) {
		Log.e("更新地址",resourceURL + "/updateShareCouponState");
		
		// Flattened the same way as in distributedCoupon: object to JSON to map, so each field of
		// the form becomes a POST parameter.
		String json = gson.toJson(shareCouponStateForm);
		Map<String,ShareCouponStateForm> params = gson.fromJson(json,new TypeToken<Map<String, String>>() {}.getType());
		// Sent as a POST because a parameter map is given.
		getAQuery().ajax(resourceURL + "/updateShareCouponState",params, String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,AjaxStatus status) {
				System.out.println("---------code:"+status.getCode());
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode+++++++++++++++++++++++++",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","结果===================="+object);
					callback.onSuccess(object, status);
				} else {
					System.out.println("---------code:"+status.getError());
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	
	/**
	 * 删除优惠券(假删除)
	 * @param couponId
	 * @param callback
	 */
	public void deleteCoupon(String couponId,final YHQAjaxCallback<String> callback) {
		Log.e("TEST",resourceURL + "/deleteCoupon?couponId="+couponId);
		// Same GET pattern as getCoupon; the outcome arrives as a raw string.
		getAQuery().ajax(resourceURL + "/deleteCoupon?couponId="+encodeParam(couponId), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					callback.onSuccess(object, status);
				} else {
					callback.onFailure(status, status.getError());
					Log.e("错误了",status.getError());
				}
			}
		});
	}
	/**
	 * 更改优惠券的状态
	 * @param couponId
	 * @param state
	 * @param callback
	 */
	public void changeCouponState(String couponId,String state,final YHQAjaxCallback<String> callback) {
		Log.e("TEST",resourceURL + "/changeCouponState?couponId="+couponId+"&state="+state);
		// Both values are encoded, e.g. couponId "12" and state "a b" give
		// "couponId=12&state=a+b".
		getAQuery().ajax(resourceURL + "/changeCouponState?couponId="+encodeParam(couponId)+"&state="+encodeParam(state), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					callback.onSuccess(object, status);
				} else {
					callback.onFailure(status, status.getError());
					Log.e("错误了",status.getError());
				}
			}
		});
	}
	/**
	 * 删除下架优惠券（真删除）
	 * @param couponId
	 * @param callback
	 */
	public void trueDelCoupon(String couponId,final YHQAjaxCallback<String> callback) {
		// The value passed as couponId is sent in the query parameter named couponCode.
		getAQuery().ajax(resourceURL + "/trueDelCoupon?couponCode="+encodeParam(couponId), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					callback.onSuccess(object, status);
				} else {
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	/**
	 * pc编辑优惠券
	 * @param couponId
	 * @param callback
	 */
	public void getEditCoupon(String couponId,final YHQAjaxCallback<EditCouponVo> callback) {
		Log.e("TEST",resourceURL + "/getEditCoupon?couponId="+couponId);
		// Unlike getCoupon, a 200 reply is parsed into an EditCouponVo before it reaches the
		// callback.
		getAQuery().ajax(resourceURL + "/getEditCoupon?couponId="+encodeParam(couponId), String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101 ) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					Log.e("TEST",object);
					// A plain class would do for a non-generic target, but the TypeToken keeps
					// this branch in the same form as the list parsers.
					Type type = new TypeToken<EditCouponVo>() {}.getType();
					EditCouponVo editCoupon = gson.fromJson(result, type);
					callback.onSuccess(editCoupon, status);
				} else {
					callback.onFailure(status, status.getError());
				}
			}
		});
	}
	
	 /**
     * 编辑优惠券（有图）
     * @param context
     * @param params
     * @param imgFileList
     * @param handler
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws ClientProtocolException
     * @throws IOException
     */
	public void upDataCoupon(Context context,Map<String, Object> params, List<byte[]> imgFileList,final Handler handler)
            throws IllegalAccessException, NoSuchMethodException,
            ClientProtocolException, IOException {

        // The listener turns each transferred count into a percentage and posts it as a what=8888
        // message, so the handler's thread can update the UI while the upload runs.
        CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
            @Override
            public void transferred(long num) {
                // Float division avoids truncating to zero: num 512 of totalSize 2048 gives 0.25
                // times 100, which is 25.
                int progress = (int) ((num / (float) totalSize) * 100);
                Log.d("Progress", "totalSize="+totalSize+",num="+num+",progress="+progress);
                Message msg = new Message();
                msg.what = 8888;
                msg.obj = progress;
                handler.sendMessage(msg);
            }
        });


        // A null or empty image list skips this loop and yields a body with only the text fields.
        if(imgFileList != null && imgFileList.size ()>0){
            for (int i=0;i< imgFileList.size ();i++) {

                // Every image goes under the same field name "showPicture", with numbered file
                // names: three images give picture1.jpg, picture2.jpg and picture3.jpg, in list
                // order.
                ByteArrayBody imageBody = new ByteArrayBody(imgFileList.get (i),"picture"+(i+1)+".jpg");
                entity.addPart("showPicture", imageBody);

            }
        }

        // Each map entry becomes one text part, in the map's iteration order.
        Iterator<Map.Entry<String, Object>> iter = params.entrySet()
                .iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();

            // String.valueOf turns a null value into the text "null" and any other object into its
            // toString form, sent as UTF-8.
            StringBody strb = new StringBody(String.valueOf(entry.getValue()),
                    Charset.forName("utf-8"));
            entity.addPart(entry.getKey(), strb);
        }
        // Must come after every addPart call, because the length covers all parts and is the
        // divisor for the progress percentage.
        totalSize = entity.getContentLength();
        final DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpParams hparams = httpClient.getParams();

        // Waits 20 seconds to connect and 60 seconds between reads; either timeout throws and ends
        // in the what=8889 branch.
        hparams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
        hparams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);

        hparams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
                HTTP.UTF_8);

        // The auth token travels as a query parameter, not a header; the logged URL below leaves
        // the token out.
        final HttpPost methodpost = new HttpPost(Config.BASE_WS_URL + "/coupon/updateCoupon?QVVUSE9SSVpBVElPTg="+getAuthToken());
        Log.e("TEST",Config.BASE_WS_URL + "/coupon/updateCoupon");
        methodpost.setEntity(entity);

        // The request runs on a new thread because Android does not allow blocking network calls
        // on the main thread; results go back only through the handler.
        new Thread() {
            public void run() {

                Looper.prepare();

                try {
                    // execute blocks until the whole body is sent and the response status arrives,
                    // and writing the body is what drives the progress listener.
                    HttpResponse resp = httpClient.execute(methodpost);

                    int statusCode = resp.getStatusLine().getStatusCode();

                    // The body is read before the status is checked, so error replies also carry
                    // the server's text.
                    String data = EntityUtils.toString(resp.getEntity());
                    Message msg = new Message();

                    Log.e("TEST","返回的Code"+statusCode);
                    // Message codes: 200 with the body on success, -101 for any status below 200,
                    // and 500 with the body for every other status, so a 404 also arrives as
                    // what=500.
                    if (statusCode == 200) {

                        msg.what = 200;
                        msg.obj = data;
                        handler.sendMessage(msg);
                        Log.d("", data);
                    } else if( statusCode < 200){
                        // 上传正在进行中，或者服务器或网络错误
                        msg.what = -101;

                        // No body is attached on this path; msg.obj stays null.
                        handler.sendMessage(msg);
                    }else {
                        Log.e("上传错误Code信息","StatusCode="+statusCode);
                        msg.what = 500;
                        msg.obj = data;
                        handler.sendMessage(msg);
                        Log.e("上传错误信息","data="+data);
                    }

                } catch (Exception e) {
                    // Any failure in sending or reading, including timeouts and I/O errors, is
                    // reported as what=8889 with no object.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 8889;
                    handler.sendMessage(msg);
                } finally {
                    // Runs on every outcome, releasing the connections of this one-use client.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();

    }
	
	 /**
     * 编辑优惠券
     * @param context
     * @param params
     * @param handler
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws ClientProtocolException
     * @throws IOException
     */
	public void upDataCouponWithoutPicture(Context context,Map<String, Object> params,final Handler handler)
            throws IllegalAccessException, NoSuchMethodException,
            ClientProtocolException, IOException {

        // Same progress reporting as upDataCoupon: each transferred count is posted as a what=8888
        // message with the percentage of totalSize.
        CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
            @Override
            public void transferred(long num) {
                int progress = (int) ((num / (float) totalSize) * 100);
                Log.d("Progress", "totalSize="+totalSize+",num="+num+",progress="+progress);
                Message msg = new Message();
                msg.what = 8888;
                msg.obj = progress;
                handler.sendMessage(msg);
            }
        });


        // Only the text fields are sent; this body never holds image parts.
        Iterator<Map.Entry<String, Object>> iter = params.entrySet()
                .iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();

            StringBody strb = new StringBody(String.valueOf(entry.getValue()),
                    Charset.forName("utf-8"));
            entity.addPart(entry.getKey(), strb);
        }
        // Set after the last part is added so the percentage divisor covers the whole body.
        totalSize = entity.getContentLength();
        final DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpParams hparams = httpClient.getParams();

        hparams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
        hparams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);

        hparams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET,
                HTTP.UTF_8);

        // Posts to the same update endpoint as upDataCoupon, with the auth token in the query
        // string.
        final HttpPost methodpost = new HttpPost(Config.BASE_WS_URL + "/coupon/updateCoupon?QVVUSE9SSVpBVElPTg="+getAuthToken());
        methodpost.setEntity(entity);
        Log.e("TEST",Config.BASE_WS_URL + "/coupon/updateCoupon");
        // Same worker-thread flow and message codes as upDataCoupon: 200, -101, 500 or 8889, then
        // the connection manager is shut down.
        new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    HttpResponse resp = httpClient.execute(methodpost);
                    int statusCode = resp.getStatusLine().getStatusCode();
                    String data = EntityUtils.toString(resp.getEntity());
                    Message msg = new Message();
                    Log.e("TEST","返回的Code"+statusCode);
                    if (statusCode == 200) {
                        msg.what = 200;
                        msg.obj = data;
                        handler.sendMessage(msg);
                        Log.d("", data);
                    } else if( statusCode < 200){
                        // 上传正在进行中，或者服务器或网络错误
                        msg.what = -101;
                        handler.sendMessage(msg);
                    }else {
                        Log.e("上传错误Code信息","StatusCode="+statusCode);
                        msg.what = 500;
                        msg.obj = data;
                        handler.sendMessage(msg);
                        Log.e("上传错误信息","data="+data);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 8889;
                    handler.sendMessage(msg);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();

    }

	/**
	 * 获取获取优惠券垃圾箱接口
	 * @param callback
	 */
	public void getCouponDustbin(int currentPage, int pageSize,int sort,final YHQAjaxCallback<List<DiscountCouponVo>> callback) {
		Log.e("TEST+获取优惠券垃圾箱接口",resourceURL + "/getCouponDustbin?currentPage="+currentPage+"&pageSize="+pageSize+"&sort="+sort);
		// Same paging parameters and list parsing as getCoupons, but for the dustbin endpoint.
		getAQuery().ajax(resourceURL + "/getCouponDustbin?currentPage="+currentPage+"&pageSize="+pageSize+"&sort="+sort, String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					Log.e("TEST=========",result);
					Type type = new TypeToken<List<DiscountCouponVo>>() {}.getType();
					// Gson yields null for an empty body, so the callback may receive a null list
					// here too.
					List<DiscountCouponVo> coupons = gson.fromJson(result, type);
					callback.onSuccess(coupons, status);
				} else {
					callback.onFailure(status, status.getError());
					
					Log.e("TEST",status.getError());
				}
			}
		});
	}
	/**
	 * 搜索下架优惠券（做分页）
	 * @param searchContent
	 * @param callback
	 */
	public void searchCoupons(String searchContent,int currentPage,int pageSize,int sort,final YHQAjaxCallback<SearchCouponVo> callback) {
		Log.e("TEST",resourceURL + "/searchCoupons?searchContent="+searchContent+"&currentPage="+currentPage+"&pageSize="+pageSize+"&sort="+sort);
		// Only the free-text search term is encoded; the paging ints are appended as they are.
		getAQuery().ajax(resourceURL + "/searchCoupons?searchContent="+encodeParam(searchContent)+"&currentPage="+currentPage+"&pageSize="+pageSize+"&sort="+sort, String.class,new AjaxCallback<String>(){
			@Override
			public void callback(String url, String object,
					AjaxStatus status) {
				super.callback(url, object, status);
				setTimeout(Config.TimeOut);
				
				callback.onPre();
				int statusCode = status.getCode();
				Log.e("statusCode============>",statusCode+"");
				//判断网络访问状态码
				if (statusCode == -101) {
					callback.onTimeOut();
				} else if (statusCode == 200) {
					Log.e("TEST","成功");
					Log.e("TEST=========",object);
					Type type = new TypeToken<SearchCouponVo>() {}.getType();
					// Parses the object argument into one SearchCouponVo rather than a bare list,
					// so the page data comes wrapped in that object.
					SearchCouponVo searchResult = gson.fromJson(object, type);
					callback.onSuccess(searchResult, status);
				} else {
					callback.onFailure(status, status.getError());
					Log.e("TEST",status.getError());
				}
			}
		});
	}
}
