// Stand-in for the cost accounting module's MsgUtils: a result map {type, msg} built by services and shown on a list.
package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class MsgUtils {
    /** Sets the type and appends the message (one a line). */
    public static void putMsg2Map(String type, String msg, Map<String, String> map) {
        map.put("type", type);
        String old = map.get("msg");
        map.put("msg", old == null || old.isEmpty() ? msg : old + "\n" + msg);
    }

    /** Shows the message by its type (error, success, else a tip) and refreshes the list. */
    public static void showMsgAndRefresh(Map<String, String> map, IFormView view, BillList billList) {
        String type = map.get("type");
        String msg = map.get("msg");
        if (msg != null && !msg.isEmpty()) {
            if ("error".equals(type)) {
                view.showErrorNotification(msg);
            } else if ("success".equals(type)) {
                view.showSuccessNotification(msg);
            } else {
                view.showTipNotification(msg);
            }
        }
        if (billList != null) {
            billList.refresh();
        }
    }
}
