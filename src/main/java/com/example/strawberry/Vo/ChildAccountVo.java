/*
 * Groups the coupon management summary for sub-accounts: the overall, allocated and used counts as
 * strings, plus one ChildAccountListVo per sub-account in list.
 */
package com.example.strawberry.Vo;

import java.util.List;

/**
 * 子账号优惠券管理详细信息
 */
public class ChildAccountVo {
	
	private String allCounts;//总数
	private String distributedCounts;//已分配数
	private String allUseCounts;//已使用数
	private List<ChildAccountListVo> list;
	
	public String getAllCounts() {
		return allCounts;
	}
	public void setAllCounts(String allCounts) {
		this.allCounts = allCounts;
	}
	public String getDistributedCounts() {
		return distributedCounts;
	}
	public void setDistributedCounts(String distributedCounts) {
		this.distributedCounts = distributedCounts;
	}
	public String getAllUseCounts() {
		return allUseCounts;
	}
	public void setAllUseCounts(String allUseCounts) {
		this.allUseCounts = allUseCounts;
	}
	public List<ChildAccountListVo> getList() {
		return list;
	}
	public void setList(List<ChildAccountListVo> list) {
		this.list = list;
	}
	
}
