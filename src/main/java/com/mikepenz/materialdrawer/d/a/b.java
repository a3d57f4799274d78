/*
 * Declares an interface over c adding one ImageHolder, two StringHolder getters and a boolean
 * flag.
 */
package com.mikepenz.materialdrawer.d.a;

public interface b<T> extends c<T> {
    com.mikepenz.materialdrawer.holder.ImageHolder i();
    com.mikepenz.materialdrawer.holder.StringHolder j();
    com.mikepenz.materialdrawer.holder.StringHolder k();

    boolean e();
}
