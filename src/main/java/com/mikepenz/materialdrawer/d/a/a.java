package com.mikepenz.materialdrawer.d.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Item of the drawer list which creates and binds its own view
 */
public interface a<T> extends c<T> {
    View a(Context ctx, ViewGroup parent);
    RecyclerView.ViewHolder a(ViewGroup parent);
    void a(RecyclerView.ViewHolder viewHolder);
    int h();
    /**
     * Also declared by b; a class implementing both supplies a single e().
     */
    boolean e();

    boolean b();
    T a(boolean selectable);
    boolean c();

    String c_();
}
