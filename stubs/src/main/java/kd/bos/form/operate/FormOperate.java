// Stand-in for the host platform's FormOperate: an operation invoked from a form or list (the source of BeforeDoOperationEventArgs).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
