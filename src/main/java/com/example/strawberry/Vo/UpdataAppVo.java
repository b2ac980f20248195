package com.example.strawberry.Vo;

/**
 * 应用更新信息
 */
public class UpdataAppVo {

	private String needUpdate;//是否需要更新：1需要
	private String isForceUpdate;//是否强制更新：1强制
	private String version;//版本
	private String download;//下载地址
	private String remark;//更新说明

	public String getNeedUpdate() {
		return needUpdate;
	}
	public String getIsForceUpdate() {
		return isForceUpdate;
	}
	public String getVersion() {
		return version;
	}
	public String getDownload() {
		return download;
	}
	public String getRemark() {
		return remark;
	}
}
