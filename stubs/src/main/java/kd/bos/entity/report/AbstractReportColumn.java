// Stand-in for the host platform's report column base: key, caption, hidden flag.
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private boolean hide;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    /**
     * This stub drops the caption; the platform's column keeps it.
     */
    public void setCaption(LocaleString caption) { }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    /**
     * Also ignored here, unlike the platform's column.
     */
    public void setHideSingleColumnRow(boolean hideSingleColumnRow) { }

    @Override
    public String toString() { return fieldKey + (hide ? "(hidden)" : ""); }
}
