/*
 * Builds a full-screen ImageView in code and loads into it the image whose URL arrives in the
 * intent's "imageURL" extra.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows a panorama image ("imageURL") across the screen.
 */
public class PanoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        // CENTER_CROP scales the image to cover the whole screen and crops what overflows, so a
        // wide panorama keeps the full height.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(imageView);
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("imageURL"), imageView);
    }
}
