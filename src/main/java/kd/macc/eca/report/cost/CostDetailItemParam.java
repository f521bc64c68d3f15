/*
 * Serializable bag of report criteria. It is filled by the caller and read back through its
 * getters. CostDetailItemSourceCf turns several of these values into query filters. All fields are
 * boxed types or collections and may be null, so the rules below describe how the consuming filter
 * code treats null and empty values.
 */
package kd.macc.eca.report.cost;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class CostDetailItemParam implements Serializable{

	private static final long serialVersionUID = 7062751250515584517L;
	
	private Long orgId;
	private Long costAccountId;
	private Long currencyId;
	/**
	 * With exactly one id, the filter is period equal to it, or period at or below it when
	 * isSumLink is true. Several ids give an in filter, and an empty or null set adds no period
	 * filter.
	 */
	private Set<Long> periodIds;
	private Long costCenterGroupId;
	/**
	 * A null value adds no cost center filter. A non-null set, even an empty one, is passed to an
	 * in filter.
	 */
	private Set<Long> costCenterIds;
	private Set<Long> subElementIds;
	/**
	 * Restricts the eca_init and eca_costcarrybill data blocks to these cost objects when
	 * non-empty.
	 */
	private Set<Long> costObjectIds;
	
	// 计算依据
	private String calbasis;
	// 计算范围
	private String calrange;
	/**
	 * When non-empty, filters on costobject.projectnumber.
	 */
	private List<Long> projectNumberIds;
	private String srcBillNumbers;
	
	// 是否累计
	private Boolean isSumLink;
	/**
	 * The fixed filter unboxes this value when exactly one period id is given, so it must be
	 * non-null in that case.
	 */
	public Boolean getIsSumLink() {
		return isSumLink;
	}

	public void setIsSumLink(Boolean isSumLink) {
		this.isSumLink = isSumLink;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Set<Long> getPeriodIds() {
		return periodIds;
	}

	public void setPeriodIds(Set<Long> periodIds) {
		this.periodIds = periodIds;
	}

	public Long getCostCenterGroupId() {
		return costCenterGroupId;
	}

	public void setCostCenterGroupId(Long costCenterGroupId) {
		this.costCenterGroupId = costCenterGroupId;
	}

	public Set<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(Set<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public Set<Long> getSubElementIds() {
		return subElementIds;
	}

	public void setSubElementIds(Set<Long> subElementIds) {
		this.subElementIds = subElementIds;
	}

	public Set<Long> getCostObjectIds() {
		return costObjectIds;
	}

	public void setCostObjectIds(Set<Long> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}

	public String getCalbasis() {
		return calbasis;
	}

	public void setCalbasis(String calbasis) {
		this.calbasis = calbasis;
	}

	/**
	 * Holds semicolon-separated source bill numbers. For example, SO01;SO02 filters
	 * costobject.srcbillnumber in [SO01, SO02].
	 */
	public String getCalrange() {
		return calrange;
	}

	public void setCalrange(String calrange) {
		this.calrange = calrange;
	}

	public List<Long> getProjectNumberIds() {
		return projectNumberIds;
	}

	public void setProjectNumberIds(List<Long> projectNumberIds) {
		this.projectNumberIds = projectNumberIds;
	}

	public String getSrcBillNumbers() {
		return srcBillNumbers;
	}

	public void setSrcBillNumbers(String srcBillNumbers) {
		this.srcBillNumbers = srcBillNumbers;
	}

}
