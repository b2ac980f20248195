package com.example.strawberry.Vo;

/**
 * 登录用户信息
 */
public class PersonalInformationVo {

	private String userId;//用户ID
	private String username;//用户名
	private String storeId;//店铺ID
	private String storeName;//店铺名称
	private String storePhoneNumber;//店铺电话
	private String userCellPhone;//手机号码
	private String roleParentId;//角色：0老板，其他为老板的用户ID
	private String userStatus;//启动状态：1禁用，0启用
	private String email;//邮箱
	private String myCardImg;//名片图片路径

	public String getUserId() {
		return userId;
	}
	public String getUsername() {
		return username;
	}
	public String getStoreId() {
		return storeId;
	}
	public String getStoreName() {
		return storeName;
	}
	public String getStorePhoneNumber() {
		return storePhoneNumber;
	}
	public String getUserCellPhone() {
		return userCellPhone;
	}
	public String getRoleParentId() {
		return roleParentId;
	}
	public String getUserStatus() {
		return userStatus;
	}
	public String getEmail() {
		return email;
	}
	public String getMyCardImg() {
		return myCardImg;
	}
}
