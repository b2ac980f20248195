package com.example.strawberry.Vo;

/**
 * 添加子账号表单
 */
public class AddAccountForm {

	private String username;//用户名
	private String cellPhone;//电话
	private String emaill;//邮箱

	public void setUsername(String username) {
		this.username = username;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public void setEmaill(String emaill) {
		this.emaill = emaill;
	}
}
