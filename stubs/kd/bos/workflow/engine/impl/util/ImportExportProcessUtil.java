// Stand-in for the workflow engine's import check: a process key that the store holds with another
// process type is refused (when refuse is true).
package kd.bos.workflow.engine.impl.util;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImportExportProcessUtil {
    public static void checkProcessTypeConsistent(String number, String type, boolean refuse) {
        QFilter[] filters = {new QFilter("key", "=", number), new QFilter("type", "!=", type)};
        if (refuse && QueryServiceHelper.exists("wf_processdefinition", filters)) {
            throw new KDBizException(String.format("已存在编码为 %s 的其他类型流程，流程类型不一致，不能导入。", number));
        }
    }
}
