package com.mikepenz.materialdrawer.d.a;

/**
 * An item with an int identifier; -1 means none yet (see com.mikepenz.materialdrawer.e.d).
 */
public interface c<T> {
    int a();

    T a(int identifier);
}
