/*
 * Sorts DiscountCouponVo items by getCouponStartTime in descending order, compared as long values,
 * so the latest start comes first.
 */
package com.example.strawberry.tools;

import com.example.strawberry.Vo.DiscountCouponVo;

import java.util.Comparator;

public class ComparatorTime implements Comparator {
	public int compare(Object o1, Object o2) {
		DiscountCouponVo coupon0 = (DiscountCouponVo) o1;
		DiscountCouponVo coupon1 = (DiscountCouponVo) o2;
		// 开始时间新的排在前面（“最新”）
		return Long.valueOf(coupon1.getCouponStartTime()).compareTo(Long.valueOf(coupon0.getCouponStartTime()));
	}
}
