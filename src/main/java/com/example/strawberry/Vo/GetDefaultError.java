/*
 * Turns an error body into a DefaultError with Gson. It returns null when the text cannot be
 * parsed, because the exception is swallowed, and callers such as AccountManageAdapter then fall
 * back to a generic message.
 */
package com.example.strawberry.Vo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 获取通用错误
 */
public class GetDefaultError {

	static Gson gson;
	
	public static DefaultError getDefaultError(String errorStr) {
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		DefaultError defaultError = null;
		try {
			Type type = new TypeToken<DefaultError>() {		}.getType();
			defaultError = gson.fromJson(errorStr, type);
		} catch (Exception e) {
		}
		return defaultError;
	}
	
}
