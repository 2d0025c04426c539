/*
 * Shows an incoming job offer to the driver, fills the screen from the Book passed in the
 * launching intent, and runs a countdown that declines the offer by itself when it ends. Accepting
 * or declining sends a RequestEvent through callSocket. Replies come back through
 * onSocketResponse, keyed by the same action name, and lead to BookDB updates, a jump to the main
 * screen, or a message followed by finish. mIsAccepted links the accept click, the decline path
 * and the reply handlers: while it is true, declining sends no "deny". onDestroy stops the sound
 * and vibration, cancels the timer and sends a queue event for the book.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.DateUtil;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;
import com.mivitra.taxidriver.client.core.utils.SoundUtil;

import java.util.Date;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends DriverActivity {
    /**
     * Intent extra key under which the caller puts the Serializable Book that onCreate reads.
     */
    public static final String REQUEST_JOB = "rq";
    private Book mBook;
    private CountDownTimer mDownTimer;
    /**
     * Set to true when an accept is sent. It returns to false when an "accept" or "acceptPre"
     * reply or a network error arrives, so a later decline sends "deny" again.
     */
    private boolean mIsAccepted = false;

    @Inject
    ActionBar mActionBar;

    @InjectView(R.id.tvCountDown)
    TextView tvCountDown;

    public boolean isIsAccepted() {
        return mIsAccepted;
    }

    public void setIsAccepted(boolean isIsAccepted) {
        mIsAccepted = isIsAccepted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int flags = getIntent().getFlags();
        // When the activity is relaunched from recents, it does not read the intent's book. It
        // goes to QUpMainActivity with FragmentEvent(1) and CLEAR_TOP, the same as goToHome, and
        // finishes.
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
            Intent push = new Intent(RequestActivity.this,QUpMainActivity.class);
            FragmentEvent event = new FragmentEvent(1);
            push.putExtra("event",event);
            push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(push);
            finish();
        } else {
            mBook = (Book) getIntent().getSerializableExtra(REQUEST_JOB);
            initRequest(mBook);
            // CountDownTimer takes milliseconds, so the offer interval is taken as ms. For
            // example, "30000" gives a 30 s window with a tick each second; integer division
            // truncates, so a tick at 29999 ms shows 29.
            final int countDownNum = Integer.parseInt(mBook.getOfferInterval());
            mDownTimer = new CountDownTimer(countDownNum, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    tvCountDown.setText(String.valueOf(millisUntilFinished/1000));
                }

                @Override
                public void onFinish() {
                    // When the countdown runs out, the offer is declined, as if No had been
                    // tapped.
                    onNoClick();
                }
            }.start();
            SoundUtil.soundRequest(this);
            SoundUtil.vibrate(this);
            // Up navigation is off, so the screen is left through Yes, No, Back or the timer.
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.request_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a request that arrives while the device sleeps still wakes it.
        turnOnScreen();
    }

    void turnOnScreen() {
        // turn on screen
        PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);
        // The window flags are added only when the screen is off. They let the activity show over
        // the keyguard and switch the display on.
        if (!powermanager.isScreenOn()) {
            // turn on screen
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private void initRequest(Book mBook) {
        ((TextView)findViewById(R.id.tvCarType)).setText(mBook.getVehicleType());
        // The "--- ---" name placeholder is skipped, which leaves the layout's default passenger
        // text.
        if (!mBook.getPsgName().equals("--- ---"))
            ((TextView)findViewById(R.id.tvPassRequest)).setText(mBook.getPsgName());
        ((TextView)findViewById(R.id.tvNote)).setText(mBook.getNote());

        // An empty pickup business name hides its view instead of showing a blank line.
        if (!TextUtils.isEmpty(mBook.getPickup().getBusinessName())) {
            ((TextView)findViewById(R.id.tvBusinessFromRequest)).setText(mBook.getPickup().getBusinessName());
        } else {
            findViewById(R.id.tvBusinessFromRequest).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.tvAddressFromRequest)).setText(mBook.getPickup().getAddress());

        // A non-empty pickup time marks a booking in advance: the title changes, the ETA container
        // is hidden and the formatted time is shown.
        if (!TextUtils.isEmpty(mBook.getPickUpTime())) {
            setTitle(R.string.in_advance);
            //hide eta
            findViewById(R.id.containETA).setVisibility(View.GONE);
            String time = DateUtil.formatDate(mBook.getPickUpTime());
            ((TextView)findViewById(R.id.tvTimeRequest)).setText(time);
        } else {
            setTitle(R.string.on_demand);
        }
        // Dividing by 60 and labelling the result as minutes treats the estimate as seconds. For
        // example, 390 becomes 6.5 before it is rounded to 0 decimals.
        if (!TextUtils.isEmpty(String.valueOf(mBook.getEstimate()))) {
            String timeEs = NumberUtil.roundNumber(mBook.getEstimate()/60.0F,0);
            ((TextView)findViewById(R.id.tvTimeFromCar)).setText(timeEs +" "+ getString(R.string.minutes));
        }
        if (!TextUtils.isEmpty(String.valueOf(mBook.getDistance()))) {
            // The fleet's distance unit picks the conversion of the distance from metres.
            String unitDistance = FleetInfoDB.getInstance(this).getUnitDistance();
            if (!TextUtils.isEmpty(unitDistance)) {
                // For "mi", metres are divided by 1609.344, so 3218.688 gives 2.00. Any other
                // non-empty unit uses km: 2500 / 1000 gives 2.5 before rounding to 2 places.
                if (unitDistance.equals("mi")) {
                    // metres to miles
                    double distance = mBook.getDistance() / 1609.344;
                    String distanceEs = NumberUtil.roundNumber(distance,2);
                    ((TextView)findViewById(R.id.tvDisFromCar)).setText(distanceEs +" "+ getString(R.string.mile));
                } else {
                    String distanceEs = NumberUtil.roundNumber(mBook.getDistance()/1000.0F,2);
                    ((TextView)findViewById(R.id.tvDisFromCar)).setText(distanceEs +" "+ getString(R.string.km));
                }
            } else {
                // With no unit stored, the distance is shown in km.
                String distanceEs = NumberUtil.roundNumber(mBook.getDistance()/1000.0F,2);
                ((TextView)findViewById(R.id.tvDisFromCar)).setText(distanceEs +" "+ getString(R.string.km));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs however the screen closed: by accept, decline, timeout or redirect.
        SoundUtil.stopSound();
        SoundUtil.stopVibrate();
        cancelTimer();
        // Sent on every destroy, whatever the outcome of the offer.
        callRemoveQueue();
    }

    private void cancelTimer(){
        // mDownTimer is null when onCreate took the history redirect branch.
        if ( mDownTimer != null)
            mDownTimer.cancel();
    }
    private void callRemoveQueue() {
        RequestEvent event = new RequestEvent(mBook, this);
        event.setMode(RequestEvent.CALL_QUEUE_BOOK);
        callSocket(event);
    }

    @OnClick(R.id.btnYes)
    void onAcceptClick() {
        // The timer is cancelled first, so the automatic decline cannot fire while the accept
        // reply is pending.
        cancelTimer();
        mIsAccepted = true;
        Messages.showProgress(this);
        RequestEvent event;
        // A reservation sends "acceptPre" instead of "accept". That string is also the key its
        // reply arrives under in onSocketResponse.
        if (!mBook.isReservation())
            event = new RequestEvent(mBook.getBookId(), "accept", this);
        else
            event = new RequestEvent(mBook.getBookId(), "acceptPre", this);
        event.setMode(RequestEvent.WITH_OUT_ERROR);
        callSocket(event);

    }

    /**
     * Used for the No button, for Back and for timer expiry.
     */
    @OnClick(R.id.btnNo)
    void onNoClick() {
        // "deny" is held back while an accept is pending. The local book row is deleted and the
        // screen closes in both cases.
        if (!mIsAccepted) {
            // The listener is null, and onSocketResponse ignores a "deny" reply anyway.
            final RequestEvent event = new RequestEvent(mBook.getBookId(), "deny", null);
            event.setMode(RequestEvent.WITH_OUT_ERROR);
            callSocket(event);
        }
        BookDB.getInstance(this).deleteBook(mBook.getBookId());
        finish();
    }

    @Override
    public void onBackPressed() {
        onNoClick();
    }

    private void onAcceptResponse(Object res) {
        // The reply to "accept" is an Integer result code. Other values match no case and leave
        // the screen open.
        Integer result = (Integer)res;
        switch (result) {
            // 1 stores the book as BOOKED, starts the trip and returns to the main screen.
            case 1:
                //start trip
                BookDB.getInstance(this).updateStatusAndStartTrip(mBook.getBookId(),Book.BOOKED);
                goToHome();
                break;
            // 2 means the job details changed: the local copy is dropped and the screen closes.
            case 2:
                BookDB.getInstance(this).deleteBook(mBook.getBookId());
                Messages.showToast(this, R.string.accept_job_detail_changed, false);
                finish();
                break;
            // 3 is a timeout. The restarted timer runs the full interval again; if the dialog is
            // still open when it ends, onNoClick sends "deny" and finishes.
            case 3:
                if (mDownTimer != null)
                    mDownTimer.start();
                BookDB.getInstance(this).deleteBook(mBook.getBookId());
                Messages.showMessage(this, R.string.accept_job_time_out, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * CLEAR_TOP brings an existing QUpMainActivity to the top. FragmentEvent(1) picks the home
     * view and goToMyTrips uses 4.
     */
    private void goToHome() {
        Intent push = new Intent(RequestActivity.this,QUpMainActivity.class);
        FragmentEvent fEvent = new FragmentEvent(1);
        push.putExtra("event",fEvent);
        push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(push);
        finish();
    }

    private void goToMyTrips() {
        Intent push = new Intent(RequestActivity.this,QUpMainActivity.class);
        FragmentEvent fEvent = new FragmentEvent(4);
        push.putExtra("event",fEvent);
        push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(push);
        finish();
    }

    @Override
    public void onSocketResponse(String key, Object res) {
        // Keys are the action names given to RequestEvent. "deny" needs no handling.
        switch (key) {
            case "accept":
                // The pending flag is cleared before the result is handled, so a decline made
                // afterwards sends "deny".
                mIsAccepted = false;
                Messages.closeMessage();
                onAcceptResponse(res);
                break;
            case "deny":
                break;
            case "acceptPre":
                mIsAccepted = false;
                Messages.closeMessage();
                onAcceptPreResponse(res);
                break;
            case "startTrip":
                onStartTripResponse(res);
                break;
        }
    }

    private void onStartTripResponse(Object res) {
        final JSONObject object = (JSONObject) res;
        // If "code" is missing, code stays 0 and the default branch shows the error and deletes
        // the book.
        int code = 0;
        try {
            code = object.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 1 starts the trip as BOOKED; 2 and 3 show their own message; every other value deletes
        // the book and shows the generic error.
        switch (code) {
            case 1:
                BookDB.getInstance(this).updateStatusAndStartTrip(mBook.getBookId(),Book.BOOKED);
                goToHome();
                break;
            case 2:
                BookDB.getInstance(this).deleteBook(mBook.getBookId());
                Messages.showMessage(this, R.string.has_other_job, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
                break;
            case 3:
                BookDB.getInstance(this).deleteBook(mBook.getBookId());
                Messages.showMessage(this, R.string.driver_is_book_off, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
                break;
            default:
                BookDB.getInstance(this).deleteBook(mBook.getBookId());
                Messages.showMessage(this, R.string.error_cancel_job, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
                break;
        }
    }

    private void onAcceptPreResponse(Object res) {
        final JSONObject object = (JSONObject) res;
        // Starts at 3, so a reply without "code" is handled as a timeout.
        int code = 3;
        try {
            code = object.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (code) {
            case 1:
                try {
                    // start=true means the trip begins now: a "startTrip" request follows, and its
                    // reply is handled in onStartTripResponse. Otherwise the booking is stored as
                    // CONFIRM, a calendar reminder is added, and the screen goes home or to trips
                    // depending on isCancelTripOnWay.
                    boolean start = object.getBoolean("start");
                    if (start) {
                        final RequestEvent event = new RequestEvent(mBook.getBookId(), "startTrip", this);
                        callSocket(event);
                    } else {
                        BookDB.getInstance(this).updateStatus(mBook.getBookId(), Book.CONFIRM);
                        addRemind();
                        boolean isCancel = BookDB.getInstance(this).isCancelTripOnWay();
                        if (isCancel)
                            goToHome();
                        else
                            goToMyTrips();
                    }
                } catch (Exception e) {
                    BookDB.getInstance(this).updateStatus(mBook.getBookId(), Book.CONFIRM);
                    addRemind();
                    boolean isCancel = BookDB.getInstance(this).isCancelTripOnWay();
                    if (isCancel)
                        goToHome();
                    else
                        goToMyTrips();
                }
                break;
            case 2:
                BookDB.getInstance(this).deleteBook(mBook.getBookId());
                // Restarting the timer means that if the message is not dismissed, expiry declines
                // the offer and finishes.
                mDownTimer.start();
                Messages.showMessage(this, R.string.accept_job_by_other_driver, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
                break;
            case 3:
            // Codes 3 and 4 share the timeout message.
            case 4:
                BookDB.getInstance(this).deleteBook(mBook.getBookId());
                mDownTimer.start();
                Messages.showMessage(this, R.string.accept_job_time_out, new Messages.Listener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                });
                break;
        }
    }

    private void addRemind() {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        // The pickup time of the reservation becomes the start of the calendar event.
        Date startDate = DateUtil.parseDate(mBook.getPickUpTime());
        values.put(CalendarContract.Events.DTSTART, startDate.getTime());
        values.put(CalendarContract.Events.TITLE, getString(R.string.title_reminder,mBook.getBookId()));
        values.put(CalendarContract.Events.DESCRIPTION, mBook.getNote());
        values.put(CalendarContract.Events.EVENT_LOCATION, mBook.getPickup().getAddress());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // The event is written to calendar ID 1.
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        values.put(CalendarContract.Events.DURATION, "+P0H");
        values.put(CalendarContract.Events.HAS_ALARM, true);
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        // get the event ID that is the last element in the Uri
        int driverAlert = FleetInfoDB.getInstance(this).getDriverAppAlert();
        // The fleet's driver alert value times 60 is stored as the reminder's minutes before the
        // event; 2 gives 120.
        int defaultReminder = driverAlert*60;
        long eventID = 0;
        if (uri != null) {
            try {
                // The event row ID is the last path segment of the URI returned by the insert. A
                // null URI skips the reminder, and a parse or insert failure is swallowed.
                eventID = Long.parseLong(uri.getLastPathSegment());
                ContentValues reminders = new ContentValues();
                reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
                reminders.put(CalendarContract.Reminders.METHOD,
                        CalendarContract.Reminders.METHOD_ALERT);
                //minutes is custom
                reminders.put(CalendarContract.Reminders.MINUTES, defaultReminder);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
            }catch (Exception ex) {

            }
        }
    }
    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
        // After a network error the accept is no longer pending, so declining sends "deny" again.
        mIsAccepted = false;
    }

}
