package com.example.strawberry.tools;

import com.example.strawberry.Vo.DiscountCouponVo;

import java.util.Comparator;

public class ComparatorTime implements Comparator {
	public int compare(Object arg0, Object arg1) {
		DiscountCouponVo user0 = (DiscountCouponVo) arg0;
		DiscountCouponVo user1 = (DiscountCouponVo) arg1;
		int flag = user0.getCouponStartTime().compareTo(user1.getCouponStartTime());
		if (flag == 0) {
			return 1;
		} else {
			return 0;
		}
	}
}
