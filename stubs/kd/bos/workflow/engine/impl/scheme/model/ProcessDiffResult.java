// Stand-in for the difference between a deployed process design and an imported one: the node ids
// added and removed.
package kd.bos.workflow.engine.impl.scheme.model;

import java.util.List;

public class ProcessDiffResult {
    private final List<String> added;
    private final List<String> removed;

    public ProcessDiffResult(List<String> added, List<String> removed) {
        this.added = added;
        this.removed = removed;
    }

    @Override
    public String toString() {
        return "nodes added " + added + ", removed " + removed;
    }
}
