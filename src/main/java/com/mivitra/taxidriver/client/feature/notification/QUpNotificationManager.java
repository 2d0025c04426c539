/*
 * Shows the app's status-bar notifications and relays trip events on an Otto bus. Each public push
 * method builds an Intent for a target screen, and pushNotification wraps it in a PendingIntent,
 * builds a big-text notification with sound, vibration and lights, clears this app's earlier
 * notifications and posts the new one under one fixed tag and id. Every context use goes through
 * getContext, which prefers the current DriverActivity instance over the constructor's context, so
 * database lookups, intents and the system notification service use a live activity whenever one
 * exists.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.library.util.DeviceUtil;
import com.squareup.otto.Bus;

public class QUpNotificationManager {

    /**
     * Used as the notification tag; paired with id 0, each new notification takes the place of the
     * one before it.
     */
    public static final String TAG = "direct_tag";

    private Bus mBus;
    /**
     * Fallback used only while DriverActivity.getInstance() returns null.
     */
    private Context mContext;

    public QUpNotificationManager(Context context, Bus bus) {
        mBus = bus;
        mContext = context;
    }

    public Context getContext() {
        if (DriverActivity.getInstance() != null) {
            return DriverActivity.getInstance();
        } else {
            return mContext;
        }
    }

    public Bus getBus() {
        return mBus;
    }

    /**
     * Swaps the bus that pushNotificationToHome posts to; every later post goes to the bus set
     * here.
     */
    public void setBus(Bus mBus) {
        this.mBus = mBus;
    }

    /**
     * Reads the stored booking and notifies only when its status is Book.ENGAGED; with no booking
     * or any other status nothing is shown and the message is dropped.
     */
    public void pushNotificationBook(String message) {
        BookDB db = BookDB.getInstance(getContext());
        Book mBook = db.getBooking();
        if (mBook != null) {
            switch (mBook.getStatus()) {
                case Book.ENGAGED:
                    Intent intent = new Intent(getContext(), QUpMainActivity.class);
                    intent.putExtra("event", new FragmentEvent(1));
                    // If the target activity is already in the task, the activities above it are
                    // closed so it comes to the front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pushNotification(message, intent);
                    break;

            }
        }
    }

    public void pushNotificationMessage(String message) {
        Intent intent = new Intent(getContext(), MessagesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushNotification(message, intent);
    }

    public void pushNotificationNewInbox(Inbox inbox, String message) {
        Intent intent = new Intent(getContext(), QUpMainActivity.class);
        // The Inbox travels inside the FragmentEvent extra, so the opened screen receives the item
        // the notification is about.
        FragmentEvent event = new FragmentEvent(2, inbox);
        intent.putExtra("event", event);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushNotification(message, intent);
    }

    /**
     * Both events go to the bus first so on-screen subscribers update, and a notification follows
     * only when DeviceUtil reports the app is not visible; with the app in the foreground the
     * events are posted and nothing appears in the status bar.
     */
    public void pushNotificationToHome(final String message, TripEvent event, UpdateBookEvent updateBookEvent) {
        mBus.post(event);
        mBus.post(updateBookEvent);
        boolean isAppVisible = DeviceUtil.isAppVisible(getContext());
        if (!isAppVisible) {
            Intent intent = new Intent(getContext(), QUpMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("event", new FragmentEvent(1));
            pushNotification(message, intent);
        }
    }

    private void pushNotification(String message, Intent intent) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching the
        // same target and makes a new one, so tapping delivers the newest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // use system default sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(getContext().getString(R.string.app_name))
                .bigText(message);
        // Vibration timings are milliseconds alternating off and on, starting with the delay: wait
        // 1000, vibrate 1000, wait 1000, vibrate 1000, wait 1000. Lights blink red for 3000 ms on
        // and 3000 ms off. Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext())
                .setTicker(message)
                .setContentTitle(getContext().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setSound(soundUri)
                .setStyle(style)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's notifications first, so at most one from this class is on
        // screen at a time.
        notificationManager.cancelAll();
        notificationManager.notify(TAG, 0, mBuilder.build());
    }
}
