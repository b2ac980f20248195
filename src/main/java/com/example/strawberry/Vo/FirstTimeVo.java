package com.example.strawberry.Vo;

/**
 * 首次用户信息
 */
public class FirstTimeVo {
	private String storeId;    //商铺id
	private String phoneNumber;  //手机号 
	private String name;   //名字
	private String address;  //收获地址
	private int id;  //id
	private String cell_phone;
	
}
