/*
 * Shows the current shift's text for each weekday, read from OperationDB when the screen is
 * created, and closes with a slide transition on Up or Back. setShift fills seven labels found by
 * id in the layout from getLayoutResource.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.Shift;

public class ShiftActivity extends DriverActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setShift();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.shift_activity;
	}
	
	private void setShift() {
		// The shift is read only once, in onCreate, so a shift stored later appears only when the
		// screen is opened again.
		Shift shift = OperationDB.getInstance(this).getShift();
		((TextView) findViewById(R.id.tvMon)).setText(shift.getMon());
		((TextView) findViewById(R.id.tvTue)).setText(shift.getTue());
		((TextView) findViewById(R.id.tvWed)).setText(shift.getWed());
		((TextView) findViewById(R.id.tvThu)).setText(shift.getThu());
		((TextView) findViewById(R.id.tvFri)).setText(shift.getFri());
		((TextView) findViewById(R.id.tvSat)).setText(shift.getSat());
		((TextView) findViewById(R.id.tvSun)).setText(shift.getSun());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is consumed here and returns true; every other item goes to the superclass, and its
		// result is returned.
		boolean value = false;
		switch (item.getItemId()) {
        case android.R.id.home:
        	onHomeClick();
            value = true;
            break;
        default:
            value = super.onOptionsItemSelected(item);
            break;
		}
		return value;
	}
	
	/**
	 * Up and Back both finish here with the same transition as the other screens' close: the
	 * screen beneath slides in from the right.
	 */
	private void onHomeClick() {
		finish();
		overridePendingTransition(R.anim.from_right_to_left, 0);
	}
	
	@Override
	public void onBackPressed() {
		onHomeClick();
	}
}
