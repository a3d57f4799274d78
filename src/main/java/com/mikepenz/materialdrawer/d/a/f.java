/*
 * Declares a generic interface with a single boolean method, e.
 */
package com.mikepenz.materialdrawer.d.a;

public interface f<T> {
    boolean e();
}
