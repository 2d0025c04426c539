/*
 * Shows the driver's plate numbers as a searchable single-choice list and saves the chosen one.
 * onCreate loads the plates from OperationDB and preselects the current vehicle. The save item
 * sends setPlate, and a true reply chains a bookIn request. The bookIn reply leads to
 * handleSocketResponse, which records the vehicle in both databases, posts the plate on the bus
 * and closes the screen. The search field filters the adapter as the text changes.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import butterknife.InjectView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.squareup.otto.Bus;

import java.util.List;

import javax.inject.Inject;

/**
 * This class is used to show all plate numbers
 */
public class PlateNumberActivity extends DriverActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    @Inject
    Bus mBus;

    @InjectView(R.id.lvPlateNumber)
    ListView lvPlateNumber;
    private PlateNumberAdapter adapter;

    /**
     * Intent extra key; a value of 1 makes a successful save reopen the main activity before
     * finishing.
     */
    public static final String FROM = "from";
    private int from = 0;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no plates the adapter stays null, which onSaveChoice and onQueryTextChange check
        // for.
        List<PlateNumber> listPlate = OperationDB.getInstance(this).getPlateNumbers();
        if (listPlate != null && !listPlate.isEmpty()) {
            // The current vehicle id comes from OperationDB, and from DeviceDB only when that id
            // is empty; the adapter uses it as the preselected id.
            String plateNumber = OperationDB.getInstance(PlateNumberActivity.this).getVehicle().getVehicleId();
            if (TextUtils.isEmpty(plateNumber)) {
                plateNumber = DeviceDB.getInstance(PlateNumberActivity.this).getVehicle().getVehicleId();
            }
            adapter = new PlateNumberAdapter(PlateNumberActivity.this, listPlate, plateNumber);
            lvPlateNumber.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (!TextUtils.isEmpty(plateNumber)) {
                // ArrayAdapter.getPosition uses indexOf, so the match relies on PlateNumber.equals
                // against an object built from the id alone. It returns -1 when nothing matches.
                position = adapter.getPosition(new PlateNumber(plateNumber));
            } else {
                position = -1;
            }
            // Posting defers the scroll until the list view is attached and able to scroll.
            lvPlateNumber.post(new Runnable() {
                @Override
                public void run() {
                    lvPlateNumber.smoothScrollToPosition(position);
                }
            });
        } else {
            Messages.showToast(this, getString(R.string.none_veh), true);
        }

        from = getIntent().getIntExtra(FROM, 0);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.plate_number_activity;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_save_search, menu);

        MenuItem menuItem = menu.findItem(R.id.actionSearch);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);

        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(getResources().getColor(R.color.editTextColor));

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView
                .setSearchableInfo(searchManager
                        .getSearchableInfo(getComponentName()));
        // Starts collapsed to the search icon; closing it keeps the default behaviour because
        // onClose returns false.
        mSearchView.setIconified(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_plate:
                onSaveChoice();
                break;
            default:
                finish();
                break;
        }
        return true;
    }

    /**
     * method to save choice
     */
    private void onSaveChoice() {
        // The selected plate is set only while rows are drawn, so it stays null until a checked
        // row has been drawn.
        if (adapter != null && adapter.getSelectedPlate() != null) {
            Messages.showProgress(this);
            String id = adapter.getSelectedPlate().get_id();
            callSocket(new RequestEvent(id, "setPlate", this));
        } else {
            Messages.showMessage(this, getString(R.string.deselected_plate_number));
        }
    }

    @Override
    public void onSocketResponse(String event, final Object data) {

        switch (event) {
            case "setPlate": {
                // Boolean.valueOf is true only for the text "true", ignoring case. Anything else
                // ends the flow by closing the progress.
                if (Boolean.valueOf(data.toString())) {
                    callSocket(new RequestEvent("bookIn", this));
                } else {
                    Messages.closeMessage();
                }
                break;
            }
            case "bookIn": {
                // A non-numeric reply throws NumberFormatException here. A status other than 1
                // skips the status update but still goes on to save the plate.
                int status = Integer.parseInt(data.toString());
                if (status == 1) {
                    OperationDB.getInstance(PlateNumberActivity.this).updateStatusDriver(1);
                }

                handleSocketResponse();
                break;
            }
        }
    }

    private void handleSocketResponse() {
        // Reads the adapter's selection when the reply arrives. The same vehicle data is written
        // to both stores, so onCreate finds it whichever store it checks first.
        PlateNumber plateNumber = adapter.getSelectedPlate();

        DeviceDB.getInstance(this).addVehicle(new Vehicle(plateNumber.getType().getName(),
                plateNumber.get_id(),
                plateNumber.getPlateNumber()));

        OperationDB.getInstance(this).addVehicle(new Vehicle(plateNumber.getType().getName(),
                plateNumber.get_id(),
                plateNumber.getPlateNumber()));

        // Subscribers on the Otto bus receive the chosen PlateNumber.
        mBus.post(plateNumber);

        Messages.closeMessage();

        if(from == 1){
            Intent intent = new Intent(this, QUpMainActivity.class);
            intent.putExtra("event", new FragmentEvent(1));
            // CLEAR_TOP returns to an existing main activity and removes the activities above it.
            // The FragmentEvent(1) extra is passed to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit action; filtering already happens
        // on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }
}
