/*
 * Wraps the user web-service calls. Each method builds a request to a path under resourceURL or
 * Config.BASE_WS_URL, sends it asynchronously and reports the outcome to the caller. Form-style
 * calls serialize a value object with the shared gson, reparse it as a string map and send it
 * through AQuery. Their callback always calls onPre, then exactly one of onSuccess, onTimeOut or
 * onFailure, chosen by whether the status is 200, -101 or anything else. The three upload methods
 * instead build a CustomMultipartEntity, store its length in totalSize and post it with a one-off
 * DefaultHttpClient on a new thread, reporting progress and the result as Messages to the given
 * Handler.
 */
package com.example.strawberry.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.AccountForm;
import com.example.strawberry.Vo.AddAccountForm;
import com.example.strawberry.Vo.ChildAccountVo;
import com.example.strawberry.Vo.ChildrenCouponVo;
import com.example.strawberry.Vo.ChildrenNumberVo;
import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.Vo.RegisterStoreForm;
import com.example.strawberry.Vo.UpdataPassWordForm;
import com.example.strawberry.Vo.UpdatePersonalCenterInfoVo;
import com.example.strawberry.Vo.UserInfoVo;
import com.example.strawberry.Vo.UserVo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.client.multipart.content.ByteArrayBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;

import java.io.IOException;
import java.lang.reflect.Type;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 用户API
 */
public class UserApi extends StrawBerryWebservice {
	// 上传内容总大小，用于计算进度
	private long totalSize;
	// 初始化Gson，以当做键(Key)的对象是COMPLEX类型时，此序列化能生效
	Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

	/**
	 * Passes the service base URL, the user resource path and the credentials to the superclass,
	 * which supplies the resourceURL, getAQuery and getAuthToken used by every method here.
	 */
	public UserApi(Context context, String username, String pass) {
		// 继承父类构造
		super(context, Config.BASE_WS_URL, Config.UER_RESOURCE, username, pass);

	}

