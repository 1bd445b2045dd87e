// Stand-in for the workflow engine's scheme import types.
package kd.bos.workflow.engine.impl.scheme.enumeration;

public enum ImportType {
    CREATE, DONOTHING;

    public static ImportType getImportType(String name) {
        return valueOf(name);
    }
}
