// Stand-in for the old WeChat SDK (not served by any registry). The WeChat app is a host
// program, so this api does not talk to it: sendReq keeps the request in the public static
// field WXAPIFactory.lastReq, where a test (standing for WeChat) reads it. handleIntent hands
// the handler WeChat's answer carried in the intent: an int extra named "errCode" becomes a
// BaseResp with that errCode passed to handler.onResp (returns true); an intent without it is
// not a WeChat answer (returns false).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	/** 最后发送的请求 */
	public static BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("errCode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("errCode", 0);
				handler.onResp(resp);
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return true;
			}
		};
	}
}
