/*
 * Clears the tip of each listed control on a form view by setting it to null.
 */
package kd.sys.ricc.common.util;

import kd.bos.form.IFormView;

/**
 * 表单界面工具
 */
public class FormViewUtil {

    /**
     * 清除按钮的提示
     */
    public static void cleanButtonTips(IFormView view, String... keys) {
        for (String key : keys) {
            view.getControl(key).setTips(null);
        }
    }
}
