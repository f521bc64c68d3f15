// Stand-in for the cost accounting module's AppIdHelper: the app number a form was opened under.
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

public class AppIdHelper {
    public static String getCurAppNum(IFormView view) {
        return view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
    }

    /** The form's app number, "sca" when it has none. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String app = getCurAppNum(view);
        return app == null || app.trim().isEmpty() ? "sca" : app;
    }
}
