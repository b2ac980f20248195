/*
 * Callback contract with success, failure, timeout and onPre hooks, typed by the result type T.
 */
package com.example.strawberry.webservice;

import com.androidquery.callback.AjaxStatus;

public interface YHQAjaxCallback<T>{
	public void onSuccess(T json, AjaxStatus status);
	public void onFailure(AjaxStatus status, String message);
	public void onTimeOut();
	public void onPre();
}
