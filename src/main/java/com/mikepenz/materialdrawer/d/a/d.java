/*
 * Declares a generic interface whose only method returns a StringHolder.
 */
package com.mikepenz.materialdrawer.d.a;

public interface d<T> {
    com.mikepenz.materialdrawer.holder.StringHolder m();
}
