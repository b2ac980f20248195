package com.example.strawberry.tools;

import com.example.strawberry.Vo.DiscountCouponVo;

import java.util.Comparator;

public class ComparatorNumber implements Comparator {
	public int compare(Object arg0, Object arg1) {
		DiscountCouponVo user0 = (DiscountCouponVo) arg0;
		DiscountCouponVo user1 = (DiscountCouponVo) arg1;
		// 总张数多的排在前面（“数量”）
		return Long.valueOf(user1.getCouponAllCount()).compareTo(Long.valueOf(user0.getCouponAllCount()));
	}
}
