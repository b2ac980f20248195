package com.example.strawberry.Vo;

/**
 * 编辑优惠券信息
 */
public class EditCouponVo {

	private String couponId;//优惠券ID
	private String title;//标题
	private String favorablePrice;//优惠信息
	private String favorableDescription;//优惠详情
	private String useDescription;//使用说明
	private String count;//张数
	private String startTime;//开始时间
	private String endTime;//结束时间
	private String showPicture;//图片路径

	public String getCouponId() {
		return couponId;
	}
	public String getTitle() {
		return title;
	}
	public String getFavorablePrice() {
		return favorablePrice;
	}
	public String getFavorableDescription() {
		return favorableDescription;
	}
	public String getUseDescription() {
		return useDescription;
	}
	public String getCount() {
		return count;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getShowPicture() {
		return showPicture;
	}
}
