/*
 * Null-tolerant string checks, where blank also counts whitespace-only text as empty, plus a join
 * that prints null elements as nothing.
 */
package kd.sys.ricc.common.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String join(Object[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; array != null && i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // For ["a", null, "b"] and "," the result is "a,,b"; a null array gives an empty
            // string.
            sb.append(array[i] == null ? "" : array[i]);
        }
        return sb.toString();
    }
}
