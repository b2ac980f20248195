/*
 * Shares a web page link through the WeChat SDK. The constructor creates the API handle for APP_ID
 * and registers the app. sendWebPage_Wx builds a webpage message with a title, a description and
 * an optional JPEG thumbnail, then sends it to a chat or to the timeline.
 */
package com.example.strawberry.wx;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享网页
 */
public class WxShare {

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private IWXAPI api;

	public WxShare(Activity activity) {
		api = WXAPIFactory.createWXAPI(activity, APP_ID, false);
		// Registration happens once per instance, before any sendWebPage_Wx call.
		api.registerApp(APP_ID);
	}

	/**
	 * 分享网页
	 * @param scene 0 好友，1 朋友圈
	 * @param thumb 缩略图，可为null
	 */
	public void sendWebPage_Wx(int scene, String title, String description, String url, Bitmap thumb) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		if (thumb != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The bitmap is compressed at quality 85 and used as it is, without resizing.
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			msg.thumbData = out.toByteArray();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// Only 1 selects the timeline; any other value, such as 0 or 2, goes to a chat.
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
