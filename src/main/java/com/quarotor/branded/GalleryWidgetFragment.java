/*
 * Shows a swipeable pager of photos passed in the fragment arguments, inflating each page on
 * demand and loading its image asynchronously with the image loader, with title and description
 * below. The pager opens at the page given by currentPage. A photo is shown whole when
 * fullScreenMode is set in the arguments or on that photo, otherwise cropped to fill. Pages are
 * added and removed as the pager scrolls, each page's root view serving as its key object.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GalleryPhoto;

import java.util.ArrayList;

/**
 * A photo gallery: the photos of "galleryPhotos" with their titles and descriptions, opened at "currentPage".
 */
public class GalleryWidgetFragment extends BrandedFragment {
    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires arguments holding the galleryPhotos list; the adapter reads this list for its
        // count and for every page.
        final ArrayList<GalleryPhoto> photos = (ArrayList<GalleryPhoto>) getArguments().getSerializable("galleryPhotos");
        final boolean fullScreenMode = getArguments().getBoolean("fullScreenMode", false);

        ViewPager viewPager = new ViewPager(getActivity());
        // A fixed id lets the pager save and restore its current page when the view is recreated,
        // since views without ids keep no state.
        viewPager.setId(R.id.galleryViewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so the key object and the view are
                // the same.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                GalleryPhoto photo = photos.get(position);
                View page = inflater.inflate(R.layout.gallery_photo_page, pager, false);
                ImageView imageView = page.findViewById(R.id.galleryImageView);
                // Either flag picks FIT_CENTER, showing the whole photo; with both false
                // CENTER_CROP fills the page and trims the edges.
                imageView.setScaleType(fullScreenMode || photo.isFullScreenMode() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(photo.getPhotoUrl(), imageView);
                ((TextView) page.findViewById(R.id.galleryTitleTextView)).setText(photo.getTitle());
                ((TextView) page.findViewById(R.id.galleryDescriptionTextView)).setText(photo.getDescription());
                // The adapter must attach the page itself; ViewPager does not add the returned
                // object to the pager.
                pager.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object object) {
                // Detaching here keeps only the pages near the current one in the view tree.
                pager.removeView((View) object);
            }
        });
        // Set after the adapter so the index can be checked against getCount; an index past the
        // last photo is clamped to the last page.
        viewPager.setCurrentItem(getArguments().getInt("currentPage", 0));

        return viewPager;
    }

    /**
     * Each resume resets the bar title to the app name, since changeTitle turns null into it.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle(null);
    }
}
