/*
 * Wraps one BadgeStyle in a public field set by the constructor.
 */
package com.mikepenz.materialdrawer.d.b;

/**
 * Holds a single item
 */
public final class a {
    public com.mikepenz.materialdrawer.holder.BadgeStyle a;
    public a(com.mikepenz.materialdrawer.holder.BadgeStyle item) {
        this.a = item;
    }
}
