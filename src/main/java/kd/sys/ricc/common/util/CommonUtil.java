/*
 * Holds a path check that rejects parent-directory steps and a helper that renders an exception's
 * stack trace as text.
 */
package kd.sys.ricc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 公共工具
 */
public class CommonUtil {

    /**
     * 校验文件地址，不允许跳出目录
     */
    public static String checkUrl(String url) {
        // Both separator styles are checked, so "a/../b" and "a\..\b" throw RiccBizException,
        // while null is returned unchanged.
        if (url != null && (url.contains("../") || url.contains("..\\"))) {
            throw new RiccBizException(String.format(ResManager.loadKDString("文件地址%s不合法。", "CommonUtil_0", "sys-ricc-business"), url));
        }
        return url;
    }

    /**
     * 异常的堆栈信息
     */
    public static String getExceptionDetailInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
