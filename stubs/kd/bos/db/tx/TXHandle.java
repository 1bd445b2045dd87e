// Stand-in for the platform's transaction handle: closing it keeps, or after markRollback undoes, the writes made in it.
package kd.bos.db.tx;

import kd.bos.world.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        Store.get().begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.get().end(rollback);
    }
}
