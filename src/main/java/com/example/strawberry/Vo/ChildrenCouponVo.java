package com.example.strawberry.Vo;

/**
 * 子账号优惠券信息
 */
public class ChildrenCouponVo extends ChildAccountListVo {
}
