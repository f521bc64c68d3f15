// Stand-in for the host platform's report column: a data column of the report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private String fieldType = "text";
    private String entityId;
    private boolean hyperlink;

    public void setWidth(LocaleString width) { }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    /** Host helper: the referenced entity of a basedata column, null for plain columns. */
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public boolean isHyperlink() { return hyperlink; }
    public void setHyperlink(boolean hyperlink) { this.hyperlink = hyperlink; }
    public void setMeasureUnitField(String measureUnitField) { }
    public void setCurrencyField(String currencyField) { }
    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) { }
    public void setZeroShow(boolean zeroShow) { }
}
