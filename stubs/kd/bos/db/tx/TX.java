// Stand-in for the platform's transactions over the in-memory store and database; an inner level joins the outer one.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
