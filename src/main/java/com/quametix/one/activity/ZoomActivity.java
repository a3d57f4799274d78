/*
 * Full-screen pager that shows a list of image files one per page, starting at a given index. Both
 * the list and the start index arrive as intent extras. The inner adapter inflates a page for each
 * position, loads the file into it with Picasso and shows a position counter.
 */
package com.quametix.one.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.quametix.one.R;

import java.io.File;
import java.util.ArrayList;

public class ZoomActivity extends AppCompatActivity {

    private static final ImageView.ScaleType[] scaleTypes = new ImageView.ScaleType[]{
            ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP,
            ImageView.ScaleType.CENTER_INSIDE,
            ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_CENTER
    };

    /**
     * Replaced in onCreate by the list from the intent, and the adapter reads this field directly.
     */
    ArrayList<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_layout);

        // Defaults to the first image when the extra is absent.
        int position = getIntent().getIntExtra("IMAGE_POSITION", 0);

        // The extra must hold a serializable list of File; the cast is unchecked, and getCount
        // reads this field.
        images = (ArrayList) getIntent().getSerializableExtra("IMAGE_LIST");

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        // Called after setAdapter so that the pager knows how many pages exist when it jumps.
        pager.setCurrentItem(position);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int px) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private final class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = LayoutInflater.from(ZoomActivity.this);
        }


        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the inflated layout itself, so matching is a direct comparison.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final View spinner = imageLayout.findViewById(R.id.loading);

            final TextView positionView = (TextView) imageLayout.findViewById(R.id.position);
            String uri = "file:///" + images.get(position).getAbsoluteFile();

            // The counter is one-based: position 0 of 5 images reads 1 / 5.
            positionView.setText((position + 1) + " / " + images.size());

            // The spinner is hidden once the image is in (or has failed).
            Picasso.with(ZoomActivity.this)
                    .load(images.get(position))
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            spinner.setVisibility(View.GONE);
                        }
                    });
            // The inflated layout is both added to the container and returned as the page key that
            // destroyItem later removes.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }


    }
}
