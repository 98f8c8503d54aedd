/*
 * Shows one zoomable image per page from a list of image URLs. A page uses the file already stored
 * for its URL if there is one. Otherwise it downloads the image on a background thread, stores it
 * through Notification.saveDataForURL, and then shows it from the main thread. Pages are added to
 * the pager's container when created and removed when destroyed.
 */
package fr.norroto.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NotificationPagerAdapter extends PagerAdapter {

    Context context;
    LayoutInflater mLayoutInflater;
    /**
     * One URL string per page; its length is the page count.
     */
    String[] images;
    private int m_ActivePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;

    public NotificationPagerAdapter(Context context, String[] images) {
        this.context = context;
        this.images = images;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast assumes the root of notification_pager_item is a LinearLayout, as destroyItem
        // does too.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.notification_pager_item, container, false);
        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView)itemView.findViewById(R.id.imageViewMain);
        // Caps zoom at four times the image's scale.
        imageView.setMaxScale(4f);

        try {
            // A malformed URL is printed and the page is still added, with no image.
            final URL url = new URL(images[position]);
            if(Notification.dataExistsForURL(container.getContext(), url)) imageView.setImage(ImageSource.uri(Notification.storePathForURL(container.getContext(), url)));
            else {
                // The download runs off the main thread, because Android rejects network access on
                // the UI thread. The executor is shut down once the download has run.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only an HTTP 200 response is saved. Any other code, or an
                            // IOException, leaves the page blank.
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");
                            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedInputStream buffer = new BufferedInputStream(urlConnection.getInputStream());
                                if(Notification.saveDataForURL(container.getContext(),buffer,url)) {
                                    // Views may only be touched on the main thread, so the image
                                    // is set from a task posted to the main looper. The file is
                                    // checked again before it is used.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(Notification.dataExistsForURL(container.getContext(), url)) {
                                                String FilenameThumbnail = Notification.storePathForURL(container.getContext(), url);
                                                imageView.setImage(ImageSource.uri(FilenameThumbnail));
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                executorService.shutdown();
            }
        }catch(MalformedURLException e) {
            e.printStackTrace();
        }



        // The view must be in the container before it is returned, because the pager matches pages
        // to views through isViewFromObject.
        Objects.requireNonNull(container).addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are the page index as text, for example "0" for the first page.
        return Integer.toString(position);
    }

    private static class CompatibilityVersion {
        public static int numberOfPointers(MotionEvent motionEvent) {
            return motionEvent.getPointerCount();
        }
        public static int getId(MotionEvent motionEvent, int pointerIndex) {
            return motionEvent.getPointerId(pointerIndex);
        }
        public static int findIndex(MotionEvent motionEvent, int pointerId) {
            return motionEvent.findPointerIndex(pointerId);
        }
    };
}
