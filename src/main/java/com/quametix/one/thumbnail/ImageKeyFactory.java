/*
 * Lets Picasso load video thumbnails. Picasso hands this handler each request whose URI scheme is
 * videothumb, and the handler makes a mini thumbnail from the video file named after the colon.
 */
package com.quametix.one.thumbnail;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso request handler that makes a video file's thumbnail. Requests are
 * {@code scheme + ":" + absolutePath}.
 */
public class ImageKeyFactory extends RequestHandler {
    public final String scheme = "videothumb";

    @Override
    public boolean canHandleRequest(Request data) {
        return scheme.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // getSchemeSpecificPart strips the scheme, so videothumb:/sdcard/a.mp4 gives
        // /sdcard/a.mp4.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getSchemeSpecificPart(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            // When no frame can be made, an exception is thrown so that Picasso reports an error
            // instead of showing an empty bitmap.
            throw new IOException("No thumbnail for " + request.uri);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
