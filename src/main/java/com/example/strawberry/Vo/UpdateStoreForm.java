package com.example.strawberry.Vo;

/**
 * 更新店铺信息表单
 */
public class UpdateStoreForm {

	private String id;//店铺ID
	private String address;//地址
	private String phoneNumber;//电话

	public void setId(String id) {
		this.id = id;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
