package com.mikepenz.materialdrawer.e;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The default placeholder loader of b: the drawer's default avatar, nothing to clear.
 */
public abstract class a implements b.a {

    @Override
    public Drawable a(Context ctx) {
        return c.c(ctx);
    }

    @Override
    public void a() {
    }
}
