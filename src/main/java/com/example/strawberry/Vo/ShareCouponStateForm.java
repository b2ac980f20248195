package com.example.strawberry.Vo;

/**
 * 分享状态表单
 */
public class ShareCouponStateForm {

	private String couponId;//优惠券ID
	private String shareUrl;//分享页面
	private String state;//状态：2取消分享

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	public void setState(String state) {
		this.state = state;
	}
}
