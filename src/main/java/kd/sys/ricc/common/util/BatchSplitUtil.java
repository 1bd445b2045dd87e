/*
 * Cuts a list into consecutive copies of at most size elements; for 5 elements and size 2 the
 * batches are [0,1], [2,3] and [4].
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 分批工具
 */
public class BatchSplitUtil {

    public static <T> List<List<T>> splitBatch(List<T> list, int size) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            batches.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return batches;
    }
}
