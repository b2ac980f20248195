package com.example.strawberry.Vo;

import java.io.Serializable;

/**
 * 子账号信息
 */
public class ChildrenNumberVo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String userId;//用户ID
	private String username;//用户名
	private String userCellPhone;//电话号码
	private String emaill;//邮箱
	private String userStatus;//启动状态：1禁用，0启用

	public String getUserId() {
		return userId;
	}
	public String getUsername() {
		return username;
	}
	public String getUserCellPhone() {
		return userCellPhone;
	}
	public String getEmaill() {
		return emaill;
	}
	public String getUserStatus() {
		return userStatus;
	}
}
