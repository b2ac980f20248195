package com.example.strawberry.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public class ToastShow {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
