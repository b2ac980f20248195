package com.example.strawberry.Vo;

/**
 * 修改个人资料表单
 */
public class UpdatePersonalCenterInfoVo {

	private String email;//邮箱

	public void setEmail(String email) {
		this.email = email;
	}
}
