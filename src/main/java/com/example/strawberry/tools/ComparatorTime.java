package com.example.strawberry.tools;

import com.example.strawberry.Vo.DiscountCouponVo;

import java.util.Comparator;

public class ComparatorTime implements Comparator {
	public int compare(Object arg0, Object arg1) {
		DiscountCouponVo user0 = (DiscountCouponVo) arg0;
		DiscountCouponVo user1 = (DiscountCouponVo) arg1;
		// 开始时间新的排在前面（“最新”）
		return Long.valueOf(user1.getCouponStartTime()).compareTo(Long.valueOf(user0.getCouponStartTime()));
	}
}
