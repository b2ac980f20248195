/*
 * Sorts DiscountCouponVo items by getCouponAllCount in descending order; the casts throw for any
 * other element type.
 */
package com.example.strawberry.tools;

import com.example.strawberry.Vo.DiscountCouponVo;

import java.util.Comparator;

public class ComparatorNumber implements Comparator {
	public int compare(Object o1, Object o2) {
		DiscountCouponVo coupon0 = (DiscountCouponVo) o1;
		DiscountCouponVo coupon1 = (DiscountCouponVo) o2;
		// 总张数多的排在前面（“数量”）
		return Long.valueOf(coupon1.getCouponAllCount()).compareTo(Long.valueOf(coupon0.getCouponAllCount()));
	}
}
