package com.example.strawberry.Vo;

/**
 * 登录表单
 */
public class UserVo {

	private String userName;//用户名
	private String passWord;//密码

	public UserVo(String userName, String passWord) {
		this.userName = userName;
		this.passWord = passWord;
	}
	public String getUserName() {
		return userName;
	}
	public String getPassWord() {
		return passWord;
	}
}
