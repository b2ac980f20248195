package com.example.strawberry.Vo;

/**
 * 子账号分配数量
 */
public class AllocationDiscountCouponVo {

	private String size;//分配张数
	private String userId;//用户ID

	public void setSize(String size) {
		this.size = size;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
