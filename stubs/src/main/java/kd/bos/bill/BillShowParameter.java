// Stand-in for the host platform's BillShowParameter: show parameter of a bill form, with the bill's primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String toString() {
        return super.toString().replaceFirst("\\{", "{pkId=" + pkId + ", ");
    }
}
