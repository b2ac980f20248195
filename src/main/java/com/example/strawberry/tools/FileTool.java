package com.example.strawberry.tools;

import android.os.Environment;

import java.io.File;

/**
 * 更新文件
 */
public class FileTool {

	/** 下载的安装包 */
	public static File UPDATEAPK;

	/**
	 * 在存储卡上创建文件夹，安装包放在其中
	 */
	public static void createFile(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		UPDATEAPK = new File(dir, name + ".apk");
	}
}
