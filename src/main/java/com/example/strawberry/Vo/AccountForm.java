package com.example.strawberry.Vo;

/**
 * 修改账号表单
 */
public class AccountForm {

	private String userId;//用户ID
	private String username;//用户名
	private String cellPhone;//电话
	private String email;//邮箱
	private String status;//启动状态：1禁用，0启用

	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
