package com.example.strawberry.Vo;

import java.util.List;

/**
 * 优惠券搜索结果
 */
public class SearchCouponVo {

	private List<DiscountCouponVo> list;//搜索到的优惠券

	public List<DiscountCouponVo> getList() {
		return list;
	}
}
