// Stand-in for the host platform's IFormView: what a plugin sees of its form (data, controls, messages, child forms).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    <T> T getService(Class<T> type);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter param);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> props);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);
}