	// 登入
	public void login(UserVo userVo,final YHQAjaxCallback<PersonalInformationVo> callback) {
		Log.e("登入地址", resourceURL+"/login");
		// Serializing to JSON and parsing that back as Map<String, String> turns each top-level
		// field of userVo into one name/value string entry, the shape AQuery takes as request
		// parameters.
		String json = gson.toJson(userVo);
		// 把JSON转成MAP
		Map<String, UserInfoVo> params = gson.fromJson(json,
				new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType());
		// With a params map, AQuery sends the flattened fields as a form post to /login and later
		// invokes the anonymous callback below with the body as a String.
		getAQuery().ajax(resourceURL + "/login", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						System.out.println("---------code:"+status.getCode());
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						// Only 200 counts as success; -101 goes to onTimeOut, and every other
						// code, including other 2xx codes, goes to onFailure.
						int statusCode = status.getCode();
						Log.e("statusCode============>",statusCode+"");
						if (statusCode == 200) {
							Log.e("TEST", "成功");
							Type type = new TypeToken<PersonalInformationVo>() {
							}.getType();
							Log.e("Text", object);
							// The body is decoded with the shared gson into one
							// PersonalInformationVo, and that object is what the caller's
							// onSuccess receives.
							PersonalInformationVo user = gson.fromJson(
									object, type);
							callback.onSuccess(user, status);
						}
						// 请求超时错误
						else if (statusCode == -101) {   
							callback.onTimeOut();
						} else {
							System.out.println("---------code:"+status.getError());
							// onFailure receives AQuery's error text for the status, not the
							// response body.
							callback.onFailure(status, status.getError());
						}
					}
				});
	}

	// 查看个人信息
	public void getMyInfo(final YHQAjaxCallback<PersonalInformationVo> callback) {
		// Without a params map AQuery issues a plain GET, so this call sends only the URL.
		getAQuery().ajax(resourceURL + "/getMyInfo", String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode============>", statusCode + "");
						if (statusCode == 200) {
							Log.e("TEST", "成功");
							Log.e("TEST", object);
							Type type = new TypeToken<PersonalInformationVo>() {
							}.getType();
							PersonalInformationVo user = gson.fromJson(object,
									type);
							callback.onSuccess(user, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							// Unlike the other methods, the failure branch here passes the raw
							// response body, not status.getError().
							callback.onFailure(status, object);
						}
					}
				});
	}

	// 更改密码
	public void updataPassWord(UpdataPassWordForm updataPassWord,
			final YHQAjaxCallback<Void> callback) {
		// Same flattening as in login: each field of the form becomes one string parameter of the
		// post.
		String json = gson.toJson(updataPassWord);
		Map<String, Object> params = gson.fromJson(json,
				new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType());
		Log.e("TEST", resourceURL + "/updatePassword");
		getAQuery().ajax(resourceURL + "/updatePassword",
				params, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode---------------->", statusCode + "");
						if (statusCode == 200) {
							// The response body is ignored; success is signalled by the 200 status
							// alone, so the Void result is always null.
							callback.onSuccess(null, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							callback.onFailure(status, status.getError());
						}
					}
				});
	}

	
	// 查看子账号信息
	public void getChildAccounts(
			final YHQAjaxCallback<List<ChildrenNumberVo>> callback) {
		getAQuery().ajax(resourceURL + "/getChildAccounts",
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.d("statusCode---------------->", statusCode + "");
						if (statusCode == 200) {
							Log.e("TEST", object);
							// A TypeToken is needed because List.class alone would lose the
							// element type and Gson could not build ChildrenNumberVo objects from
							// the JSON array.
							Type type = new TypeToken<List<ChildrenNumberVo>>() {
							}.getType();
							List<ChildrenNumberVo> accountInfos = gson.fromJson(
									object, type);
							callback.onSuccess(accountInfos, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							callback.onFailure(status, status.getError());
						}
					}
				});
	}

	// 修改账号信息

	public void updateAccount(AccountForm accountform,
			final YHQAjaxCallback<Void> callback) {
		String json = gson.toJson(accountform);
		// The form is flattened into string parameters exactly as in updataPassWord.
		Map<String, Object> params = gson.fromJson(json,
				new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType());

		Log.e("TEST", "JOSN-------"+ json);
		Log.e("TEST", resourceURL + "/updateAccount");
		getAQuery().ajax(resourceURL + "/updateAccount", params,
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode---------------->", statusCode + "");
						if (statusCode == 200) {
							// Only the status matters here; whatever the server returns in the
							// body is not read.
							callback.onSuccess(null, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							callback.onFailure(status, status.getError());
						}
					}
				});
	}

	// 重置密码
	public void restPassword(String userId, final YHQAjaxCallback<Void> callback) {

		Log.e("TEST", resourceURL + "/restPassword"+ "?userId="+userId);
		// userId is carried in the query string and no params map is given, so AQuery sends this
		// as a GET with no body.
		getAQuery().ajax(resourceURL + "/restPassword"+ "?userId="+userId, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode---------------->", statusCode + "");
						if (statusCode == 200) {
							callback.onSuccess(null, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							callback.onFailure(status, status.getError());
						}
					}
				});
	}
	// 添加子账号
	public void addChildAccount(AddAccountForm addAccountForm,
			final YHQAjaxCallback<Void> callback) {
		String json = gson.toJson(addAccountForm);
		Log.e("TEST---", json);
		// The add-account form is flattened into string parameters the same way as the other
		// posts.
		Map<String, Object> params = gson.fromJson(json,
				new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType());

		Log.e("TEST", resourceURL + "/addChildAccount");
		getAQuery().ajax(resourceURL + "/addChildAccount", params,
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode---------------->", statusCode + "");
						if (statusCode == 200) {
							callback.onSuccess(null, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							callback.onFailure(status, status.getError());
						}
					}
				});
	}
	//根据传过来的优惠券ID查询子账号信息,参数是优惠券ID
	public void getChildAccountsCoupon(String couponId,
			final YHQAjaxCallback<List<ChildrenCouponVo>> callback) {
		Log.e("TEST", resourceURL + "/getChildAccountsUserRoleCoupon?couponId="
				+ couponId);
		// couponId is appended to the query string of a GET; the response is expected to be a JSON
		// array.
		getAQuery().ajax(resourceURL
				+ "/getChildAccountsUserRoleCoupon?couponId=" + couponId,
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode---------------->", statusCode + "");
						if (statusCode == 200) {
							Log.e("TEST", "结果" + object);
							// Each array element becomes a ChildrenCouponVo in the list handed to
							// onSuccess.
							Type type = new TypeToken<List<ChildrenCouponVo>>() {
							}.getType();
							List<ChildrenCouponVo> accountInfos = gson
									.fromJson(object, type);
							callback.onSuccess(accountInfos, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							Log.e("TEST", "错误结果" + status.getError());
							callback.onFailure(status, status.getError());
						}
					}
				});
	}

	//根据传过来的优惠券ID查询子账号信息,参数是优惠券ID
	public void getChildAccountsCoupon2(String couponId,
			final YHQAjaxCallback<ChildAccountVo> callback) {
		Log.e("TEST", resourceURL + "/getChildAccountsUserRoleCoupon2?couponId="
				+ couponId);
		// Same query as getChildAccountsCoupon but against the second endpoint, whose body is
		// decoded as a single object instead of a list.
		getAQuery().ajax(resourceURL
				+ "/getChildAccountsUserRoleCoupon2?couponId=" + couponId,
				String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode---------------->", statusCode + "");
						if (statusCode == 200) {
							Log.e("TEST", "结果" + object);
							// The whole body maps to one ChildAccountVo, so a JSON array here
							// would not decode into this type.
							Type type = new TypeToken<ChildAccountVo>() {
							}.getType();
							ChildAccountVo accountInfos = gson
									.fromJson(object, type);
							callback.onSuccess(accountInfos, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							Log.e("TEST", "错误结果" + status.getError());
							callback.onFailure(status, status.getError());
						}
					}
				});
	}

	// 注册门店及老板账号
	public void addStoreAndBossAccount(RegisterStoreForm form,
			final YHQAjaxCallback<Void> callback) {
		// 注册地址
		Log.e("注册", resourceURL + "/addStoreAndBossAccount");
		// The registration form is flattened into string parameters before posting, as in login.
		String json = gson.toJson(form);
		// 把JSON转成MAP
		Map<String, RegisterStoreForm> params = gson.fromJson(json,
				new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType());
		getAQuery().ajax(resourceURL + "/addStoreAndBossAccount",
				params, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						super.callback(url, object, status);
						this.setTimeout(Config.TimeOut);
						callback.onPre();
						int statusCode = status.getCode();
						Log.e("statusCode============>", statusCode + "");
						if (statusCode == 200) {
							Log.e("TEST", "成功");
							Log.e("Text", object);
							// The body is only logged; success depends on the 200 status and the
							// caller gets null.
							callback.onSuccess(null, status);
						} else if (statusCode == -101) {
							callback.onTimeOut();
						} else {
							System.out.println("---------code:"
									+ status.getError());
							callback.onFailure(status, status.getError());
						}
					}
				});
	}

