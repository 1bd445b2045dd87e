// Stand-in for the platform's id generator: unique ids within the run.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String genStringId() {
        return Long.toString(NEXT.incrementAndGet(), 36).toUpperCase();
    }
}
