/*
 * Keeps state for the whole process on the Application object: share flags, the last coupon share
 * state, user info, and the user name and password. Screens and adapters reach it by casting
 * getApplicationContext(). UpdataPassWordActivity and AccountManageAdapter read the name and
 * password to build UserApi. Values last only while the process lives and start as null or false.
 */
package com.example.strawberry;

import android.app.Application;

import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.Vo.ShareCouponStateForm;

/**
 * 全局变量存储
 */
public class YhqApplication extends Application {

	//是否需要分享优惠券，标示
	private boolean isShare;
	
	//存储现在的优惠券状态
	private ShareCouponStateForm stateForm;
	//存储用户信息列表
	private PersonalInformationVo userInfoVo;
	//存储用户名
	private String userName;
	//存储密码
	private String passWord;
	//标记 需要分享的优惠券来自哪个页面
	private boolean whereShare;
	
	//优惠券是否分享
	public boolean isShare() {
		return isShare;
	}
	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}
	//获得需要分享的优惠券来自哪个页面
	public boolean getWhereShare() {
		return whereShare;
	}
	public void setWhereShare(boolean whereShare) {
		this.whereShare = whereShare;
	}
	
	//优惠券分享后的信息返回
	public ShareCouponStateForm getStateForm() {
		return stateForm;
	}
	public void setStateForm(ShareCouponStateForm stateForm) {
		this.stateForm = stateForm;
	}
	
	//存储用户名
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	//存储用户密码
	public String getPassWord() {
		return passWord;
	}
	/**
	 * UpdataPassWordActivity stores the MD5 hash here after a change, not the typed text, so later
	 * UserApi clients get the hashed form.
	 */
	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
	
	public PersonalInformationVo getUserInfoVo() {
		return userInfoVo;
	}

	public void setUserInfoVo(PersonalInformationVo userInfoVo) {
		this.userInfoVo = userInfoVo;
	}
	
}
