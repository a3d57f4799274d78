package com.mikepenz.materialize.b;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * This is a util to handle differen't types of Strings (e.g. R.string.some_id or "my string")
 */
public class d {
    /**
     * -1 means no string resource.
     */
    private int b = -1;
    public String a;

    public d(String text) {
        this.a = text;
    }

    public d(int textRes) {
        this.b = textRes;
    }

    /**
     * This returns the string from a string holder. If both are undefined it will return null.
     *
     * @param ctx the context
     * @return the text or null
     */
    public final String a(Context ctx) {
        //check if the text was already defined
        if (a != null) {
            // A literal string wins over a resource id.
            return a;
        } else if (b != -1) {
            return ctx.getString(b);
        }
        //nothing defined
        return null;
    }

    @Override
    public String toString() {
        // Returns null for a holder built from a resource id; a(Context) resolves those.
        return a;
    }

    /**
     * sets a text from a provided string holder, or an empty text if it holds none
     */
    public static void a(d stringHolder, TextView v) {
        //set the text & title
        if (stringHolder != null && v != null) {
            if (stringHolder.a != null) {
                v.setText(stringHolder.a);
                return;
            } else if (stringHolder.b != -1) {
                v.setText(stringHolder.b);
                return;
            }
            // A holder with neither value clears the text; a null holder or null view leaves it
            // unchanged.
            v.setText("");
        }
    }

    /**
     * sets a text from a provided string holder (can be null) and handles the hiding of the View
     */
    public static boolean b(d stringHolder, TextView v) {
        if (stringHolder != null && v != null) {
            if (stringHolder.a != null) {
                v.setText(stringHolder.a);
            } else if (stringHolder.b != -1) {
                v.setText(stringHolder.b);
            } else {
                // An empty holder hides the view and reports false.
                v.setVisibility(View.GONE);
                return false;
            }
            v.setVisibility(View.VISIBLE);
            return true;
        }

        if (v != null) {
            // A null holder hides the view as well.
            v.setVisibility(View.GONE);
        }
        return false;
    }
}
