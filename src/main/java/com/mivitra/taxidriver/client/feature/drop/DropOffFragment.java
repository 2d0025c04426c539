/*
 * Drives the driver's passenger-on-board screen: it shows pickup and destination from the booking
 * held in BookDB, times the ride with a Chronometer and completes the trip. The driver can open
 * navigation, or change the destination through a search activity. A new destination is shown,
 * saved in BookDB and sent over the socket as "updateBDestination". Confirming drop-off runs
 * DropOffAsyncTask, which reverse-geocodes the current location off the main thread and sends a
 * "drop" request. The reply arrives in onSocketResponse, which closes the progress shown in
 * onPreExecute and, on return code "200", stores the receipt and returns to the main activity.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.maps.SearchDetailResponse;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Subscribe;

import java.net.UnknownHostException;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DropOffFragment extends DriverFragment {
    private static final int MAX_WAY_POINTS_EXCEEDED = 23;
    /**
     * Request code for the destination search; onActivityResult acts only when it matches this
     * value and the result is RESULT_OK.
     */
    public static final int SEARCH = 1;

    @InjectView(R.id.tvAddressFromPickUp)
    TextView tvAddressFromPickUp;
    @InjectView(R.id.tvAddressToPickUp)
    TextView tvAddressToPickUp;

    @InjectView(R.id.tvDurationNM)
    Chronometer tvDurationNM;
    @InjectView(R.id.tvZipCodeFrom)
    TextView tvZipCodeFrom;
    @InjectView(R.id.tvZipCodeTo)
    TextView tvZipCodeTo;

    /**
     * Elapsed ride time in milliseconds, refreshed on each chronometer tick and saved to BookDB in
     * onStop; resetTime sets it back to zero.
     */
    public long duration = 0;
    /**
     * Chronometer base to restore: loaded from BookDB when the view is created and recomputed in
     * onStop as stop time minus duration; zero means start counting from now.
     */
    public long lastPause;
    /**
     * Set in onStop so the next onStart restarts the chronometer; the first onStart after creation
     * skips the restart because onViewCreated already started it.
     */
    private boolean mIsStop;

    public DropOffFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lastPause = BookDB.getInstance(getActivity()).getLastTimeDuration();
        Log.e(TAG, "lastPause: "+lastPause);
        calculateDuration();
        initBookInfo();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.drop_off_activity;
    }

    @OnClick(R.id.tvEditToDrop)
    protected void onEditTo() {
        Intent it = new Intent(getActivity(), SearchLocationActivity.class);
        it.putExtra("searchType", SearchLocationActivity.SearchType.drop);
        startActivityForResult(it, SEARCH);
    }

    @OnClick(R.id.btnNavigatorDropOff)
    protected void onNavigatorDropOffClick() {
        // The navigation screen receives the stored booking as the "book" extra.
        Book book = BookDB.getInstance(getActivity()).getBooking();
        Intent intent = new Intent(getActivity(), NavigationActivity.class);
        intent.putExtra("book", book);
        startActivity(intent);
    }

    /**
     * Reads the booking from BookDB on every call, so it also refreshes the whole screen after
     * ACTION_UPDATE_BOOK.
     */
    private void initBookInfo() {
        setTitle(WordUtils.capitalize(getString(R.string.psg_on_board)));
        Book book = BookDB.getInstance(getActivity()).getBooking();
        tvAddressFromPickUp.setText(book.getPickup().getAddress());
        // An empty pickup zip hides its label instead of showing blank text.
        if (!TextUtils.isEmpty(book.getPickup().getZipCode())) {
            tvZipCodeFrom.setText(book.getPickup().getZipCode());
        } else {
            tvZipCodeFrom.setVisibility(View.GONE);
        }

        updateDestination(book.getDestination());
    }

    /**
     * A destination update redraws only the destination, a book update reloads everything, and
     * other actions are ignored.
     */
    @Subscribe
    public void updateBook(TripEvent event) {
        switch (event.getAction()) {
            case TripEvent.ACTION_UPDATE_DESTINATION:
                BookingLocation location = (BookingLocation) event.getObject();
                updateDestination(location);
                break;
            case TripEvent.ACTION_UPDATE_BOOK:
                initBookInfo();
                break;
        }
    }

    /**
     * Starts the chronometer from the saved base, or from now when none is saved. Example: the
     * ride starts at elapsedRealtime 1,000 ms; onStop at 61,000 ms with duration 60,000 gives
     * lastPause 1,000, so a restart at 91,000 ms shows 1:30, which includes the stopped time.
     */
    private void calculateDuration() {
        if(lastPause != 0) {
            Log.e(TAG, "calculateDuration elapsedRealtime: "+SystemClock.elapsedRealtime());
            Log.e(TAG, "calculateDuration lastPause: "+lastPause);
            Log.e(TAG, "calculateDuration duration: "+duration);
            tvDurationNM.setBase(lastPause);
        } else {
            Log.e(TAG, "calculateDuration: "+SystemClock.elapsedRealtime());
            tvDurationNM.setBase(SystemClock.elapsedRealtime());
        }
        tvDurationNM.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // duration changes only on ticks, so it can trail the displayed time by less than
                // a second.
                duration = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
            }
        });
        tvDurationNM.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "lastPause: "+lastPause);
        tvDurationNM.stop();
        // Persists the elapsed time together with the stop moment, so later views can restore the
        // count from BookDB.
        BookDB.getInstance(getActivity()).updateDuration(duration, SystemClock.elapsedRealtime());
        // This equals the base the chronometer ran from, so the next calculateDuration continues
        // the same count.
        lastPause = SystemClock.elapsedRealtime() - duration;
        mIsStop = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mIsStop) calculateDuration();
        mIsStop = false;
    }

    @OnClick(R.id.btnDropOff)
    protected void onDropOffClick() {
        Log.e("Message", "show onDropOffClick");
        Messages.showMessageConfirm(getActivity(), R.string.confirm_drop_off, new Messages.Listener() {
            @Override
            public void onClick() {
                // From Honeycomb on, plain execute runs tasks one at a time on a shared serial
                // executor; the thread pool lets this task run alongside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DropOffAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new DropOffAsyncTask().execute();
                }
            }
        });
    }

    /**
     * Shows a progress indicator, then does the geocoding and network work off the main thread;
     * the indicator is closed by onSocketResponse when the server answers.
     */
    public class DropOffAsyncTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Messages.showProgress(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getAddressFromLocation();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * With a current location, the booking's destination is replaced by the first
     * reverse-geocoding result; without one, the destination already on the booking is kept. The
     * tracked trip distance is attached, the destination is serialized with Gson, bookId is added,
     * and the object is sent as the "drop" socket event.
     */
    private void getAddressFromLocation() {
        Book book = BookDB.getInstance(getActivity()).getBooking();

        try {
            GeoApiContext context = new GeoApiContext().setEnterpriseCredentials(getString(R.string.clientId) + "ExampleTaxi", getString(R.string.cryptographicSecret));
            Location location = this.getCurrentLocation();
            if (location != null) {
                GeocodingResult[] r = GeocodingApi.newRequest(context).latlng(new LatLng(location.getLatitude(), location.getLongitude())).await();
                final GeocodingResult addressObj = r[0];
                final BookingLocation destination = new BookingLocation();

                destination.setAddress(addressObj.formattedAddress);
                // Only the inner loop breaks, so if several components carry POSTAL_CODE the last
                // one's short name is kept.
                for (AddressComponent ads : addressObj.addressComponents) {
                    for (AddressComponentType adsType : ads.types) {
                        if (adsType == AddressComponentType.POSTAL_CODE) {
                            destination.setZipCode(ads.shortName);
                            break;
                        }
                    }
                }
                // Geo is stored longitude first, the same order that updateDestination(Intent)
                // uses.
                destination.setGeo(new double[]{addressObj.geometry.location.lng, addressObj.geometry.location.lat});
                book.setDestination(destination);
            }
            final TripTrackingLocation trackLocation = BookDB.getInstance(getActivity()).getTripTrackingLocation();
            book.getDestination().setDistanceTour(trackLocation.getDistance());
            Gson gson = new Gson();
            JSONObject obj = new JSONObject(gson.toJson(book.getDestination()));
            obj.put("bookId", book.getBookId());
            RequestEvent drop = new RequestEvent(obj, "drop", this);
            callSocket(drop);

            // Reporting to QUPService is wrapped separately, so a failure there is only logged and
            // does not reach the outer error handling after the drop request has gone out.
            try {
                QUPService.getInstance().onDropOff(book.getPickup().getLatLngString(), book.getDestination().getLatLngString(), trackLocation.getTripLocation(), "distance: " + trackLocation.getDistance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (final UnknownHostException e) {
            Messages.showToast(getActivity(), R.string.error_connection, false);
        } catch (Exception e) {
            try {
                QUPService.getInstance().onDropOff(book.getPickup().getLatLngString(), book.getDestination().getLatLngString(), null, " DropOff Error" + e.getMessage() + " - " + e.getLocalizedMessage());
            } catch (Exception ece) {
                ece.printStackTrace();
            }
            Messages.showMessage(getActivity(), R.string.error_location_drop_off);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled searches and other request codes leave the destination unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == SEARCH) {
            updateDestination(data);
        }
    }

    /**
     * Turns the search result into a BookingLocation, shows it, saves it in BookDB and sends it as
     * "updateBDestination"; a JSON failure skips only the socket send.
     */
    private void updateDestination(Intent data) {
        SearchDetailResponse result = (SearchDetailResponse) data.getSerializableExtra("searchResult");
        BookingLocation location = new BookingLocation();
        location.setAddress(result.getResult().getStringAddress());
        location.setBusinessName(result.getResult().getName());
        location.setZipCode(result.getResult().getZipCode());
        location.setGeo(new double[]{result.getResult().getGeometry().getAddressLocation().getLng(), result.getResult().getGeometry().getAddressLocation().getLat()});
        updateDestination(location);

        //update destination to db
        BookDB.getInstance(getActivity()).updateDestination(location);

        try {
            RequestEvent updateDestination = new RequestEvent(new JSONObject(new Gson().toJson(location)), "updateBDestination", this);
            callSocket(updateDestination);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a null location or an empty address; an empty zip hides the destination zip
     * label.
     */
    public void updateDestination(BookingLocation location) {
        if (location != null && !TextUtils.isEmpty(location.getAddress())) {
            tvAddressToPickUp.setText(location.getAddress());
            if (!TextUtils.isEmpty(location.getZipCode())) {
                tvZipCodeTo.setText(location.getZipCode());
            } else {
                tvZipCodeTo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Joins up to three address lines, also bounded by getMaxAddressLineIndex. A purely numeric
     * line is followed by a space and any other line by a comma and space, then the last two
     * characters are trimmed. Example: "12" and "Main St" give "12 Main St, " and then "12 Main
     * St".
     */
    private String getStringAddress(Address addressResponse) {
        String address = "";
        int max = 3;
        for (int i = 0; i < max && (i < addressResponse.getMaxAddressLineIndex()); i++) {
            String line = addressResponse.getAddressLine(i);
            if (!TextUtils.isEmpty(line)) {
                if (line.matches("^[-+]?\\d+(\\.\\d+)?$")) {
                    address += line + " ";
                } else {
                    address += line + ", ";
                }
            }
        }
        if (!TextUtils.isEmpty(address)) {
            address = address.substring(0, address.length() - 2);
        }
        return address;
    }

    /**
     * Every socket reply closes the open progress or message first; "updateBDestination" needs
     * nothing more, and other events fall through.
     */
    @Override
    public void onSocketResponse(String event, Object data) {
        super.onSocketResponse(event, data);
        Messages.closeMessage();
        switch (event) {
            case "drop":
                onDropOffResponse(data);
                break;
            case "updateBDestination":
                break;
        }

    }

    /**
     * Only return code "200" acts: it stops and zeroes the timer, parses the receipt from
     * "response", marks the booking DROPPED_OFF, stores the receipt and opens the main activity
     * with FragmentEvent(1). Other codes and JSON errors leave the screen as it is.
     */
    private void onDropOffResponse(Object data) {
        JSONObject object = (JSONObject) data;
        try {
            final String returnCode = object.getString("returnCode");
            switch (returnCode) {
                case "200":
                    resetTime();
                    Receipt receipt = new Gson().fromJson(object.getJSONObject("response").toString(), Receipt.class);
                    BookDB.getInstance(getActivity()).updateStatus(Book.DROPPED_OFF);
                    ReceiptDB.getInstance(getActivity()).addReceipt(receipt);
                    Intent intent = new Intent(getActivity(), QUpMainActivity.class);
                    intent.putExtra("event", new FragmentEvent(1));
                    startActivity(intent);

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void resetTime() {
        tvDurationNM.stop();
        duration = 0;
    }

    /**
     * Clears every notification this app has posted whenever the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
