package com.example.strawberry.Vo;

/**
 * 修改密码表单
 */
public class UpdataPassWordForm {

	private String oldPassword;//旧密码
	private String newPassword;//新密码

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
