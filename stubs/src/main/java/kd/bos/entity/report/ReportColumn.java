// Stand-in for the host platform's report column: a data column of the report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private LocaleString width;
    private String fieldType = "text";
    private String entityId;
    private boolean hyperlink;
    private String measureUnitField;
    private String currencyField;
    private boolean noDisplayScaleZero;
    private boolean zeroShow = true;

    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    /** Host helper: the referenced entity of a basedata column, null for plain columns. */
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public boolean isHyperlink() { return hyperlink; }
    public void setHyperlink(boolean hyperlink) { this.hyperlink = hyperlink; }
    public String getMeasureUnitField() { return measureUnitField; }
    public void setMeasureUnitField(String measureUnitField) { this.measureUnitField = measureUnitField; }
    public String getCurrencyField() { return currencyField; }
    public void setCurrencyField(String currencyField) { this.currencyField = currencyField; }
    public boolean isNoDisplayScaleZero() { return noDisplayScaleZero; }
    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) { this.noDisplayScaleZero = noDisplayScaleZero; }
    public boolean isZeroShow() { return zeroShow; }
    public void setZeroShow(boolean zeroShow) { this.zeroShow = zeroShow; }
}
