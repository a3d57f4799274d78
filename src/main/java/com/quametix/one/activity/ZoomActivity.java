package com.quametix.one.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.o;
import android.support.v7.app.e;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.t;
import com.quametix.one.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pager over a list of image files passed in the intent, opening at the given index.
 */
public class ZoomActivity extends e {

    private static final ImageView.ScaleType[] scaleTypes = new ImageView.ScaleType[]{
            ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE,
            ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_CENTER
    };

    ArrayList<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_layout);

        // Opens on the first image when no position is passed.
        int position = getIntent().getIntExtra("IMAGE_POSITION", 0);

        // The caller must pass IMAGE_LIST as a serializable ArrayList of File; without it images
        // is null and the adapter fails on its first size call.
        images = (ArrayList) getIntent().getSerializableExtra("IMAGE_LIST");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setCurrentItem(position);
        pager.a(new ViewPager.f() {
            @Override
            public void b(int i) {

            }

            @Override
            public void a(int i, float v) {

            }

            @Override
            public void a(int i) {

            }
        });
    }

    private final class ImagePagerAdapter extends o {

        private LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = LayoutInflater.from(ZoomActivity.this);
        }


        @Override
        public int b() {
            return images.size();
        }

        @Override
        public boolean a(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public Object a(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final View spinner = imageLayout.findViewById(R.id.loading);

            final TextView positionView = (TextView) imageLayout.findViewById(R.id.position);
            String uri = "file:///" + images.get(position).getAbsoluteFile();

            // Shown 1-based, for example position 0 of 5 images reads "1 / 5".
            positionView.setText((position + 1) + " / " + images.size());

            t.a(ZoomActivity.this)
                    .a(images.get(position))
                    .a(imageView, null);
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void a(ViewGroup view, Object object) {
            // Removes the same view that was added to the container when the page was created.
            view.removeView((View) object);
        }


    }
}
