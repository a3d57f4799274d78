/*
 * Shows a details screen for one file: its name, absolute path, read and write access, formatted
 * size, last-modified time and an icon or thumbnail. onCreate does all the work in one pass. It
 * takes the path from a viewed URI or from the PATH_NAME extra, wraps it in a File, fills the
 * labels, then picks the icon from the first extension test the file name contains. Video and
 * audio thumbnails go through a private Picasso instance that carries both key factories as
 * request handlers, while still images use the shared Picasso instance; the back button closes the
 * screen.
 */
package com.quametix.one.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quametix.one.R;
import com.quametix.one.thumbnail.ImageKeyFactory;
import com.quametix.one.thumbnail.MusicKeyFactory;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.util.Date;

public class DirectoryInfo extends AppCompatActivity {

    private TextView nameLabel;
    private TextView pathLabel;
    private TextView readableLabel;
    private TextView writableLabel;
    private TextView timeStampLabel;
    private TextView totalSizeLabel;
    /**
     * Set in onCreate from the launching intent; a viewed URI with no path becomes "", so the File
     * built from it has an empty name.
     */
    private String filePath;
    ImageView previewIcon;
    ImageKeyFactory imageKeys;
    MusicKeyFactory musicKeys;
    Picasso imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imageKeys = new ImageKeyFactory();
        musicKeys = new MusicKeyFactory();
        // Built once per screen with both key factories registered as request handlers, so the
        // scheme-prefixed keys used for video and audio below can be served; still images bypass
        // it.
        imageLoader = new Picasso.Builder(this.getApplicationContext()).addRequestHandler(imageKeys).addRequestHandler(musicKeys).build();

