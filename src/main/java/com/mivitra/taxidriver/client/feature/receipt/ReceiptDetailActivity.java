/*
 * Shows the full breakdown of one completed booking's receipt, passed in the launching Intent, and
 * lets the driver email it. onCreate reads the Receipt extra and initReceipt fills the screen,
 * hiding rows for inactive fees. Click handlers toggle a sliding info panel and open a subtotal
 * breakdown dialog. The email menu action validates an address and sends a sendMailApp request
 * through callSocket. onSocketResponse then reports the result, naming the address kept in
 * emailSent, while isSlidedInfo tracks whether the panel is currently slid.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.AnimationUtil;
import com.mivitra.taxidriver.client.core.utils.EmailValidator;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

	public class ReceiptDetailActivity extends DriverActivity {

		/**
		 * initReceipt sets its title right after super.onCreate, so it has to be injected by then.
		 */
		@Inject
		ActionBar mActionBar;

		@InjectView(R.id.llSrc)					LinearLayout llSrc;
		@InjectView(R.id.tbScrollReceipt)		TableLayout tbScrollReceipt;

		private Receipt receipt;
		private String emailSent;
		/**
		 * True while the info panel is slid; flipped only when the animation call in onScrollClick
		 * reports that it ran.
		 */
		private boolean isSlidedInfo = false;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			isSlidedInfo = false;
			// The Receipt must arrive as a Serializable extra under "receipt"; initReceipt reads
			// it at once, so an Intent without this extra cannot open the screen.
			receipt = (Receipt) getIntent().getSerializableExtra("receipt");
			initReceipt();
		}

		@Override
		protected int getLayoutResource() {
			return R.layout.receipt_detail_activity;
		}

		private void initReceipt(){
			String cur = receipt.getCurrencySymbol();
			// Title reads the bookID string, a colon, then the book ID with no space.
			mActionBar.setTitle(getString(R.string.bookID) + ":"+ receipt.getBookId());
			((TextView) findViewById(R.id.tvAddressFromReceiptDetail)).setText(receipt.getPickup());
			((TextView) findViewById(R.id.tvAddressToReceiptDetail)).setText(receipt.getDestination());
			// The literal "--- ---" is treated as no customer name, leaving the layout's default
			// text in place.
			if (!receipt.getCustomerName().equals("--- ---")) {
				((TextView) findViewById(R.id.tvCustomer)).setText(receipt.getCustomerName());
			}
			// Checked after the name, so for car-hailing bookings the cab_hailing label replaces
			// any customer name.
			if ("Car-hailing".equals(receipt.getBookFrom())) {
				((TextView) findViewById(R.id.tvCustomer)).setText(R.string.cab_hailing);
			}
			((TextView) findViewById(R.id.tvStatus)).setText(receipt.getPaidByString());
			((TextView) findViewById(R.id.tvSubtotal)).setText(String.format("%s %s", cur,  NumberUtil.roundNumber(receipt.getSubTotal(), 2)));
			((TextView) findViewById(R.id.tvTaxReceipt)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getTax(), 2)));
			((TextView) findViewById(R.id.tvFareReceiptDetail)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getFare(), 2)));
			((TextView) findViewById(R.id.tvPromotionReceipt)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getPromoAmount(), 2)));
			((TextView) findViewById(R.id.tvTipReceipt)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getTip(), 2)));
			((TextView) findViewById(R.id.tvTotalCloseReceipt)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getTotal(), 2)));
			// Each optional fee row is either filled or hidden with GONE so it takes no space;
			// amounts are rounded to two places and prefixed with the currency symbol and a space.
			if(receipt.isTechFeeActive()){
				((TextView) findViewById(R.id.tvTechFeeReceipt)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getTechFee(), 2)));
			}else{
				findViewById(R.id.rlTF).setVisibility(View.GONE);
			}
			// Only bookings whose source is "Partner", ignoring case, show the partner commission
			// as a booking fee.
			if (receipt.getBookFrom().equalsIgnoreCase("Partner")) {
				((TextView) findViewById(R.id.tvBookingFee)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getPartnerCommission(), 2)));
			} else {
				findViewById(R.id.rlBookingFee).setVisibility(View.GONE);
			}
			if(receipt.isTaxActive()){
				((TextView) findViewById(R.id.tvTaxReceipt)).setText(String.format("%s %s", cur, NumberUtil.roundNumber(receipt.getTax(), 2)));
			}else{
				findViewById(R.id.rlTax).setVisibility(View.GONE);
			}
			// An isMinimum value of exactly 1 shows the minimum-fare note; any other value hides
			// it.
			if(receipt.getIsMinimum() == 1){
				findViewById(R.id.tvMinimum).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.tvMinimum).setVisibility(View.GONE);
			}
		}

		/**
		 * Looked up on each call rather than cached; the same ImageView also receives the scroll
		 * click.
		 */
		public ImageView getImageScroll() {
			return (ImageView) findViewById(R.id.ivScrollReceiptDetail);
		}

		@OnClick({R.id.trCustomer, R.id.trStatus, R.id.view1})
		void onStatusClick() { /* intentionally empty: swallows clicks on these rows */}

		@OnClick({R.id.llSrc,R.id.ivScrollReceiptDetail})
		protected void onScrollClick(){
			// scrollView gets the current state and returns whether it moved the panel; the flag
			// and arrow icon change only on true, so they stay in step with the panel when the
			// animation does not run.
			if(AnimationUtil.scrollView(tbScrollReceipt, llSrc, getImageScroll(), isSlidedInfo)){
				isSlidedInfo = !isSlidedInfo;
				// After the flip, a slid panel shows the down_src arrow and a closed one the
				// up_scr arrow.
				if(isSlidedInfo){
					getImageScroll().setBackgroundResource(R.drawable.down_src);
				}else{
					getImageScroll().setBackgroundResource(R.drawable.up_scr);
				}
			}
		}
		@OnClick(R.id.llSubtotal)
		void onSubTotalClick() {
			// Fare and subtotal are always shown; each surcharge row and its divider view are
			// hidden together when that surcharge is inactive. Unlike the main screen, amounts and
			// symbols go into separate TextViews.
			AlertDialog.Builder dialogBuilder = Messages.getBuilder(this);
			View customView = getLayoutInflater().inflate(R.layout.receipt_detail_dialog, null, false);
			dialogBuilder.setView(customView);
			String symbol = receipt.getCurrencySymbol();
			((TextView) customView.findViewById(R.id.tvBasicFare)).setText(NumberUtil.roundNumber(receipt.getFare(), 2));
			((TextView) customView.findViewById(R.id.tvSubTotal)).setText(NumberUtil.roundNumber(receipt.getSubTotal(), 2));
			((TextView) customView.findViewById(R.id.tvSymbolFare)).setText(symbol);
			((TextView) customView.findViewById(R.id.tvSymbolSubTotal)).setText(symbol);
			if(receipt.getIsMinimum() == 1){
				customView.findViewById(R.id.tvMinimumDialog).setVisibility(View.VISIBLE);
			}else{
				customView.findViewById(R.id.tvMinimumDialog).setVisibility(View.GONE);
			}
			if (receipt.isAirportActive()) {
				((TextView) customView.findViewById(R.id.tvSymbolAirSurchg)).setText(symbol);
				((TextView) customView.findViewById(R.id.tvAirportSurchg)).setText(NumberUtil.roundNumber(receipt.getAirportSurcharge(), 2));
			} else {
				customView.findViewById(R.id.llAirportSurcharge).setVisibility(View.GONE);
				customView.findViewById(R.id.viewAF).setVisibility(View.GONE);
			}
			if (receipt.isHeavyTrafficActive()) {
				((TextView) customView.findViewById(R.id.tvSymbolSurchg)).setText(symbol);
				((TextView) customView.findViewById(R.id.tvSurchg)).setText(NumberUtil.roundNumber(receipt.getHeavyTraffic(), 2));
			} else {
				customView.findViewById(R.id.llSurcharge).setVisibility(View.GONE);
				customView.findViewById(R.id.viewHT).setVisibility(View.GONE);
			}
			if (receipt.isOtherFeeActive()) {
				((TextView) customView.findViewById(R.id.tvSymboOtherFee)).setText(symbol);
				((TextView) customView.findViewById(R.id.tvOtherFee)).setText(NumberUtil.roundNumber(receipt.getOtherFees(), 2));
			} else {
				customView.findViewById(R.id.llOthersFee).setVisibility(View.GONE);
				customView.findViewById(R.id.viewOF).setVisibility(View.GONE);
			}
			if (receipt.isRushHourActive()) {
				((TextView) customView.findViewById(R.id.tvSymbolRushHour)).setText(symbol);
				((TextView) customView.findViewById(R.id.tvRushHour)).setText(NumberUtil.roundNumber(receipt.getRushHour(), 2));
			} else {
				customView.findViewById(R.id.llRushHour).setVisibility(View.GONE);
				customView.findViewById(R.id.viewRH).setVisibility(View.GONE);
			}
			// Close only dismisses; the dialog holds no state to save.
			dialogBuilder.setPositiveButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialogBuilder.show();
		}

	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Any other item, such as the home/up button, closes the screen with a slide
			// animation; every item is reported as handled.
			if (item.getItemId() == R.id.action_email) {
				onEmailClick();
			} else {
				finish();
				overridePendingTransition(R.anim.from_right_to_left, 0);
			}
			return true;
		}

		private void onEmailClick() {
			View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
			final EditText edtEmailTo = (EditText) view.findViewById(R.id.edtEmailTo);
			// Prefills the passenger's email when present and puts the cursor after it.
			if (!TextUtils.isEmpty(receipt.getPsgEmail())) {
				edtEmailTo.setText(receipt.getPsgEmail());
				edtEmailTo.setSelection(receipt.getPsgEmail().length());
			}
			Messages.showMessageConfirm(this, view, R.string.cancel,
					R.string.send, new Messages.Listener() {

					@Override
					public void onClick() {
						// Kept in a field so onSocketResponse can name the address in its success
						// message.
						emailSent = edtEmailTo.getText().toString().trim();
						// Empty input and an invalid address each get their own toast; only a
						// valid address shows progress and sends the request with the book ID.
						if (!TextUtils.isEmpty(emailSent)) {
							if (EmailValidator.validate(emailSent)) {
								Messages.showProgress(ReceiptDetailActivity.this);
								JSONObject object = ServiceUtil.getJSONSendReceipt(emailSent, receipt.getBookId());
								callSocket(new RequestEvent(object, "sendMailApp", ReceiptDetailActivity.this));
							} else {
								Messages.showToast(ReceiptDetailActivity.this, getString(R.string.invalidate_email), false);
							}
						} else {
							Messages.showToast(ReceiptDetailActivity.this, getString(R.string.email_first), false);
						}
					}
			});

		}

		@Override
		public void onSocketResponse(String action, final Object data) {
			// Closes the progress shown before sending, whatever the result.
			Messages.closeMessage();
			// Result handling is posted to the UI thread, where toasts must be shown.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					JSONObject object = (JSONObject) data;
					try {
						// data must be a JSONObject with a returnCode string; only "200" counts as
						// success, and a missing code raises JSONException, which is only logged,
						// so no toast appears.
						String code = object.getString("returnCode");
						if ("200".equals(code)) {
							Messages.showToast(ReceiptDetailActivity.this,String.format(getString(R.string.send_receipt_ok), emailSent), true);
						} else {
							Messages.showToast(ReceiptDetailActivity.this,getString(R.string.send_receipt_error), true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Adds the action_email item that onOptionsItemSelected routes to onEmailClick.
			getMenuInflater().inflate(R.menu.action_email, menu);
			return super.onCreateOptionsMenu(menu);
		}
	}
