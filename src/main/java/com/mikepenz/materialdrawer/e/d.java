/*
 * Gives each item whose a() returns -1 a fresh value from one shared atomic counter through
 * a(int), and returns the same array.
 */
package com.mikepenz.materialdrawer.e;

import java.util.concurrent.atomic.AtomicInteger;

public final class d {
    private static AtomicInteger a = new AtomicInteger(2000000000);

    @SuppressWarnings({"unchecked"})
    public static <T extends com.mikepenz.materialdrawer.d.a.c> T[] a(T... items) {
        for (final T item : items) {
            if (item.a() == -1) {
                // The first value handed out is 2000000001.
                item.a(a.incrementAndGet());
            }
        }
        return items;
    }
}
