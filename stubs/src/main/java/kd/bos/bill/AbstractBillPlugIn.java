// Stand-in for the host platform's AbstractBillPlugIn: base of bill form plugins.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
    }
}
