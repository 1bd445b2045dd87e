// Stand-in for the workflow engine's scheme comparison: the node ids of two designs (comma-separated).
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

public class DynamicSchemeUtil {
    public static ProcessDiffResult diffProcessNodes(String oldData, String newData) {
        List<String> oldNodes = nodes(oldData);
        List<String> newNodes = nodes(newData);
        List<String> added = new ArrayList<>(newNodes);
        added.removeAll(oldNodes);
        oldNodes.removeAll(newNodes);
        return new ProcessDiffResult(added, oldNodes);
    }

    private static List<String> nodes(String data) {
        return data == null || data.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(data.split(",")));
    }
}
