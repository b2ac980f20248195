package com.example.strawberry.Vo;

/**
 * 店铺信息
 */
public class StoreInfoVo {
	private String storeId;    //商铺id
	private String phoneNumber;  //手机号 
	private String name;   //名字
	private String address;  //收获地址
	private int id;  //id
	private String cell_phone;
	
	public String getAddress() {
		return address;
	}
}
