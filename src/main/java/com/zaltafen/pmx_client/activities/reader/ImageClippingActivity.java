/*
 * Looks up the image clipping widget by the intent's widget id and shows its image file. If the
 * file is not on disk yet, it shows a progress circle and downloads the widget by itself. Once the
 * download finishes, it reads the widget from the database again and repeats the same path. If the
 * lookup or showing the image throws, the user gets a toast and the screen closes.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

/**
 * Shows the image of an image clipping widget full screen; a file not yet on disk is downloaded
 * first.
 */
public class ImageClippingActivity extends Activity {

    private static final String LOG_TAG = ImageClippingActivity.class.getSimpleName();

    private CircularProgressView mProgressCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_clipping_activity);
        ArticleActivity.initCloseButton(this);
        mProgressCircle = (CircularProgressView) findViewById(R.id.image_clipping_progress_circle);
        // A missing extra passes -1 to the database lookup.
        tryShowWidget(getIntent().getLongExtra(ArticleActivity.INTENT_KEY_WIDGET_ID, -1));
    }

    private void tryShowWidget(long widgetId) {
        try {
            handleShowWidget(DatabaseHelper.getWidget(widgetId));
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryShowWidget ::", e);
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
            finish();
        }
    }

    private void handleShowWidget(Widget widget) throws Exception {
        if (widget.hasResourceOnDisk()) {
            showImage(widget);
        } else {
            // The circle stays up until the download listener dismisses it.
            mProgressCircle.show();
            DownloadManager.getInstance().downloadSeparateWidgetAsync(widget, new DownloadListener() {
                @Override
                public void onWidgetDownloaded(Widget downloadedWidget) {
                    mProgressCircle.dismiss();
                    // Reads the widget again by id so the disk check runs on the stored record
                    // rather than on the listener's object.
                    tryShowWidget(downloadedWidget.mId);
                }
            });
        }
    }

    private void showImage(Widget widget) throws Exception {
        ImageView imageView = (ImageView) findViewById(R.id.image_clipping_image);
        // decodeFile reads the whole file at full size into one bitmap.
        imageView.setImageBitmap(BitmapFactory.decodeFile(widget.getFilePath()));
        imageView.setVisibility(View.VISIBLE);
    }
}
