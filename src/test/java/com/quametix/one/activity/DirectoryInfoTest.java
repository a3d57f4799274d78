/*
 * Checks the details screen for a single file, which can be reached in two ways. One way passes an
 * absolute path in the "PATH_NAME" extra; the other sends an ACTION_VIEW intent carrying a file
 * URI and a MIME type. Each test writes a real file to the emulated external storage and starts
 * the activity with the intent. It then reads the labels, the icon resource and the button state
 * back from the views.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DirectoryInfoTest {

    /**
     * Creates a 2048-byte file of zeros in external storage, so the size label can be compared
     * with StorageUtils.formatFileSize(2048).
     */
    private static File makeFile(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
        return file;
    }

    private static String text(DirectoryInfo activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads which drawable resource the icon was created from, so the test can compare resource
     * ids rather than images.
     */
    private static int iconRes(DirectoryInfo activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.info_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsDetailsOfFileNamedByPathExtra() throws IOException {
        File file = makeFile("report.pdf");
        Intent intent = new Intent().putExtra("PATH_NAME", file.getAbsolutePath());
        DirectoryInfo activity = Robolectric.buildActivity(DirectoryInfo.class, intent).setup().get();

        assertEquals("Details", activity.getSupportActionBar().getTitle().toString());
        assertEquals("report.pdf", text(activity, R.id.name_label));
        assertEquals(file.getAbsolutePath(), text(activity, R.id.path_label));
        assertEquals("Yes", text(activity, R.id.dirs_label));
        assertEquals("Yes", text(activity, R.id.files_label));
        assertEquals(StorageUtils.formatFileSize(2048), text(activity, R.id.total_size));
        // A .pdf name is expected to pick the pdf icon, and the zip button stays hidden for a
        // plain file.
        assertEquals(R.drawable.ic_action_pdf, iconRes(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.zip_button).getVisibility());

        activity.findViewById(R.id.back_button).performClick();
        // The back button only needs to finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsDetailsOfFileOpenedFromAnotherApp() throws IOException {
        File file = makeFile("notes.txt");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        // The package manager resolving this intent to DirectoryInfo shows that the app declares
        // it as a viewer for text/plain file URIs.
        assertEquals(DirectoryInfo.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        DirectoryInfo activity = Robolectric.buildActivity(DirectoryInfo.class, intent).setup().get();

        assertEquals("notes.txt", text(activity, R.id.name_label));
        assertEquals(file.getAbsolutePath(), text(activity, R.id.path_label));
        assertEquals(R.drawable.ic_action_text, iconRes(activity));
    }
}
