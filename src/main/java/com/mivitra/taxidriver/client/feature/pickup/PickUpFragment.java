/*
 * Shows one booking's pick-up screen for the driver and sends the driver's actions on it to the
 * server. onViewCreated takes the booking from saved state, arguments or BookDB, and initBook
 * fills the views and chooses between the not-started and started-trip layouts. Button handlers
 * confirm, open a progress message and send a RequestEvent through callSocket with an api name.
 * onSocketResponse closes the message and dispatches by that name to response methods that update
 * book and BookDB and open QUpMainActivity, while cancel results arrive separately on the event
 * bus. The static pressArriveTime lets initBook keep Arrived locked for 30 seconds after a press
 * even in a new fragment instance.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.app.event.ToolBarNavigationEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.utils.DateUtil;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.CancelResultEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickUpFragment extends DriverFragment{

    /**
     * These fields are assigned and cleared by PickUpFragment$$ViewInjector, so they stay
     * package-visible rather than private.
     */
    @InjectView(R.id.btnArrived) Button mButtonArrived;
    @InjectView(R.id.tvCustomerName) TextView mCustomerNameView;
    @InjectView(R.id.tvTimePickUp) TextView mTimePickUpView;
    @InjectView(R.id.tvNote) TextView mNoteView;
    @InjectView(R.id.tvBusinessFrom) TextView mBusinessFromView;
    @InjectView(R.id.tvAddressFrom) TextView mAddressFromView;
    @InjectView(R.id.tvFlightInfo) TextView mFlightView;
    @InjectView(R.id.containPickUp) LinearLayout mContainPickUpView;
    @InjectView(R.id.btnMessage) ImageButton mButtonMessage;
    @InjectView(R.id.startTrip) Button startTrip;

    /**
     * One key serves the fragment arguments, the saved state bundle and the extra handed to
     * NavigationActivity.
     */
    public final static String BOOK = "book";

    /**
     * Replaced on TripEvent updates; most click handlers and response methods dereference it
     * directly, so it must be set before any of them run.
     */
    private Book book;

    // Time of the last Arrived press, shared across fragment instances
    public static long pressArriveTime;

    /**
     * Restore order: saved state beats arguments, which beat the booking stored in BookDB, so a
     * recreated fragment keeps showing the booking it had even if its arguments differ.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            book = (Book) savedInstanceState.getSerializable(BOOK);
        } else if (getArguments() != null) {
            book = (Book) getArguments().getSerializable(BOOK);
        } else {
            book = BookDB.getInstance(getActivity()).getBooking();
        }
        // initBook touches the injected views, so it runs only here, after the view exists.
        initBook();
    }

    /**
     * Otto subscriber; only ACTION_UPDATE_BOOK is handled, replacing the booking and redrawing
     * everything, while any other action is ignored.
     */
    @Subscribe
    public void updateBook(TripEvent event){
        switch (event.getAction()){
            case TripEvent.ACTION_UPDATE_BOOK:
                book = (Book) event.getObject();
                initBook();
                break;
        }
    }

    /**
     * Action 1 opens QUpMainActivity with FragmentEvent(4), the same target as goMyTrips;
     * CLEAR_TOP removes any activities above an existing instance.
     */
    @Subscribe
    public void updateActionBar(ToolBarNavigationEvent event){
        switch (event.getAction()){
            case 1:
                Intent intent = new Intent(getActivity(), QUpMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("event", new FragmentEvent(4));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.pickup_activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Storing book lets onViewCreated restore it after recreation; book must not be null here
        // because its id is logged.
        outState.putSerializable(BOOK, book);
        Log.i(TAG, "onSaveInstanceState :"+book.getBookId());
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.btnNavigation)
    void onNavigationClick() {
        Intent intent = new Intent(getActivity(), NavigationActivity.class);
        intent.putExtra(BOOK, book);
        startActivity(intent);
    }

    @OnClick(R.id.btnCall)
    void onCallClick() {
        try {
            String phone = FleetInfoDB.getInstance(getActivity()).getPhone();
            // Call the passenger unless the booking status is 5, where the fleet phone is used
            if (book.getStatus() != Book.CONFIRM) {
                phone = book.getPsgPhone();
                // With an empty passenger phone a toast is shown and nothing is dialed.
                if (TextUtils.isEmpty(phone)) {
                    Messages.showToast(getActivity(), R.string.none_phone, false);
                    return;
                }
            }
            String uri = "tel: " + phone;
            // ACTION_CALL dials without user confirmation and needs the CALL_PHONE permission; any
            // exception, such as a denied permission, is caught and only printed.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            startActivity(callIntent);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btnNoShow)
    void onNoShowClick() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_no_show, new Messages.Listener() {
            @Override
            public void onClick() {
                // The no-show request is sent only after confirmation; its answer reaches
                // onNoShowResponse through onSocketResponse.
                callSocket(book.getBookId(), "noShow");
            }
        });
    }

    /**
     * The progress dialog opens only after the driver confirms. The answer is handled in
     * onStartTripResponse.
     */
    @OnClick(R.id.startTrip)
    void onStartTripClick() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_start_trip, new Messages.Listener() {
            @Override
            public void onClick() {
                Messages.showProgress(getActivity());
                RequestEvent event = new RequestEvent(book.getBookId(), "startTrip", PickUpFragment.this);
                callSocket(event);
            }
        });
    }

    @OnClick(R.id.btnCancel)
    void onCancelClick() {
        Messages.showMessageConfirm(getActivity(), R.string.comfirm_cancel, new Messages.Listener() {
            @Override
            public void onClick() {
                // The cancel answer does not come through onSocketResponse but as a
                // CancelResultEvent handled in onCancelResponse.
                sendCancelRequest();
            }
        });
    }

    @OnClick(R.id.btnArrived)
    protected void onArrivedClick() {
        // The button is disabled and dimmed before sending so it cannot be pressed again;
        // enableArrived restores it 30000 ms later, and the press time is recorded so a recreated
        // fragment's initBook continues the same lockout.
        mButtonArrived.setClickable(false);
        mButtonArrived.setAlpha(0.35f);
        callSocket(book.getBookId(), "arrive");
        mButtonArrived.postDelayed(enableArrived, 30000);

        pressArriveTime =  System.currentTimeMillis();
    }

    @OnClick(R.id.btnMessage)
    protected void onMessagesClick() {
        Intent intent = new Intent(getActivity(),MessagesActivity.class);
        startActivityForResult(intent, 1001);
    }

    @OnClick(R.id.btnPickUp)
    protected void onPickUpClick() {
        Messages.showMessageConfirm(getActivity(), R.string.confirm_pick_up, new Messages.Listener() {
            @Override
            public void onClick() {
                callSocket(book.getBookId(), "pickup");
            }
        });
    }

    /**
     * Every request sent through here opens a progress message first; onSocketResponse closes it
     * when the answer arrives, and this fragment is passed as the receiver of that answer.
     */
    private void callSocket(String bookId, String api) {
        Messages.showProgress(getActivity());
        RequestEvent event = new RequestEvent(bookId, api, this);
        callSocket(event);
    }

    @Override
    public void onSocketResponse(String api, Object data) {
        // The open message is closed for every api, including "arrive", which needs nothing
        // further, and for names not listed.
        Messages.closeMessage();
        switch (api) {
            case "pickup":
                onPickupResponse(data);
                break;
            case "noShow":
                onNoShowResponse(data);
                break;
            case "startTrip":
                onStartTripResponse(data);
                break;
            case "getMaskedPhoneNumber":
                onGetPhoneResponse(data);
                break;
            case "arrive":
                break;
        }
    }

    /**
     * Expects a JSONArray whose first element is the phone; an empty array or empty string leaves
     * psgPhone as it was, and a wrong type is caught. The stored number is what onCallClick dials
     * when the status is not Book.CONFIRM.
     */
    private void onGetPhoneResponse(Object data){
        try{
            JSONArray jsonArray = (JSONArray) data;
            if(jsonArray.length() > 0){
                String phone = jsonArray.getString(0);
                if(!TextUtils.isEmpty(phone)){
                    book.setPsgPhone(phone);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    private void onStartTripResponse(Object data) {
        JSONObject jsonObject = (JSONObject) data;
        // code stays 0 when "code" is missing, which falls to the default error; for example
        // {"code":2} shows has_other_job.
        int code = 0;
        try {
            code = jsonObject.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (code){
            case 1:
                // Success marks the trip started both in memory and in BookDB, drops the booking's
                // reminder, then switches to the same layout initBook uses for a started trip.
                book.setStatus(Book.BOOKED);
                book.setIsStartTrip(true);
                BookDB.getInstance(getActivity()).updateStatusAndStartTrip(book.getBookId(), Book.BOOKED);
                HandleServerAction.deleteRemind(getActivity(), book.getBookId());
                // The title and visibility changes go through runOnUiThread because Android views
                // may only be changed on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(WordUtils.capitalize(getString(book.getStatusString())));
                        mContainPickUpView.setVisibility(View.VISIBLE);
                        mButtonMessage.setVisibility(View.VISIBLE);
                        startTrip.setVisibility(View.GONE);
                    }
                });
                break;
            case 2:
                Messages.showMessage(getActivity(), R.string.has_other_job);
                break;
            case 3:
                Messages.showMessage(getActivity(), R.string.driver_is_book_off);
                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    @Subscribe
    public void onCancelResponse(CancelResultEvent cancelEvent) {
        // The event carries an Integer result code, which is unboxed for the switch.
        switch ((Integer) cancelEvent.getObject()) {
            case 1:
                // For a started trip, code 1 does nothing in this branch, so the pending progress
                // opened by sendCancelRequest is not closed here.
                if (!book.isStartTrip()) {
                    Messages.closeMessage();
                    goMyTrips();
                }
                break;
            case 2:
                // The message fills in the booking id and pickup address, and only its OK button
                // leads to My Trips.
                Messages.showMessage(getActivity(), getString(R.string.inform_job_cancel_as_customer, book.getBookId(), book.getPickup().getAddress()), new Messages.Listener() {
                    @Override
                    public void onClick() {
                        goMyTrips();
                    }
                });
                break;
            case 3:
                // Two buttons: the first dials the fleet phone with ACTION_CALL, and the second,
                // with its empty listener, only dismisses the dialog.
                Messages.showMessageConfirm(getActivity(), R.string.inform_job_overtime_cancel, R.string.call, R.string.continue_ride,
                        new Messages.Listener() {
                            @Override
                            public void onClick() {
                                try {
                                    String phone = FleetInfoDB.getInstance(getActivity()).getPhone();
                                    String uri = "tel: " + phone;
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                                    startActivity(intent);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }, new Messages.Listener() {
                            @Override
                            public void onClick() {
                            }
                        }
                        );
                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    /**
     * goToHome and goMyTrips differ only in the FragmentEvent number, 1 versus 4, that
     * QUpMainActivity receives.
     */
    private void goToHome(){
        Intent intent = new Intent(getActivity(), QUpMainActivity.class);
        intent.putExtra("event", new FragmentEvent(1));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void goMyTrips(){
        Intent intent = new Intent(getActivity(), QUpMainActivity.class);
        intent.putExtra("event", new FragmentEvent(4));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Re-enables the Arrived button.
     */
    private Runnable enableArrived = new Runnable() {
        @Override
        public void run() {
            mButtonArrived.setAlpha(1.0f);
            mButtonArrived.setClickable(true);
        }
    };

    /**
     * Fills the views from the booking; keeps the Arrived button disabled
     * until 30 seconds have passed since it was last pressed.
     */
    private void initBook() {
        // Example: pressed 10 s ago gives sincePress = 10000, so the button is blocked and
        // re-enabled after 20000 ms. Within the last second (sincePress ≥ 29000) the button is left
        // enabled. With no press yet, pressArriveTime is 0, so sincePress is huge and nothing is
        // blocked.
        long sincePress = System.currentTimeMillis()-pressArriveTime;
        // sincePress is logged at error level on every redraw.
        Log.e(TAG, "pp :" + sincePress);
        if(sincePress < 29000){
            mButtonArrived.setClickable(false);
            mButtonArrived.setAlpha(0.35f);
            // re-enable once 30 seconds after the press have passed
            mButtonArrived.postDelayed(enableArrived, 30000 - sincePress);
        }
        // The title is the booking status's string resource, capitalized word by word.
        setTitle(WordUtils.capitalize(getString(book.getStatusString())));
        // When the name equals "--- ---", the view keeps its layout text.
        if (!book.getPsgName().equals("--- ---"))
            mCustomerNameView.setText(book.getPsgName());
        // Example: vehicle type "Sedan" with no pickup time shows "Sedan - " followed by the now
        // string; with a time, DateUtil.formatDate formats it after the dash.
        String veh = book.getVehicleType();
        if (!TextUtils.isEmpty(book.getPickUpTime()))
            veh += " - " + DateUtil.formatDate(book.getPickUpTime());
        else
            veh += " - "+getString(R.string.now);
        mTimePickUpView.setText(veh);
        // The notes label is always shown; the note text is appended only when it is not empty.
        String note = getString(R.string.notes)+": ";
        if (!TextUtils.isEmpty(book.getNote()))
            note += book.getNote();
        mNoteView.setText(note);
        if (!TextUtils.isEmpty(book.getAirline()))
            mFlightView.setText(book.getAirline()+" - "+book.getFlightNumber());
        else{
            mFlightView.setVisibility(View.GONE);
            // viGone is looked up in the activity rather than in this fragment's view and is
            // hidden together with the flight line.
            getActivity().findViewById(R.id.viGone).setVisibility(View.GONE);
        }
        // The business name line is hidden when the pickup has no business name.
        if(!TextUtils.isEmpty(book.getPickup().getBusinessName()))
            mBusinessFromView.setText(book.getPickup().getBusinessName());
        else mBusinessFromView.setVisibility(View.GONE);
        mAddressFromView.setText(book.getPickup().getAddress());
        // Not started: the pickup container and message button are hidden, the start-trip button
        // is shown and ToolBarNavigationEvent(0) is posted. Started: the container is shown and
        // the start button hidden.
        if (!book.isStartTrip()) {
            mContainPickUpView.setVisibility(View.GONE);
            mButtonMessage.setVisibility(View.GONE);
            startTrip.setVisibility(View.VISIBLE);
            mBus.post(new ToolBarNavigationEvent(0));
        } else {
            Log.e(TAG, "status - "+book.getStatus());
            // A booking with canceled equal to 1 opens a pending progress message while the screen
            // is shown.
            if (book.getCanceled() == 1){
                Messages.showProgress(getActivity(), R.string.pending);
            }
            // request the masked passenger phone number
            RequestEvent event = new RequestEvent(book.getFleetId(),"getMaskedPhoneNumber",this);
            callSocket(event);
            mContainPickUpView.setVisibility(View.VISIBLE);
            startTrip.setVisibility(View.GONE);
        }
    }

    private void onNoShowResponse(Object data) {
        JSONObject jsonObject = (JSONObject) data;
        try {
            // For code 1, if "onShift" is false the driver status 2 is stored in OperationDB and
            // posted as Operation(2), then the booking is deleted and home opens. A missing
            // "onShift" throws before deleteBook, so the booking is kept and nothing opens.
            switch (jsonObject.getInt("code")) {
                case 1:
                    if (!jsonObject.getBoolean("onShift")) {
                        OperationDB.getInstance(getActivity()).updateStatusDriver(2);
                        mBus.post(new Operation(2));
                    }
                    BookDB.getInstance(getActivity()).deleteBook(book.getBookId());
                    goToHome();
                    break;
                default:
                    Messages.showMessage(getActivity(), R.string.error_cancel_job);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onPickupResponse(Object data) {
        // Unlike the other responses, the data here is an Integer code rather than JSON.
        Integer code = (Integer) data;
        switch (code) {
            case 1:
                // On success a second request in PICK_UP mode is sent without a booking id,
                // tracking and messages are cleared, the status becomes ENGAGED in BookDB, and
                // QUpMainActivity opens with FragmentEvent(1) without the CLEAR_TOP flag that
                // goToHome sets.
                RequestEvent event = new RequestEvent();
                event.setMode(RequestEvent.PICK_UP);
                callSocket(event);
                BookDB.getInstance(getActivity()).cleanTrackingAndMessage();
                BookDB.getInstance(getActivity()).updateStatus(Book.ENGAGED);
                Intent intent = new Intent(getActivity(), QUpMainActivity.class);
                intent.putExtra("event", new FragmentEvent(1));
                startActivity(intent);
                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    private void sendCancelRequest() {
        // The pending progress opens before the request is built; onCancelResponse decides whether
        // to close it.
        Messages.showProgress(getActivity(), R.string.pending);

        // send bookId, plus isTimeout = true when the trip has not started

        JSONObject param = new JSONObject();
        try {
            param.put("bookId", book.getBookId());
            // isTimeout is added only for a trip that has not started; a started trip sends just
            // bookId.
            if (!book.isStartTrip()) {
                param.put("isTimeout", true);
            }
        } catch (JSONException e) {
            // A JSONException while filling param is only printed, and the request is still sent
            // with whatever was put.
            e.printStackTrace();
        }

        RequestEvent event = new RequestEvent(param, "cancel", PickUpFragment.this);
        // The request goes out with mode WITH_OUT_ON, which the other requests in this fragment do
        // not set.
        event.setMode(RequestEvent.WITH_OUT_ON);
        callSocket(event);
    }
}
