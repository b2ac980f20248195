package com.example.strawberry.tools;

/**
 * 手机号码格式检查
 */
public class CheckNumber {

	public static boolean checkPhone(String phone) {
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}
}
