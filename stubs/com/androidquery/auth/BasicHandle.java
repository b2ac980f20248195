// Stand-in for AQuery's BasicHandle (missing from the AQuery 0.25.9 served by the registry):
// an AccountHandle that is always authenticated and adds the header
// "Authorization: Basic base64(user:password)" to each request.
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpRequest;

public class BasicHandle extends AccountHandle {

	private String user;
	private String password;

	public BasicHandle(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public boolean authenticated() {
		return true;
	}

	@Override
	protected void auth() {
	}

	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}

	@Override
	public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
		String token = Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		request.addHeader("Authorization", "Basic " + token);
	}
}
