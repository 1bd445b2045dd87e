// Stand-in for the platform's transaction propagation.
package kd.bos.db.tx;

public enum Propagation {
    REQUIRED
}
