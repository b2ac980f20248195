/*
 * Holds one sub-account row: its ID, name, phone, email, enabled flag, role and coupon counts, all
 * kept as strings. AccountManageAdapter reads the name, phone, email and status to fill a row, and
 * sends userId back when the switch changes. AllocationCouponAdapter shows the name and myAll and
 * greys out rows whose status is "1".
 */
package com.example.strawberry.Vo;

/**
 * 子账号分配优惠券返回数据集
 */
public class ChildAccountListVo {

	private String userId;//用户ID
	private String username;//用户名
	private String userCellPhone;//电话号码
	private String emaill;//邮箱
	/**
	 * Both adapters call equals on this value, so a null here throws NullPointerException while a
	 * row is drawn. Only "0" counts as enabled in AccountManageAdapter.
	 */
	private String userStatus;//启动状态：1禁用，0启用
	private String roleParentId;//角色ID
	/**
	 * AllocationCouponAdapter shows this as a row's starting total and later parses it with
	 * Integer.parseInt, so it must be integer text before an add or subtract is confirmed.
	 */
	private String myAll;//总数
	private String myCountShared;//已分享数
	private String myCountExchanged;//已兑换数
	private String couponId;//优惠券Id
	
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserCellPhone() {
		return userCellPhone;
	}
	public void setUserCellPhone(String userCellPhone) {
		this.userCellPhone = userCellPhone;
	}
	public String getEmaill() {
		return emaill;
	}
	public void setEmaill(String emaill) {
		this.emaill = emaill;
	}
	public String getUserStatus() {
		return userStatus;
	}
	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}
	public String getRoleParentId() {
		return roleParentId;
	}
	public void setRoleParentId(String roleParentId) {
		this.roleParentId = roleParentId;
	}
	public String getMyAll() {
		return myAll;
	}
	public void setMyAll(String myAll) {
		this.myAll = myAll;
	}
	public String getMyCountExchanged() {
		return myCountExchanged;
	}
	public void setMyCountExchanged(String myCountExchanged) {
		this.myCountExchanged = myCountExchanged;
	}
	public String getCouponId() {
		return couponId;
	}
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
	public String getMyCountShared() {
		return myCountShared;
	}
	public void setMyCountShared(String myCountShared) {
		this.myCountShared = myCountShared;
	}
	
}
