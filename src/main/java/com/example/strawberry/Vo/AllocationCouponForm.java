package com.example.strawberry.Vo;

/**
 * 分配优惠券
 */
public class AllocationCouponForm {

	private String couponId;//优惠券ID
	private String json;//分配列表
	
	public String getCouponCode() {
		return couponId;
	}
	public void setCouponCode(String couponCode) {
		this.couponId = couponCode;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	
}
