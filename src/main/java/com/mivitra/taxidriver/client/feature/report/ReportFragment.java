/*
 * Lets a driver pick a payment type and a date-time range, requests the matching receipts, and
 * opens the detail screen with the result. onViewCreated fills the spinner and sets the range to
 * today from 00:00 to 23:59. Tapping a label opens a date-and-time dialog whose buttons write back
 * into that label in yyyy/MM/dd HH:mm form. onViewClick converts both labels, checks that the
 * start is not after the end, and sends a socket request. The reply reaches onSocketResponse and
 * then processGetReport, which passes on the same startDate and endDate fields that were set when
 * the request was sent.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.utils.DateUtil;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends DriverFragment {
	@InjectView(R.id.spnPaymentType)
	Spinner spnPaymentType;
	@InjectView(R.id.tvStartDate)
	TextView tvStartDate;
	@InjectView(R.id.tvEndDate)
	TextView tvEndDate;
	/**
	 * The range in the form sent to the server. These fields are set in onViewClick, read in
	 * processGetReport, and stay null until the first request.
	 */
	String startDate;
	String endDate;
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(R.string.menuReport);
		 /*For Payment type*/
		String[] items = new String[] {
				getResources().getString(R.string.all),
				getResources().getString(R.string.text_credit),
				getResources().getString(R.string.text_cash),
				getResources().getString(R.string.canceled),
				getResources().getString(R.string.noshow),
				getResources().getString(R.string.incident)
		};

		// The selected position, not the text, is sent as the type and forwarded to the detail
		// screen, so the order of this array is part of the request.
		ArrayAdapter<String> adapter = new CustomReportAdapter(getActivity(),
				R.layout.item_spinner_cab, items);
		adapter.setDropDownViewResource(R.layout.item_spinner_cab);
		spnPaymentType.getLayoutParams();
		spnPaymentType.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		//Get current time
		getCurrentTime(0);
	}
	@Override
	protected int getLayoutResource() {
		return R.layout.report_activity;
	}
	/**
	 * Fills the labels from the clock. Type 0 sets the whole of today, 1 moves only the start to
	 * the present minute, and 2 moves only the end; any other value changes nothing.
	 * Calendar.MONTH is zero-based, hence the +1, and each part is zero-padded, so month 3, hour 9
	 * and minute 7 become "03" and "09:07", matching the pattern showCalendar parses.
	 */
	private void getCurrentTime(int type)
	{
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMin = c.get(Calendar.MINUTE); 
		String hour = null;
		String mins = null;
		String month = null;
		String day = null;
		if(mHour < 10)
			hour = "0"+mHour;
		else
			hour = String.valueOf(mHour);

		if(mMin < 10)
			mins = "0"+mMin;
		else
			mins = String.valueOf(mMin);

		if(mMonth < 10)
			month = "0"+mMonth;
		else
			month = String.valueOf(mMonth);

		if(mDay < 10)
			day = "0"+mDay;
		else
			day = String.valueOf(mDay);

		if(type == 0)
		{
			setStartDate(mYear+"/"+month+"/"+day+" 00:00");
			setEndDate(mYear+"/"+month+"/"+day+" 23:59");
		}
		else if(type == 1)
		{
			setStartDate(mYear+"/"+month+"/"+day+" "+hour+":"+mins);
		}
		else if(type == 2)
		{
			setEndDate(mYear+"/"+month+"/"+day+" "+hour+":"+mins);
		}
	}

	/**
	 * Opens a dialog seeded with the tapped label's value. Each of the three buttons, and a cancel
	 * through the back key, re-enables both labels.
	 */
	public void showCalendar(final boolean isStartDate) {
		final android.support.v7.app.AlertDialog.Builder dialogBuilder = Messages.getBuilder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View customView = inflater.inflate(R.layout.dialog_date_picker, null, false);
		dialogBuilder.setView(customView);
		final DatePicker datePicker = (DatePicker) customView.findViewById(R.id.dialog_datepicker);
		final TimePicker timePicker = (TimePicker) customView.findViewById(R.id.dialog_timepicker);
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		// The label is parsed with the same pattern the buttons write, so the picker opens on the
		// value shown. If parsing fails, the stack trace is printed and the dialog keeps the
		// current time read above.
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", getResources().getConfiguration().locale);
			Date chooseDateFromUI;
			if (isStartDate) {
				chooseDateFromUI = formatter.parse(tvStartDate.getText().toString());
			} else {
				chooseDateFromUI = formatter.parse(tvEndDate.getText().toString());
			}
			calendar.setTime(chooseDateFromUI);
			year = calendar.get(Calendar.YEAR);
			// The month stays zero-based because DatePicker.init and getMonth use the same range
			// as Calendar.
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			currentMinute = calendar.get(Calendar.MINUTE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Every button, and the back key, re-enables both labels, undoing the
				// setClickable(false) set before the dialog opened.
				tvEndDate.setClickable(true);
				tvStartDate.setClickable(true);
			}
		});
		dialogBuilder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The picked date and time overwrite the calendar, and the pattern below shows
				// only minutes, so the label matches what getCurrentTime writes.
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", getResources().getConfiguration().locale);
				dFormat.setTimeZone(TimeZone.getDefault());
				if (isStartDate) {
					setStartDate(dFormat.format(calendar.getTime()));
				} else {
					setEndDate(dFormat.format(calendar.getTime()));
				}
				dialog.dismiss();
				tvEndDate.setClickable(true);
				tvStartDate.setClickable(true);
			}
		}).setNeutralButton(getString(R.string.now), new DialogInterface.OnClickListener() {

			// Sets only the end being edited to the present minute, through getCurrentTime(1) for
			// the start or getCurrentTime(2) for the end.
			public void onClick(DialogInterface dialog, int which) {

				if (isStartDate) {
					getCurrentTime(1);
				} else {
					getCurrentTime(2);
				}
				dialog.dismiss();
				tvEndDate.setClickable(true);
				tvStartDate.setClickable(true);

			}
		});
		// The dialog is created before datePicker.init so that the date-change listener can reach
		// its positive button.
		final AlertDialog alertDialog = dialogBuilder.create();
		timePicker.setCurrentHour(currentHour);
		timePicker.setCurrentMinute(currentMinute);
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,
									  int monthOfYear, int dayOfMonth) {
				Calendar chooseDate = Calendar.getInstance();
				chooseDate.set(year, monthOfYear, dayOfMonth);
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		// Touching outside cannot dismiss the dialog, so it closes through a button or the back
		// key, and each re-enables the labels.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				tvEndDate.setClickable(true);
				tvStartDate.setClickable(true);
			}
		});
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	private void setStartDate(String date) {
		tvStartDate.setText(date);
	}

	private void setEndDate(String date) {
		tvEndDate.setText(date);
	}
	@OnClick(R.id.tvStartDate)
	protected void onStartDateClick() {
		// The label stays disabled until the dialog closes, so a second tap cannot stack another
		// picker.
		tvStartDate.setClickable(false);
		showCalendar(true);
	}
	@OnClick(R.id.tvEndDate)
	protected void onEndDateClick() {
		tvEndDate.setClickable(false);
		showCalendar(false);
	}

	@OnClick(R.id.btnViewReport)
	protected void onViewClick() {
		// parseDateReport turns each label into the string the request carries, and the code reads
		// it back as yyyy-MM-dd HH:mm:ss. A string in any other form ends in a caught
		// ParseException, with no request sent and no message shown.
		startDate = DateUtil.parseDateReport(tvStartDate.getText().toString());
		endDate = DateUtil.parseDateReport(tvEndDate.getText().toString());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date dateStart;
		try {
			dateStart = dateFormat.parse(startDate);
			Date dateEnd = dateFormat.parse(endDate);
			// A start equal to the end is accepted; only a start later than the end is rejected,
			// with a toast.
			if(dateStart.before(dateEnd) || dateStart.equals(dateEnd)) {
				// The progress indicator opened here is closed at the start of processGetReport.
				Messages.showProgress(getActivity());
				// The fleet and user ids come from the locally stored user record.
				HashMap<String, String> userInfo = UserInfoDB.getInstance(getActivity()).getUserIdAndFleetId();
				JSONObject jsonObject = ServiceUtil.getJSONGetListReport(userInfo.get("fleetId"),
						userInfo.get("userId"), startDate, endDate, spnPaymentType.getSelectedItemPosition(),0,20);
				// onSocketResponse matches this action name, so the two must change together.
				callSocket(new RequestEvent(jsonObject,"reportReceiptPagination",this));
			} else {
				Messages.showToast(getActivity(),getString(R.string.error_choose_end_date),false);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSocketResponse(String action, Object data) {
		// Replies for any other action are ignored.
		switch (action) {
			case "reportReceiptPagination":
				processGetReport(data);
				break;
			default:
				break;
		}
	}

	private void processGetReport(Object data) {
		try {
			Messages.closeMessage();
			JSONObject object = new JSONObject(data.toString());
			// A reply without returnCode is treated as 500, which falls to the default branch and
			// shows the connection error toast.
			String returnCode;
			if(object.has("returnCode"))
				returnCode = object.getString("returnCode");
			else
				returnCode = "500";
			switch (Integer.parseInt(returnCode)) {
				case 200:
					// A 200 reply with an empty ticket array shows the same no-result toast as
					// 405.
					JSONArray jsonArray = object.getJSONObject("response").getJSONArray("ticket");
					if(jsonArray.length() != 0) {
						// The whole response object, not only the ticket array, is passed as a
						// JSON string, together with the chosen type and the range that was sent.
						// FLAG_ACTIVITY_CLEAR_TOP closes the activities above any
						// ReportDetailActivity already in the task instead of stacking a second
						// copy.
						Intent intent = new Intent(getActivity(), ReportDetailActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("model",object.getJSONObject("response").toString());
						intent.putExtra("type",spnPaymentType.getSelectedItemPosition());
						intent.putExtra("startDate",startDate);
						intent.putExtra("endDate",endDate);
						startActivity(intent);
					} else {
						Messages.showToast(getActivity(),getString(R.string.no_result_found),false);
					}
					break;
				case 405:
					Messages.showToast(getActivity(), getString(R.string.no_result_found), false);
					break;
				default:
					Messages.showToast(getActivity(), getString(R.string.error_connection), false);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
