// Stand-in for the workflow engine's utilities.
package kd.bos.workflow.engine;

import kd.bos.exception.KDBizException;

public class WfUtils {
    /** The path, refused when it leaves its folder. */
    public static String checkPath(String path) {
        if (path.contains("..")) {
            throw new KDBizException("非法的文件路径：" + path);
        }
        return path;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
