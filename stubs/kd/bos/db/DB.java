/*
 * Stand-in of the host platform: hands out ids, one counter for every table.
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }
}