        Intent intent = getIntent();
        if (intent != null) {
            // An ACTION_VIEW intent carries the file as its data URI. Any other intent, including
            // one with no action, must carry extras holding the path under PATH_NAME.
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                //when file opened from external resources to our app
                Uri uri = intent.getData();
                filePath = uri.getPath();
                if (filePath == null) {
                    filePath = "";
                }
            } else {
                //when file opened within app file browser
                filePath = intent.getExtras().getString("PATH_NAME");
            }
        }

        File targetFile = new File(filePath);
        getSupportActionBar().setTitle("Details");
        previewIcon = (ImageView) findViewById(R.id.info_icon);
        nameLabel = (TextView) findViewById(R.id.name_label);
        pathLabel = (TextView) findViewById(R.id.path_label);
        // The layout's dirs_label and files_label views are reused here for the read and write
        // access flags.
        readableLabel = (TextView) findViewById(R.id.dirs_label);
        writableLabel = (TextView) findViewById(R.id.files_label);

        timeStampLabel = (TextView) findViewById(R.id.time_stamp);
        totalSizeLabel = (TextView) findViewById(R.id.total_size);

        Button folderZipBtn = (Button) findViewById(R.id.zip_button);
        // Zipping is not offered on this screen, so that button is hidden.
        folderZipBtn.setVisibility(View.GONE);
        ((Button) findViewById(R.id.back_button)).setOnClickListener(new BackClickListener());
        nameLabel.setText(targetFile.getName());
        pathLabel.setText(targetFile.getAbsolutePath());
        // Each shows "Yes" or "No".
        readableLabel.setText(targetFile.canRead() ? "Yes" : "No");
        writableLabel.setText(targetFile.canWrite() ? "Yes" : "No");
        // File.length and File.lastModified return 0 for a missing file, so such a path shows a
        // zero size and the epoch date.
        totalSizeLabel.setText(StorageUtils.formatFileSize(targetFile.length()));
        timeStampLabel.setText(new Date(targetFile.lastModified()) + " ");

        // The branches below test substrings, not the ending, and the first match wins.
        // "notes.docx" takes the .doc branch, "song.mp3.zip" the archive branch, and
        // "my.zipped.txt" also gets the archive icon because it contains ".zip". Matching is
        // case-sensitive, so "PHOTO.JPG" falls through to the generic file icon.
        String fileName = targetFile.getName();
        ImageView icon = previewIcon;

        //Icon Check
        if (fileName.contains(".zip") ||
                fileName.contains(".gzip") ||
                fileName.contains(".gz") ||
                fileName.contains(".rar")) {
            icon.setImageResource(R.drawable.ic_action_zip);

        } else if (fileName.contains(".m4v") ||
                fileName.contains(".wmv") ||
                fileName.contains(".3gp") ||
                fileName.contains(".mp4")) {
            // The key is scheme, a colon, then the path. With scheme p and /sdcard/a.mp4 the
            // key is "p:/sdcard/a.mp4".
            imageLoader.load(imageKeys.scheme + ":" + targetFile.getPath())
                    .placeholder(R.drawable.ic_action_image_movie_creation)
                    .resize(120, 120)
                    .into(icon, null);

        } else if (fileName.contains(".png") ||
                fileName.contains(".jpg") ||
                fileName.contains(".jpeg") ||
                fileName.contains(".bmp") ||
                fileName.contains(".gif")) {


            // Still images are decoded from the file itself and scaled to 300 by 300, larger than
            // the 120 by 120 media thumbnails.
            Picasso.with(this)
                    .load(targetFile)
                    .resize(300, 300)
                    .into(icon, null);
        } else if (fileName.contains(".doc") ||
                fileName.contains(".docx")) {
            icon.setImageResource(R.drawable.ic_action_doc);
        } else if (fileName.contains(".xls") ||
                fileName.contains(".xlsx")) {
            icon.setImageResource(R.drawable.ic_action_xlsx);
        } else if (fileName.contains(".ppt") ||
                fileName.contains(".pptx")) {
            icon.setImageResource(R.drawable.ic_action_ppt);

        } else if (fileName.contains(".html")) {
            icon.setImageResource(R.drawable.ic_action_html);

        } else if (fileName.contains(".xml")) {
            icon.setImageResource(R.drawable.ic_action_xml);

        } else if (fileName.contains(".conf")) {
            icon.setImageResource(R.drawable.ic_action_file);

        } else if (fileName.contains(".apk")) {
            String sourceDir = targetFile.getAbsolutePath();
            Logger.logDebug("APKFilePath", sourceDir);
            Drawable ico = null;
            PackageManager pm = this.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageArchiveInfo(sourceDir, 0);
            // getPackageArchiveInfo parses the uninstalled archive and returns null when it
            // cannot. loadIcon reads resources through the source paths, so they are pointed at
            // the archive first; any failure leaves the adb icon.
            if (pkgInfo != null && pkgInfo.applicationInfo != null && sourceDir != null) {
                pkgInfo.applicationInfo.sourceDir = sourceDir;
                pkgInfo.applicationInfo.publicSourceDir = sourceDir;
            }

            if (pm != null && pkgInfo != null && pkgInfo.applicationInfo != null) {
                ico = pkgInfo.applicationInfo.loadIcon(pm);
            }

            if (ico != null) {
                icon.setImageDrawable(ico);
            } else {
                icon.setImageResource(R.drawable.ic_action_notification_adb);
            }

        } else if (fileName.contains(".jar")) {
            icon.setImageResource(R.drawable.ic_action_file);

        } else if (fileName.contains(".pdf")) {
            icon.setImageResource(R.drawable.ic_action_pdf);

        } else if (fileName.contains(".txt")) {
            icon.setImageResource(R.drawable.ic_action_text);

        } else if (fileName.contains(".mp3") ||
                fileName.contains(".ogg") ||
                fileName.contains(".wav")) {
            // Audio uses the same key layout as video, but with the music factory's scheme and a
            // music placeholder while the thumbnail loads.
            imageLoader.load(musicKeys.scheme + ":" + targetFile.getPath())
                    .placeholder(R.drawable.ic_music_file)
                    .resize(120, 120)
                    .into(icon, null);
        } else {
            icon.setImageResource(R.drawable.ic_action_file);
        }

    }

    private final class BackClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // In this class the listener is attached only to the back button, so finishing simply
            // returns to the previous screen.
            if (view.getId() == R.id.back_button) {
                finish();
            }
        }
    }

}
