/*
 * Lets Picasso show album art. For each request with the musicart scheme, the handler reads the
 * audio file's embedded picture and decodes it into a bitmap.
 */
package com.quametix.one.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso request handler that returns an audio file's embedded picture, and fails when there is
 * none. Requests are {@code scheme + ":" + absolutePath}.
 */
public class MusicKeyFactory extends RequestHandler {
    public final String scheme = "musicart";

    @Override
    public boolean canHandleRequest(Request data) {
        return scheme.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        byte[] picture;
        // The retriever is released in finally, so its native resources are freed even when
        // setDataSource throws for an unreadable file.
        try {
            retriever.setDataSource(request.uri.getSchemeSpecificPart());
            picture = retriever.getEmbeddedPicture();
        } finally {
            retriever.release();
        }
        // Both cases end in the same IOException: a file without a picture, and picture bytes that
        // BitmapFactory cannot decode, for which it returns null.
        Bitmap bitmap = picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        if (bitmap == null) {
            throw new IOException("No picture in " + request.uri);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
