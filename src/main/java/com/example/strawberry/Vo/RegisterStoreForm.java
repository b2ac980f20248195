package com.example.strawberry.Vo;

/**
 * 注册门店及老板账号表单
 */
public class RegisterStoreForm {

	private String storeName;//店铺名称
	private String username;//老板用户名
	private String cellPhone;//电话
	private String password;//密码

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