// 发布优惠券    带检测进度的
		public void makeCoupon(final Context context, Map<String, Object> valuesMap, List<byte[]> imgFileList,final Handler handler)
				throws IllegalAccessException, NoSuchMethodException,
				ClientProtocolException, IOException {
			// The listener receives the running count of bytes written and turns it into a
			// percentage of totalSize, which must already be set by the time the upload starts.
			CustomMultipartEntity entity = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {

							// Example: num 512 and totalSize 2048 give 512/2048 = 0.25, times 100
							// = 25; the float division keeps the fraction that integer division
							// would lose.
							int progress = (int) ((float) num / totalSize * 100);
							Log.d("Progress", "totalSize=" + totalSize + ",num="
									+ num + ",progress=" + progress);
							// Progress messages use what 8888 with the Integer percentage in obj,
							// one message per listener call, so a Handler may receive many of them
							// per upload.
							Message message = new Message();
							message.what = 8888;
							message.obj = progress;
							handler.sendMessage(message);
						}
					});
     //文件不为空，添加图文件部分
			if (imgFileList != null && imgFileList.size() > 0) {
				for (int i = 0; i < imgFileList.size(); i++) {
					// Every image goes under the same part name showPicture, with file names
					// picture1.jpg, picture2.jpg and so on by position in the list.
					ByteArrayBody bab = new ByteArrayBody(imgFileList.get(i),
							"picture" + (i + 1) + ".jpg");
					// 调用Httpclient上传集合中的图片文件
					entity.addPart("showPicture", bab);
				}
			}

			// 把Map参数添加进请求
			Iterator iterator = valuesMap.entrySet().iterator();
			while (iterator.hasNext()) {
				// Every map value is sent as text via String.valueOf, so a null value is sent as
				// the string "null" and numbers as their decimal form.
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator
						.next();
				entity.addPart(entry.getKey(), new StringBody(String
						.valueOf(entry.getValue()), Charset.forName(HTTP.UTF_8)));
			}

			// totalSize is shared by all three upload methods on this instance, so it holds the
			// length of the entity built most recently.
			totalSize = entity.getContentLength();
			final DefaultHttpClient httpClient = new DefaultHttpClient();
			// Connecting may take up to 20000 ms and each socket read up to 60000 ms before
			// execute throws and the catch branch reports it.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			httpClient.getParams().setParameter(
					CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
			// 确定请求的内容
			final HttpPost methodpost = new HttpPost(Config.BASE_WS_URL + "/coupon/createCoupon"
					+ "?QVVUSE9SSVpBVElPTg=" + getAuthToken());
			// The auth token goes in the query string, not in a header, so it is not part of what
			// is logged here.
			Log.e("TEST",Config.BASE_WS_URL + "/coupon/createCoupon");
			methodpost.setEntity(entity);
			// The request runs on a new thread, so this method returns as soon as the thread
			// starts; all results arrive later through the Handler.
			new Thread() {
				@Override
				public void run() {
					// Called once on this fresh thread; each upload creates its own thread, so it
					// is never prepared twice.
					Looper.prepare();
					HttpResponse resp;
					try {
						resp = httpClient.execute(methodpost);
						int statusCode = resp.getStatusLine().getStatusCode(); // 获取返回的Code

						// The whole body is read into a String before the status is classified, so
						// both success and error messages can carry it.
						String data = EntityUtils.toString(resp.getEntity());

						Message message = new Message();
						Log.e("TEST", "返回的Code"+statusCode);
						// Status 200 sends what 200 with the body; below 200 sends what -101 with
						// no obj; anything else, such as 404 or 302, sends what 500 with the body.
						if (statusCode == 200) {
							message.what = 200;
							message.obj = data;
							handler.sendMessage(message);
							Log.d("", data);
						} else if (statusCode < 200) {
							message.what = -101;
							handler.sendMessage(message);
						} else {
							Log.e("上传错误Code信息", "StatusCode=" + statusCode);
							message.what = 500;
							message.obj = data;
							handler.sendMessage(message);
							Log.e("上传错误信息", "data=" + data);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message message = new Message();
						// Any exception, whether connecting, timing out or reading the body, is
						// reported as what 8889 with no obj.
						message.what = 8889;
						handler.sendMessage(message);
					} finally {
						// The client is created for this one request, so its connection manager is
						// shut down whether execute succeeded or threw.
						httpClient.getConnectionManager().shutdown();
					}
				}
			}.start();

		}
		
	// 发布优惠券（去掉图片）    带检测进度的
	public void makeCouponWithoutPicture(final Context context, Map<String, Object> valuesMap,final Handler handler)
			throws IllegalAccessException, NoSuchMethodException,
			ClientProtocolException, IOException {
		// Builds the same progress-reporting multipart entity as makeCoupon but adds only the text
		// parts from valuesMap, posting to the same createCoupon path.
		CustomMultipartEntity entity = new CustomMultipartEntity(
				new CustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {

						int progress = (int) ((float) num / totalSize * 100);
						Log.d("Progress", "totalSize=" + totalSize + ",num="
								+ num + ",progress=" + progress);
						Message message = new Message();
						message.what = 8888;
						message.obj = progress;
						handler.sendMessage(message);
					}
				});

		// 把Map参数添加进请求
		Iterator iterator = valuesMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator
					.next();
			entity.addPart(entry.getKey(), new StringBody(String
					.valueOf(entry.getValue()), Charset.forName(HTTP.UTF_8)));
		}

		// With only text parts the length is known up front, so the progress percentage still has
		// a fixed denominator.
		totalSize = entity.getContentLength();
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		httpClient.getParams().setParameter(
				CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
		// 确定请求的内容
		final HttpPost methodpost = new HttpPost(Config.BASE_WS_URL + "/coupon/createCoupon"
				+ "?QVVUSE9SSVpBVElPTg=" + getAuthToken());
		methodpost.setEntity(entity);
		Log.e("TEST",Config.BASE_WS_URL + "/coupon/createCoupon");
		// The worker thread reports to the Handler with the same what codes as makeCoupon: 200,
		// -101, 500 and 8889.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				HttpResponse resp;
				try {
					resp = httpClient.execute(methodpost);
					int statusCode = resp.getStatusLine().getStatusCode(); // 获取返回的Code

					String data = EntityUtils.toString(resp.getEntity());

					Message message = new Message();
					Log.e("TEST", "返回的Code"+statusCode);
					if (statusCode == 200) {
						message.what = 200;
						message.obj = data;
						handler.sendMessage(message);
						Log.d("", data);
					} else if (statusCode < 200) {
						message.what = -101;
						handler.sendMessage(message);
					} else {
						Log.e("上传错误Code信息", "StatusCode=" + statusCode);
						message.what = 500;
						message.obj = data;
						handler.sendMessage(message);
						Log.e("上传错误信息", "data=" + data);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 8889;
					handler.sendMessage(message);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();

	}

		// 修改个人资料  无进度的
		public void updatePersonalCenterInfo(UpdatePersonalCenterInfoVo updatePersonal,
				final YHQAjaxCallback<Void> callback) {
			Log.e("修改个人信息", resourceURL + "/updatePersonalCenterInfo");
			String json = gson.toJson(updatePersonal);
			// 把JSON转成MAP
			Map<String, UpdatePersonalCenterInfoVo> params = gson.fromJson(json,
					new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType());
			// Unlike the other form posts, this one goes through getAQueryWithoutAuth and carries
			// getAuthToken() in the query string instead.
			getAQueryWithoutAuth().ajax(resourceURL + "/updatePersonalCenterInfo"+ "?QVVUSE9SSVpBVElPTg="+ getAuthToken(),
					params, String.class, new AjaxCallback<String>() {
						@Override
						public void callback(String url, String object,
								AjaxStatus status) {
							super.callback(url, object, status);
							this.setTimeout(Config.TimeOut);
							callback.onPre();
							int statusCode = status.getCode();
							Log.e("statusCode============>", statusCode + "");
							if (statusCode == 200) {
								Log.e("TEST", "成功");
								Log.e("Text", object);
								callback.onSuccess(null, status);
							} else if (statusCode == -101) {
								callback.onTimeOut();
							} else {
								System.out.println("---------code:"
										+ status.getError());
								callback.onFailure(status, status.getError());
							}
						}
					});
		}

	
	//更新我的名片图片     带检测进度的
	public void updateMyCardImage(final Context context , List<byte[]> imgFileList,final Handler handler)
			throws IllegalAccessException, NoSuchMethodException,
			ClientProtocolException, IOException {
		// Same upload flow as makeCoupon but with image parts only and the /user/updateMyCardImage
		// path.
		CustomMultipartEntity entity = new CustomMultipartEntity(
				new CustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {

						int progress = (int) ((float) num / totalSize * 100);
						Log.d("Progress", "totalSize=" + totalSize + ",num="
								+ num + ",progress=" + progress);
						Message message = new Message();
						message.what = 8888;
						message.obj = progress;
						handler.sendMessage(message);
					}
				});
 //文件不为空，添加图文件部分
		if (imgFileList != null && imgFileList.size() > 0) {
			for (int i = 0; i < imgFileList.size(); i++) {
				// Each image is sent under the part name myCardImg, with file names
				// myCardImg1.jpg, myCardImg2.jpg and so on; an empty or null list sends no parts.
				ByteArrayBody bab = new ByteArrayBody(imgFileList.get(i),
						"myCardImg" + (i + 1) + ".jpg");
				// 调用Httpclient上传集合中的图片文件
				entity.addPart("myCardImg", bab);
			}
		}
		// With an empty list the entity has no parts, and totalSize is whatever length that empty
		// entity reports.
		totalSize = entity.getContentLength();
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
		// 确定请求的内容
		final HttpPost methodpost = new HttpPost(Config.BASE_WS_URL + "/user/updateMyCardImage"
				+ "?QVVUSE9SSVpBVElPTg=" + getAuthToken());
		 Log.e("TEST",Config.BASE_WS_URL + "/user/updateMyCardImage");
		methodpost.setEntity(entity);
		// Results reach the Handler as in makeCoupon: what 200 or 500 with the body, -101 for
		// statuses below 200, 8889 on exceptions.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				HttpResponse resp;
				try {
					resp = httpClient.execute(methodpost);
					int statusCode = resp.getStatusLine().getStatusCode(); // 获取返回的Code
					String data = EntityUtils.toString(resp.getEntity());
					Message message = new Message();
					Log.e("TEST", "返回的Code"+statusCode);
					if (statusCode == 200) {
						message.what = 200;
						message.obj = data;
						handler.sendMessage(message);
						Log.d("", data);
					} else if (statusCode < 200) {
						message.what = -101;
						handler.sendMessage(message);
					} else {
						Log.e("上传错误Code信息", "StatusCode=" + statusCode);
						message.what = 500;
						message.obj = data;
						handler.sendMessage(message);
						Log.e("上传错误信息", "data=" + data);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 8889;
					handler.sendMessage(message);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();

	}


}
