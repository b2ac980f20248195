package com.example.strawberry.tools;

import com.example.strawberry.Vo.DiscountCouponVo;

import java.util.Comparator;

public class ComparatorNumber implements Comparator {
	public int compare(Object arg0, Object arg1) {
		DiscountCouponVo user0 = (DiscountCouponVo) arg0;
		DiscountCouponVo user1 = (DiscountCouponVo) arg1;
		int flag = user0.getCouponAllCount().compareTo(user1.getCouponAllCount());
		if (flag == 0) {
			return 1;
		} else {
			return 0;
		}
	}
}
