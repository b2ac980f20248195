package com.example.strawberry.Vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 优惠券草稿
 */
public class MakeCuoponVo implements Parcelable {

	private Long id;//本地数据库ID
	private String photoPath;//图片路径
	private String couponName;//优惠券名
	private String couponNumber;//张数
	private String couponPrice;//优惠信息
	private String couponDescribe;//优惠详情
	private String couponUse;//使用说明
	private String startTime;//开始日期
	private String endTime;//结束日期

	public String getPhotoPath() {
		return photoPath;
	}
	public String getCouponName() {
		return couponName;
	}
	public String getCouponNumber() {
		return couponNumber;
	}
	public String getCouponPrice() {
		return couponPrice;
	}
	public String getCouponDescribe() {
		return couponDescribe;
	}
	public String getCouponUse() {
		return couponUse;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}
	public void setCouponNumber(String couponNumber) {
		this.couponNumber = couponNumber;
	}
	public void setCouponPrice(String couponPrice) {
		this.couponPrice = couponPrice;
	}
	public void setCouponDescribe(String couponDescribe) {
		this.couponDescribe = couponDescribe;
	}
	public void setCouponUse(String couponUse) {
		this.couponUse = couponUse;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeString(photoPath);
		dest.writeString(couponName);
		dest.writeString(couponNumber);
		dest.writeString(couponPrice);
		dest.writeString(couponDescribe);
		dest.writeString(couponUse);
		dest.writeString(startTime);
		dest.writeString(endTime);
	}

	public static final Parcelable.Creator<MakeCuoponVo> CREATOR = new Parcelable.Creator<MakeCuoponVo>() {
		@Override
		public MakeCuoponVo createFromParcel(Parcel source) {
			MakeCuoponVo vo = new MakeCuoponVo();
			vo.id = (Long) source.readValue(Long.class.getClassLoader());
			vo.photoPath = source.readString();
			vo.couponName = source.readString();
			vo.couponNumber = source.readString();
			vo.couponPrice = source.readString();
			vo.couponDescribe = source.readString();
			vo.couponUse = source.readString();
			vo.startTime = source.readString();
			vo.endTime = source.readString();
			return vo;
		}

		@Override
		public MakeCuoponVo[] newArray(int size) {
			return new MakeCuoponVo[size];
		}
	};
}
