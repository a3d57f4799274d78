/*
 * Checks two Picasso request handlers that load thumbnails from video and music files. Each
 * accepts only URIs with its own scheme, and loading a file that holds no picture throws
 * IOException. Request URIs are built as the scheme, a colon, then the file path.
 */
package com.quametix.one.services;

import static com.quametix.one.services.CacheRemoverTest.file;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Environment;

import com.quametix.one.thumbnail.ImageKeyFactory;
import com.quametix.one.thumbnail.MusicKeyFactory;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailHandlerTest {

    private static Request request(String scheme, File file) {
        return new Request.Builder(Uri.parse(scheme + ":" + file.getPath())).build();
    }

    /**
     * The test files hold only zero bytes, so there is no frame or embedded art to decode. The
     * load call gets network policy 0.
     */
    private static void assertFailsWithoutPicture(RequestHandler handler, String scheme, File file) {
        try {
            handler.load(request(scheme, file), 0);
            fail("a file without a picture must fail, so the caller shows its icon");
        } catch (IOException expected) {
        }
    }

    @Test
    public void eachHandlerTakesItsOwnSchemeOnlyAndFailsWithoutAPicture() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        File video = file(root, "Movies/plain.mp4", 10, 1000L);
        File song = file(root, "Music/plain.mp3", 10, 1000L);
        ImageKeyFactory videos = new ImageKeyFactory();
        MusicKeyFactory music = new MusicKeyFactory();

        assertTrue(videos.canHandleRequest(request(videos.scheme, video)));
        assertFalse(videos.canHandleRequest(request(music.scheme, video)));
        // Plain file URIs are refused by both handlers.
        assertFalse(videos.canHandleRequest(request("file", video)));
        assertTrue(music.canHandleRequest(request(music.scheme, song)));
        assertFalse(music.canHandleRequest(request(videos.scheme, song)));
        assertFalse(music.canHandleRequest(request("file", song)));

        assertFailsWithoutPicture(videos, videos.scheme, video);
        assertFailsWithoutPicture(music, music.scheme, song);
    }
}
