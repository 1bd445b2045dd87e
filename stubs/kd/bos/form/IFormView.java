// Stand-in for the platform's form view: its controls, data model and page cache, and what it shows.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    /** The control with the key; a key the form does not define gives a plain control. */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    IPageCache getPageCache();

    <T> T getService(Class<T> cls);

    IDataModel getModel();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();
}
