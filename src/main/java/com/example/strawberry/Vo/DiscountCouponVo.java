package com.example.strawberry.Vo;

/**
 * 优惠券列表项
 */
public class DiscountCouponVo {

	private String couponId;//优惠券ID
	private String couponName;//优惠券名
	private String couponPhotoUrl;//图片路径
	private String isOpen;//状态：0启用
	private String couponAllCount;//总张数
	private String couponDistributedCount;//已分配数
	private String couponSharedCount;//已分享数
	private String couponExchangedCount;//已兑换数
	private String couponStartTime;//开始时间(毫秒)
	private String couponEndTime;//结束时间(毫秒)

	public String getCouponId() {
		return couponId;
	}
	public String getCouponName() {
		return couponName;
	}
	public String getCouponPhotoUrl() {
		return couponPhotoUrl;
	}
	public String getIsOpen() {
		return isOpen;
	}
	public String getCouponAllCount() {
		return couponAllCount;
	}
	public String getCouponDistributedCount() {
		return couponDistributedCount;
	}
	public String getCouponSharedCount() {
		return couponSharedCount;
	}
	public String getCouponExchangedCount() {
		return couponExchangedCount;
	}
	public String getCouponStartTime() {
		return couponStartTime;
	}
	public String getCouponEndTime() {
		return couponEndTime;
	}
}
