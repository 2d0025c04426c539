/*
 * Handles server messages about bookings. onCancelJob, onIncident and onAccepted look the booking
 * up in BookDB by bookId and delete it, remove its calendar reminder through deleteRemind, and
 * hand a message and events to QUpNotificationManager. onCompleteCC instead clears stored receipts
 * and opens PaymentCompletedActivity with the ticket's figures. onContinueBook reopens a booking,
 * posts it on the manager's bus and, when the app is not visible, raises a system notification
 * through onContinue. The handlers catch JSONException and print it, except onContinueBook, which
 * throws it to its caller.
 */
package com.mivitra.taxidriver.client.core.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.library.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleServerAction {

	/**
	 * Does nothing when bookId is not in BookDB. The Book read before deletion is still used
	 * afterwards to build the message and both events.
	 */
	public static void onCancelJob(JSONObject bookInfo,Context context,QUpNotificationManager mNotificationManager)
	{
		try
		{
			String bookId = bookInfo.getString("bookId");
			Book book = BookDB.getInstance(context).getBooking(bookId);
			if (book != null) {
				BookDB.getInstance(context).deleteBook(bookId);

				String canceler = bookInfo.getString("canceller");
				String pickupAddress = book.getPickup().getAddress();

				// The customer message is the default and is kept for any canceller value other
				// than "CC" or "Partner".
				String msg = context.getString(R.string.inform_job_cancel_as_customer, bookId, pickupAddress);
				if ("CC".equals(canceler)) {
					msg = context.getString(R.string.operator_cancel_request, bookId, pickupAddress);
				} else if ("Partner".equals(canceler)) {
					msg = context.getString(R.string.inform_job_cancel_as_partner, bookId, pickupAddress);
				}

				// The REMOVE status travels to receivers inside the UpdateBookEvent built below.
				book.setUpdateStatus(Book.REMOVE);
				deleteRemind(context, bookId);

				// "finish" is true only for a booking still in the NONE or OFFERED state.
				boolean isCurrent = book.getStatus() == Book.NONE || book.getStatus() == Book.OFFERED ? true : false;
				
				JSONObject data = new JSONObject();
				data.put("message", msg);
				data.put("finish", isCurrent);
				data.put("isStarted", book.isStartTrip());

				// The raw canceller value goes along with the event, so receivers can tell who
				// cancelled.
				TripEvent event = new TripEvent(data,canceler);
				UpdateBookEvent updateBook = new UpdateBookEvent(book);

				mNotificationManager.pushNotificationToHome(msg,event,updateBook);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same removal flow as onCancelJob, but with a fixed message and a TripEvent
	 * carrying ACTION_INCIDENT in place of a data object.
	 */
	public static void onIncident(JSONObject bookInfo,Context context,QUpNotificationManager mNotificationManager)
	{
		try
		{
			String bookId = bookInfo.getString("bookId");
			Book book = BookDB.getInstance(context).getBooking(bookId);
			if (book != null) {
				BookDB.getInstance(context).deleteBook(bookId);

				String msg = context.getString(R.string.receipt_complete_without_payment);

				book.setUpdateStatus(Book.REMOVE);
				deleteRemind(context, bookId);

				UpdateBookEvent updateBook = new UpdateBookEvent(book);

				mNotificationManager.pushNotificationToHome(msg,new TripEvent(TripEvent.ACTION_INCIDENT),updateBook);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public static void onCompleteCC(JSONObject bookInfo,Context context,QUpNotificationManager mNotificationManager)
	{
		try
		{
			// Here bookId comes from the nested "ticket" object, not from the top level.
			JSONObject ticket = bookInfo.getJSONObject("ticket");
			String bookId = ticket.getString("bookId");
			JSONObject payment = bookInfo.getJSONObject("payment");
			// Payment type is 0 for "cash" and 2 for any other type string.
			int paymentType = 2;
			if(payment.getString("type").equals("cash")){
				paymentType = 0;
			}
			// The booking and receipts are deleted before the extras below are read. A missing
			// currencySymbol, total or psgEmail therefore throws after these deletions, and the
			// activity is not started.
			BookDB.getInstance(context).deleteBook(bookId);
			ReceiptDB.getInstance(context).clear();
			//start PaymentCompletedActivity
			Intent intent = new Intent(context, PaymentCompletedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Android needs NEW_TASK when an activity is started from a context that is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("receipt_symbol", ticket.getString("currencySymbol"));
			intent.putExtra("bookId", bookId);
			// Rounded half-up to two places, so a total of 12.346 is sent as 12.35.
			intent.putExtra("receipt_total", NumberUtil.round(ticket.getDouble("total"),2));
			intent.putExtra("receipt_payment_type", paymentType);
			intent.putExtra("completeFrom",true);
			intent.putExtra("psgEmail", ticket.getString("psgEmail"));
			context.startActivity(intent);
			// This has its own try, so a failure in the shift update is only printed and does not
			// affect the activity already started.
			try{
				// Runs only when "onShift" is present and false. The same status 2 is written to
				// OperationDB and posted on the bus, which keeps stored and live state in step.
				if(bookInfo.has("onShift") && bookInfo.getBoolean("onShift") == false)
				{
					OperationDB.getInstance(context).updateStatusDriver(2);
					mNotificationManager.getBus().post(new Operation(2));
				}
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The status is written to BookDB before the event is posted, so listeners that re-read the
	 * database see the new state. The cancel flag is reset to 0.
	 */
	public static void onContinueBook(JSONObject jsonObject,Context context,QUpNotificationManager mNotificationManager) throws JSONException {
		Book book = BookDB.getInstance(context).getBooking(jsonObject.getString("bookId"));
		if (book != null) {
			book.setStatus(jsonObject.getString("status"));
			book.setCanceled(0);
			book.setUpdateStatus(Book.REMOVE_ADD);

			BookDB.getInstance(context).updateStatusAndCancel(book.getBookId(),
					book.getStatus(),
					book.getCanceled());

			UpdateBookEvent event = new UpdateBookEvent(book);
			event.setIsContinue(UpdateBookEvent.CONTINUE);
			mNotificationManager.getBus().post(event);
			if(!DeviceUtil.isAppVisible(mNotificationManager.getContext()))
			{
				onContinue(context, book);
			}
		}
	}

	/**
	 * Builds one notification with three targets. Tapping it opens QUpMainActivity with
	 * FragmentEvent(4), the continue action opens it with FragmentEvent(3, book), and the call
	 * action dials the fleet phone from FleetInfoDB.
	 */
	public static void onContinue(Context context,Book book)
	{
		Intent goHomeIntent = new Intent(context,QUpMainActivity.class);
		goHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		goHomeIntent.putExtra("event",new FragmentEvent(4));
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, goHomeIntent,Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent gotoContinue = new Intent(context,QUpMainActivity.class);
		gotoContinue.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		gotoContinue.putExtra("event",new FragmentEvent(3,book));
		// Request code 1 keeps this PendingIntent apart from pIntent. Both target the same
		// activity, and extras do not count when PendingIntents are matched.
		PendingIntent continueIntent = PendingIntent.getActivity(context, 1, gotoContinue,Intent.FLAG_ACTIVITY_NEW_TASK);

		String phone = FleetInfoDB.getInstance(context).getPhone();
		Uri number = Uri.parse("tel: " + phone);
		Intent callIntent = new Intent(Intent.ACTION_CALL, number);
		// This reuses request code 0, but its action differs from pIntent, so the two are not
		// matched.
		PendingIntent callPendingIntent = PendingIntent.getActivity(context, 0, callIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		String msg = context.getString(R.string.inform_job_cannot_cancel);
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
				.setBigContentTitle(context.getString(R.string.app_name))
				.bigText(msg);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setTicker(msg)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msg)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true)
				.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
				.setLights(Color.RED, 3000, 3000)
				.setSound(notification)
				.setStyle(bigTextStyle)
				.addAction(android.R.color.transparent, context.getString(R.string.call), callPendingIntent)
				.addAction(android.R.color.transparent, context.getString(R.string.continue_ride), continueIntent)
				.setContentIntent(pIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification this app has posted is removed before this one is shown under tag
		// "direct_tag" with id 0.
		notificationManager.cancelAll();

		String tag = "direct_tag";
		notificationManager.notify(tag, 0, notificationBuilder.build());
	}

	/**
	 * Removes a booking that has gone to someone else. For a NONE booking the message depends on
	 * whether the current DriverActivity is a RequestActivity, and the event is flagged ACCEPTED.
	 * Any other status uses the assigned-to-another-driver message with bookId and pickup address,
	 * and the event is flagged ASSIGN_OTHER.
	 */
	public static void onAccepted(JSONObject bookInfo,Context context,QUpNotificationManager mNotificationManager)
	{
		try
		{
			String bookId = bookInfo.getString("bookId");
			Book book = BookDB.getInstance(context).getBooking(bookId);
			if (book != null) {
				book.setUpdateStatus(Book.REMOVE);
				BookDB.getInstance(context).deleteBook(book.getBookId());
				deleteRemind(context, bookInfo.getString("bookId"));
				UpdateBookEvent updateBook = new UpdateBookEvent(book);
				String msg;
				if (book.getStatus() == Book.NONE) {
					if (DriverActivity.getInstance() != null && DriverActivity.getInstance() instanceof RequestActivity) {
						msg = context.getString(R.string.inform_job_accepted_as_other_driver);
					} else {
						msg = context.getString(R.string.inform_job_cancel_as_other_driver_accepted);
					}
					updateBook.setIsContinue(UpdateBookEvent.ACCEPTED);
				} else {
					msg = context.getString(R.string.inform_cc_assign_other_driver, updateBook.getBook().getBookId(), updateBook.getBook().getPickup().getAddress());
					updateBook.setIsContinue(UpdateBookEvent.ASSIGN_OTHER);
				}
				mNotificationManager.pushNotificationToHome(msg,new TripEvent(-1),updateBook);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Looks up calendar events whose title equals title_reminder formatted with bookId. Only the
	 * first match is deleted; any other events with the same title are left in place.
	 */
	public static void deleteRemind(Context context,String bookId)
	{
		String EVENT_PROJECTION[] = new String[]{
				CalendarContract.Events._ID,
		};
		ContentResolver cr = context.getContentResolver();
		Uri uri = CalendarContract.Events.CONTENT_URI;

		String selection = "((" + CalendarContract.Events.TITLE + " = ?))";
		String[] selectionArgs = new String[]{context.getString(R.string.title_reminder, bookId)};
		Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);


		if (cur.moveToFirst()) {
			long id = cur.getLong(cur.getColumnIndex(CalendarContract.Events._ID));
			Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
			context.getContentResolver().delete(deleteUri, null, null);
		}
		cur.close();
	}


}
