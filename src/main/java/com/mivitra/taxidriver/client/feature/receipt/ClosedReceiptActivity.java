package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;

/**
 * Shows the closed-receipt list (ReceiptFragment) on a screen of its own.
 */
public class ClosedReceiptActivity extends DriverActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new ReceiptFragment())
                    .commit();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.closed_receipt_activity;
    }
}
