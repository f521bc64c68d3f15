/*
 * Holds the report's query options as plain fields behind getters and setters, with no checks or
 * defaults, so any field never set stays null. EcaCostSumFunction keeps an instance and reads
 * showBehavior and showSumQty from it, unboxing both, so those two must be set before a reduce
 * runs. It implements Serializable, so it can be serialized together with the objects that hold
 * it.
 */
package kd.macc.eca.report.cost;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class EcaCostSumParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 核算组织
    private Long orgId;
    // 成本账簿
    private Long costAccountId;
    // 本位币
    private Long currencyId;
    // 会计期间
    private Long periodId;
    // 成本中心分组
    private Long costCenterGroupId;
    // 成本中心
    private List<Long> costCenterIds;
    // 核算维度
    private String calBasis;
    // 计算范围
    private String calRange;
    // 业务类型
    private String bizType;
    // 显示累计数量金额
    private Boolean showSumQty;
    // 展示成本中心分组
    private Boolean showCCGroup;
    // 展示成本中心
    private Boolean showCostCenter;
    // 展示数量
    private Boolean showQty;
    // 展示成本性态
    private Boolean showBehavior;
    // 过滤条件
    private List<QFilter> commonFilters;
    // 项目
    private List<Long> projectNumberIds;
    // 业务单号
    private String srcBillNumbers;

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

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCostCenterGroupId() {
        return costCenterGroupId;
    }

    public void setCostCenterGroupId(Long costCenterGroupId) {
        this.costCenterGroupId = costCenterGroupId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show through the
     * getter.
     */
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getCalBasis() {
        return calBasis;
    }

    public void setCalBasis(String calBasis) {
        this.calBasis = calBasis;
    }

    public String getCalRange() {
        return calRange;
    }

    public void setCalRange(String calRange) {
        this.calRange = calRange;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Boolean getShowSumQty() {
        return showSumQty;
    }

    /**
     * Must be given a non-null value before a reduce runs, because EcaCostSumFunction unboxes this
     * flag in its conditions.
     */
    public void setShowSumQty(Boolean showSumQty) {
        this.showSumQty = showSumQty;
    }

    public Boolean getShowCCGroup() {
        return showCCGroup;
    }

    public void setShowCCGroup(Boolean showCCGroup) {
        this.showCCGroup = showCCGroup;
    }

    public Boolean getShowCostCenter() {
        return showCostCenter;
    }

    public void setShowCostCenter(Boolean showCostCenter) {
        this.showCostCenter = showCostCenter;
    }

    public Boolean getShowQty() {
        return showQty;
    }

    public void setShowQty(Boolean showQty) {
        this.showQty = showQty;
    }

    public Boolean getShowBehavior() {
        return showBehavior;
    }

    /**
     * Must be given a non-null value before a reduce runs; when it is false, the cost-behavior
     * columns are not filled.
     */
    public void setShowBehavior(Boolean showBehavior) {
        this.showBehavior = showBehavior;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    /**
     * The filter list is stored by reference, without a copy, and is returned as is.
     */
    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }

    public List<Long> getProjectNumberIds() {
        return projectNumberIds;
    }

    /**
     * The list is stored as given, so a null or empty list stays that way for whoever reads it.
     */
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
