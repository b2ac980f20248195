package com.example.strawberry.Vo;

/**
 * 通用错误
 */
public class DefaultError {

	private String errorMessage;//错误信息

	public String getErrorMessage() {
		return errorMessage;
	}
}
