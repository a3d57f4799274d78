package com.mikepenz.materialdrawer.e;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Singleton which requests a placeholder for image uris.
 * <p/>
 * By default, this only accepts the HTTP and HTTPS schemes.
 */
public final class b {

    /**
     * Created lazily by a(), so it holds one instance per class loader.
     */
    private static b a;

    /**
     * Supplies and clears the placeholder
     */
    private a b;
    /**
     * whether schemes other than HTTP and HTTPS are accepted
     */
    private boolean c = false;

    /**
     * Private constructor to avoid instantiation.
     */
    private b(a imageLoader) {
        this.b = imageLoader;
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return {@link b}
     */
    public static b a() {
        if (a == null) {
            // The default loader adds no members of its own.
            a = new b(new com.mikepenz.materialdrawer.e.a() {            });
        }

        return a;
    }

    /**
     * Requests and clears the placeholder for the given uri.
     *
     * @param imageView The ImageView whose context is used for the placeholder.
     * @param uri       The uri of the image.
     * @return <code>false</code> if the scheme of the uri is not accepted, else <code>true</code>.
     */
    public final boolean a(ImageView imageView, Uri uri) {
        // c is false by default, so only http and https pass until it is set; a uri without a
        // scheme returns false.
        if (c || "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            // Request the placeholder
            if (b != null) {
                // Both calls run only when a loader is set; a null loader still returns true.
                b.a(imageView.getContext());
                // and reset it again
                b.a();
            }
        } else {
            // This scheme is not accepted
            return false;
        }

        // In all other cases, this call was successful!
        return true;
    }

    /**
     * Supplies the placeholder drawable.
     */
    public interface a {

        /**
         * @param ctx the context
         * @return Drawable used as a placeholder
         */
        Drawable a(Context ctx);

        /**
         * Clears the placeholder again.
         */
        void a();
    }

    /**
     * Lists the types of images which can be requested by this loader.
     */
    public enum Tags {
        PROFILE,
        PROFILE_DRAWER_ITEM,
        ACCOUNT_HEADER
    }

}
