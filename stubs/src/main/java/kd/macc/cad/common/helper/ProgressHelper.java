// Stand-in for the cost accounting module's ProgressHelper: runs a task behind a progress dialog that closes (firing the close callback) when it ends.
package kd.macc.cad.common.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;

public class ProgressHelper {
    public static void excute(IFormView view, String progressId, String caption, Runnable task, CloseCallBack closeCallBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cad_progressbar");
        p.setCaption(caption);
        p.setCustomParam("progressId", progressId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
        FormView dialog = view instanceof FormView ? ((FormView) view).findChild(p.getPageId()) : null;
        try {
            task.run();
        } finally {
            if (dialog != null) {
                dialog.close();
            }
        }
    }

    /** The dialog would show the message; the stand-in keeps none. */
    public static synchronized void showError(String progressId, String message) {
    }
}
