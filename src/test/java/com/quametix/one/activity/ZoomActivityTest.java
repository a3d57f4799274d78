/*
 * Starts the image viewer with a list of three empty image files and a start position of 1, then
 * checks that the pager opens on that page and shows its caption. ViewPager keeps neighbouring
 * pages laid out beside the current one. The visible page is therefore found as the child whose
 * left edge equals the pager's scroll offset.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quametix.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {

    @Test
    public void secondOfThreeImagesShowsItsPosition() throws Exception {
        ArrayList<File> images = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            // Empty files are enough, because the test reads only the position caption.
            file.createNewFile();
            images.add(file);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomActivity.class)
                .putExtra("IMAGE_LIST", images)
                .putExtra("IMAGE_POSITION", 1);

        ZoomActivity activity = Robolectric.buildActivity(ZoomActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = pager.getChildAt(i);
            }
        }
        // Position 1 of 3 is shown one-based, as "2 / 3".
        assertEquals("2 / 3", ((TextView) shown.findViewById(R.id.position)).getText().toString());
    }
}
