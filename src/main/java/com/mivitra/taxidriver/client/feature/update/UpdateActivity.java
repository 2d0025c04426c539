/*
 * onCreate reads "from" once and sets the message and the Later button to match, and the same
 * value later decides whether Back works. Update opens the app's store page through a market URI
 * and does not finish this screen. Later records the reminder. It then opens the main screen when
 * a plate is stored. Otherwise it fetches the plates for the vehicle type over the socket, with
 * this activity as listener, and onSocketResponse moves on to car selection.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;

import java.util.List;

/**
 * Asks the driver to update the app from the store. Started with "from" = 2 it is only a
 * reminder: "Later" stores that the reminder was given and goes on as the splash screen would.
 * Without it the update is forced and the app cannot go on.
 */
public class UpdateActivity extends DriverActivity {

    @InjectView(R.id.tvUpdateMessage)
    TextView tvUpdateMessage;

    @InjectView(R.id.btnUpdateLater)
    Button btnUpdateLater;

    /**
     * 2 gives the reminder; any other value gives the forced screen, including the default 0 for
     * an intent without the extra.
     */
    private int from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        from = getIntent().getIntExtra("from", 0);
        if (from == 2) {
            tvUpdateMessage.setText(R.string.update_reminder);
            btnUpdateLater.setVisibility(View.VISIBLE);
        } else {
            tvUpdateMessage.setText(R.string.update_required);
            btnUpdateLater.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.update_activity;
    }

    @OnClick(R.id.btnUpdateNow)
    void onUpdateClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    @OnClick(R.id.btnUpdateLater)
    void onLaterClick() {
        // Recorded before either path, so it holds even if the plate request fails.
        DeviceDB.getInstance(this).setAppUpdateReminded();
        if (TextUtils.isEmpty(OperationDB.getInstance(this).getPlateNumber())) {
            // The progress stays up until the plate reply or a network error closes it.
            Messages.showProgress(this);
            callSocket(new RequestEvent(OperationDB.getInstance(this).getVehicle().getType(), "getPlateByType", this));
        } else {
            Intent main = new Intent(this, QUpMainActivity.class);
            main.putExtra("event", new FragmentEvent(1));
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            finish();
        }
    }

    @Override
    public void onSocketResponse(String action, Object data) {
        // Only the plate reply is handled; any other action is ignored.
        switch (action) {
            case "getPlateByType":
                Messages.closeMessage();
                Gson gson = new Gson();
                List<PlateNumber> listPlates = gson.fromJson(data.toString(), new TypeToken<List<PlateNumber>>() {}.getType());
                OperationDB.getInstance(this).addPlateNumbers(listPlates);
                startActivity(SelectCarActivity.class);
                finish();
                break;
        }
    }

    @Override
    public void onRequestNetworkError() {
        // Closes the progress from onLaterClick before DriverActivity's own error handling runs.
        Messages.closeMessage();
        super.onRequestNetworkError();
    }

    /**
     * A forced update leaves no way back into the app.
     */
    @Override
    public void onBackPressed() {
        if (from == 2) {
            super.onBackPressed();
        }
    }
}
