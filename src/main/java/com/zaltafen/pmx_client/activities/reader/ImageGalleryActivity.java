/*
 * Shows the image widgets whose files are on disk in a ViewPager and opens it at the tapped
 * widget. A branding flag decides whether the pager gets every on-disk image of the tapped
 * widget's edition or just that widget. If the tapped image is not on disk, the pager starts at
 * the first page and that one widget is downloaded. When the download finishes, showImages runs
 * again, rebuilding the list and the adapter, so the new image is included and selected. An empty
 * list shows a placeholder text instead of pages.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.download.DownloadManager;

import java.util.List;

/**
 * Full-screen images of the edition's image widgets, opened at the tapped one. Swiping through
 * all images of the edition is a branding option; otherwise only the tapped image is shown.
 */
public class ImageGalleryActivity extends Activity {

    private static final String LOG_TAG = ImageGalleryActivity.class.getSimpleName();

    /**
     * Id of the tapped widget, read once in onCreate; -1 when the extra is missing.
     */
    private long mWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_gallery_activity);
        ArticleActivity.initCloseButton(this);
        mWidgetId = getIntent().getLongExtra(ArticleActivity.INTENT_KEY_WIDGET_ID, -1);
        showImages();
    }

    private void showImages() {
        List<Widget> imageWidgets = getImageWidgets();
        // The placeholder is shown or hidden on every rebuild, so after a download it disappears
        // once the list is no longer empty.
        findViewById(R.id.image_gallery_empty_text).setVisibility(imageWidgets.isEmpty() ? View.VISIBLE : View.GONE);
        ViewPager pager = (ViewPager) findViewById(R.id.image_gallery_pager);
        // A new adapter is set on each call rather than updating the old one, because the widget
        // list is read again from the database.
        pager.setAdapter(new ImagePagerAdapter(imageWidgets));
        int position = getPosition(imageWidgets);
        // When the tapped image is missing, -1 is clamped to page 0, e.g. images with ids 5 and 9
        // and a tapped id of 7 open at the image with id 5.
        pager.setCurrentItem(Math.max(position, 0));

        if (position < 0) {
            // Found images are shown as they are; only a missing tapped image starts a download.
            tryDownloadTappedImage();
        }
    }

    private List<Widget> getImageWidgets() {
        try {
            // In swipeable mode the tapped widget's edition id selects all on-disk image widgets
            // of that edition.
            return Branding.getBoolean("reader_image_gallery_swipeable_enabled")
                    ? DatabaseHelper.getImageWidgetsOnDiskOfEdition(DatabaseHelper.getWidget(mWidgetId).getEditionId())
                    : DatabaseHelper.getImageWidgetOnDisk(mWidgetId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getImageWidgets ::", e);
            // If the edition lookup fails, the gallery falls back to the tapped widget alone
            // instead of showing nothing.
            return DatabaseHelper.getImageWidgetOnDisk(mWidgetId);
        }
    }

    /**
     * -1 when the tapped image is not on disk.
     */
    private int getPosition(List<Widget> imageWidgets) {
        // Linear search by id, e.g. list ids [5, 9] with a tapped id of 9 returns 1.
        for (int position = 0; position < imageWidgets.size(); position++) {
            if (imageWidgets.get(position).mId == mWidgetId) {
                return position;
            }
        }
        return -1;
    }

    /**
     * The tapped image is not on disk yet; it is loaded on its own and the gallery shown again.
     */
    private void tryDownloadTappedImage() {
        try {
            // Errors from the lookup or from starting the download are only logged, and the
            // gallery stays as it is.
            DownloadManager.getInstance().downloadSeparateWidgetAsync(DatabaseHelper.getWidget(mWidgetId), new DownloadListener() {
                @Override
                public void onWidgetDownloaded(Widget widget) {
                    // Rebuilds the whole gallery so the downloaded image gets its page and becomes
                    // the current item.
                    showImages();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryDownloadTappedImage ::", e);
        }
    }

    /**
     * Pages are plain ImageViews; the view itself is the key object ViewPager tracks for each
     * page.
     */
    private static class ImagePagerAdapter extends PagerAdapter {

        private final List<Widget> mImageWidgets;

        ImagePagerAdapter(List<Widget> imageWidgets) {
            mImageWidgets = imageWidgets;
        }

        @Override
        public int getCount() {
            return mImageWidgets.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                // A failed decode is only logged, and the page is still added empty so the page
                // count stays equal to getCount.
                imageView.setImageBitmap(BitmapFactory.decodeFile(mImageWidgets.get(position).getFilePath()));
            } catch (Exception e) {
                Log.e(LOG_TAG, ":: instantiateItem ::", e);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view returned by instantiateItem; pages are not reused.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, because instantiateItem returns the view itself as the key.
            return view == object;
        }
    }
}
