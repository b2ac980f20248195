/*
 * Carries a coupon ID and the allocation list, already encoded as one JSON string, for a coupon
 * allocation request.
 */
package com.example.strawberry.Vo;

/**
 * 分配优惠券
 */
public class AllocationCouponForm {

	private String couponId;//优惠券ID
	private String json;//分配列表
	
	public String getCouponId() {
		return couponId;
	}
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	
}
