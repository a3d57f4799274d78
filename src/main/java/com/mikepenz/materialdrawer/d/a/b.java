package com.mikepenz.materialdrawer.d.a;

/**
 * Redeclares e(), so a class implementing both a and b supplies one method for both.
 */
public interface b<T> extends c<T> {
    com.mikepenz.materialdrawer.b.d i();
    com.mikepenz.materialdrawer.b.e j();
    com.mikepenz.materialdrawer.b.e k();

    boolean e();
}
