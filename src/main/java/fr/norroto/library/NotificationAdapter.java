/*
 * Adapts one group of notifications to rows that show a thumbnail, a title and a date, and can
 * collapse the whole group to zero rows without dropping its items. getView reads the row's
 * "thumbnail" manifest value as a URL. If Notification already holds data for that URL, the stored
 * file is decoded; otherwise download queues one fetch and a placeholder drawable is shown. A
 * fetch whose data is saved posts a redraw to the main thread, so getView runs again and now finds
 * the stored file. A URL stays in m_Requested even after a failed fetch, so this adapter never
 * retries it.
 */
package fr.norroto.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The notification rows of one server group: thumbnail, title and date. A collapsed group shows
 * no rows. A thumbnail is downloaded once, in the background, into Notification's storage and
 * read from there afterwards.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {

    private final LayoutInflater m_Inflater;
    /**
     * Bound to the main looper, so the redraw after a download runs on the thread that owns the
     * list.
     */
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so downloads run one at a time in the order the rows asked for them.
     */
    private final ExecutorService m_Executor = Executors.newSingleThreadExecutor();
    // Thumbnails being downloaded or already tried, so each is asked only once
    private final HashSet<String> m_Requested = new HashSet<String>();
    /**
     * When true, getCount reports 0 so the list shows no rows, while the underlying items are
     * kept.
     */
    private boolean m_Collapse = false;

    public NotificationAdapter(Context context, int resource, ArrayList<Notification> notifications) {
        super(context, resource, notifications);
        m_Inflater = LayoutInflater.from(context);
    }

    public void collapseExpand() {
        m_Collapse = !m_Collapse;
        notifyDataSetChanged();
    }

    public boolean isCollapse() {
        return m_Collapse;
    }

    /**
     * Removes the row at this position of the group.
     */
    public boolean deleteItem(int position) {
        // Checks against super.getCount() so that a row can still be deleted while the group is
        // collapsed, when getCount() returns 0.
        if (position < 0 || position >= super.getCount()) {
            return false;
        }
        remove(getItem(position));
        return true;
    }

    @Override
    public int getCount() {
        return m_Collapse ? 0 : super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the ids of later rows shift down by one when a row is
        // deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, which is safe because the title, the date and the image
        // are all set again below on every call.
        View view = convertView;
        if (view == null) {
            view = m_Inflater.inflate(R.layout.notification_item, parent, false);
        }

        Notification notification = getItem(position);
        ((TextView) view.findViewById(R.id.notification_item_title)).setText(notification.getTitle());
        ((TextView) view.findViewById(R.id.notification_item_date)).setText(notification.getDate());

        ImageView imageView = (ImageView) view.findViewById(R.id.notification_item_thumbnail);
        Bitmap bitmap = null;
        // Only a String value is tried; a missing or non-string thumbnail falls through to the
        // placeholder.
        Object thumbnail = notification.getManifest("thumbnail");
        if (thumbnail instanceof String) {
            try {
                // A malformed or otherwise unusable URL is only logged, and the row keeps the
                // placeholder.
                URL url = new URL((String) thumbnail);
                // A stored thumbnail is decoded synchronously on this thread; otherwise the
                // placeholder stays until the redraw that follows a successful download.
                if (Notification.dataExistsForURL(getContext(), url)) {
                    bitmap = BitmapFactory.decodeFile(Notification.storePathForURL(getContext(), url));
                } else {
                    download(url);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.no_image);
        }

        return view;
    }

    // Stores the thumbnail, then redraws the rows so it shows
    private void download(final URL url) {
        // add returns false for a URL seen before, so a row that is redrawn many times queues at
        // most one download.
        if (!m_Requested.add(url.toString())) {
            return;
        }
        // Read on the calling thread and captured for the worker, which needs it to save the data.
        final Context context = getContext();
        m_Executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Only an HTTP 200 whose body Notification manages to save triggers a redraw;
                    // any other status or a failed save leaves the placeholder.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                            && Notification.saveDataForURL(context, new BufferedInputStream(urlConnection.getInputStream()), url)) {
                        m_Handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including after an exception, so no connection is left
                    // open.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
    }
}
