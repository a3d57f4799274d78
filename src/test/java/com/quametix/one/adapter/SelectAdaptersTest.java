/*
 * Checks the two grid adapters under Robolectric. Each adapter builds a cell for a position,
 * reuses the cell it is handed back as convertView and rebinds it, and sizes the cell's image to
 * the width given through setColumnWidth. The album test checks the name text and a square image.
 * The image test checks that the selection overlay and foreground follow each item's isSelected
 * flag, including when a selected cell is recycled for an unselected item.
 */
package com.quametix.one.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.model.Album;
import com.quametix.one.model.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectAdaptersTest {

    /**
     * Application context from Robolectric; inflating the cells and building the GridView parent
     * both need it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void albumCellsShowNameAsColumnSquare() {
        ArrayList<Album> albums = new ArrayList<>();
        for (String name : new String[]{"Camera", "Screenshots"}) {
            Album album = new Album();
            album.name = name;
            album.value = "/sdcard/" + name + "/cover.jpg";
            albums.add(album);
        }
        AlbumSelectAdapter adapter = new AlbumSelectAdapter(context, albums);
        adapter.setColumnWidth(120);
        GridView grid = new GridView(context);

        View first = adapter.getView(0, null, grid);
        assertEquals("Camera", ((TextView) first.findViewById(R.id.text_view_album_name)).getText().toString());
        // Passing the first cell back as convertView must return that same view showing the second
        // album's name, so binding that ran only on fresh inflation would fail here.
        View recycled = adapter.getView(1, first, grid);
        assertSame(first, recycled);
        assertEquals("Screenshots", ((TextView) recycled.findViewById(R.id.text_view_album_name)).getText().toString());
        View image = recycled.findViewById(R.id.image_view_album_image);
        assertEquals(120, image.getLayoutParams().width);
        assertEquals(120, image.getLayoutParams().height);
    }

    @Test
    public void imageCellsShowSelectionAndClearItWhenRecycled() {
        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Image image = new Image();
            image.path = "/sdcard/DCIM/" + i + ".jpg";
            image.isSelected = i == 0;
            images.add(image);
        }
        ImageSelectAdapter adapter = new ImageSelectAdapter(context, images);
        adapter.setColumnWidth(90);
        GridView grid = new GridView(context);

        // Position 0 was built with isSelected true, so its overlay alpha is 0.5 and the cell
        // carries a foreground drawable.
        FrameLayout cell = (FrameLayout) adapter.getView(0, null, grid);
        View overlay = cell.findViewById(R.id.view_alpha);
        assertEquals(0.5f, overlay.getAlpha(), 0f);
        assertNotNull(cell.getForeground());
        assertEquals(90, overlay.getLayoutParams().width);

        // overlay still points into the same FrameLayout, so after the cell is recycled for
        // unselected item 1 its alpha must fall back to 0 and the foreground to null instead of
        // keeping item 0's state.
        assertSame(cell, adapter.getView(1, cell, grid));
        assertEquals(0f, overlay.getAlpha(), 0f);
        assertNull(cell.getForeground());
    }
}
