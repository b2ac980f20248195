/*
 * Holds the web service base address, path and resource name strings, and a timeout value.
 */
package com.example.strawberry.webservice;

/**
 * 配置文件. URL常量
 */
public class Config {
	/**
	 * Read once when the class loads; a set strawberry.server system property replaces the default
	 * address.
	 */
	public static final String BASE_WS_URL = 		System.getProperty("strawberry.server", "http://203.0.113.10:9005");
	public static final String ASSETS = 			"/file/getFile?path=";

	public static final String COUPON = 		"coupon";
	public static final String STORE = 			"store";
	public static final String SYS = 			"sys";
	public static final String UER_RESOURCE = 			"user";
	
	public static final int TimeOut=		50000;
}
