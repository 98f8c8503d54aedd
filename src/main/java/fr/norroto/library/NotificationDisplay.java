/*
 * Activity that shows one notification, passed as the serializable "notification" extra: its
 * title, date and body in text views, and a pager with one page per URL listed in its manifest's
 * "medias" array. It runs full screen and counts itself in the application's focus counter between
 * onResume and onPause. It closes when a "finish" broadcast arrives, through a receiver registered
 * in onCreate and unregistered in onDestroy.
 */
package fr.norroto.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the "notification" extra: its title, date and body, and one page per URL of its
 * manifest's "medias", each image downloaded once then read from storage.
 */
public class NotificationDisplay extends Activity {
    private Application m_p_Application;
    private BroadcastReceiver m_FinishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        m_p_Application = (Application) getApplication();

        setTitle(R.string.notification_display_title);
        setContentView(R.layout.notification_display);

        Notification l_Notification = (Notification) getIntent().getSerializableExtra("notification");
        // Stays empty when the extra is missing or the manifest has no media array, so the pager
        // gets zero pages rather than null.
        String[] l_Medias = new String[0];
        if (l_Notification != null) {
            ((TextView) findViewById(R.id.notification_display_title)).setText(l_Notification.getTitle());
            ((TextView) findViewById(R.id.notification_display_date)).setText(l_Notification.getDate());
            ((TextView) findViewById(R.id.notification_display_body)).setText(l_Notification.getBody());

            // Entries without an URL are skipped
            Object l_MediasObject = l_Notification.getManifest("medias");
            if (l_MediasObject instanceof JSONArray) {
                JSONArray l_MediasJSON = (JSONArray) l_MediasObject;
                ArrayList<String> l_MediasList = new ArrayList<String>();
                for (int i = 0; i < l_MediasJSON.length(); i++) {
                    try {
                        // Kept URLs follow the array order, with skipped entries simply absent, so
                        // page 0 is the first valid entry.
                        l_MediasList.add(l_MediasJSON.getJSONObject(i).getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Passing a zero-length array makes toArray return a new array sized to the list.
                l_Medias = l_MediasList.toArray(l_Medias);
            }
        }

        ViewPager l_ViewPager = (ViewPager) findViewById(R.id.notification_display_pager);
        l_ViewPager.setAdapter(new NotificationPagerAdapter(this, l_Medias));

        // Any "finish" broadcast closes this screen
        m_FinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // The export flag exists from Android 13 (TIRAMISU) onward, and RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out; older versions take the call without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            DisplayApi.registerReceiver(this, m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
        }
    }

    @Override
    protected void onResume() {
        // Paired with the decrement in onPause, so the counter goes up and down once per visible
        // period of this screen.
        m_p_Application.incCounterFocus();
        super.onResume();
    }

    @Override
    protected void onPause() {
        m_p_Application.decCounterFocus();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate; a receiver left registered would keep this
        // destroyed activity alive.
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;
        super.onDestroy();
    }
}
