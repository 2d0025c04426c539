/*
 * Binds a list of Receipt objects to rows of the receipt_item layout, showing book ID, completion
 * time, currency-prefixed total and payment status. Rows are inflated once and then recycled. A
 * ViewHolder kept as the row's tag caches the four TextViews, so later binds skip the findViewById
 * lookups.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.utils.DateUtil;

public class ReceiptAdapter extends ArrayAdapter<Receipt> {
	private Context mContext;

	/**
	 * Passes 0 as the resource because getView inflates rows itself; the context must be an
	 * Activity, since getView casts it to get a LayoutInflater.
	 */
	public ReceiptAdapter(Context context) {
		super(context, 0);
		this.mContext = context;
	}

	private class ViewHolder {
		private TextView mBookId, mTimeComplete, mStatus, mTotal;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			rowView = inflater.inflate(R.layout.receipt_item, parent, false);
			viewHolder.mBookId = (TextView) rowView.findViewById(R.id.tvBookIdReceipt);
			viewHolder.mTimeComplete = (TextView) rowView.findViewById(R.id.tvTimeReceipt);
			viewHolder.mTotal = (TextView) rowView.findViewById(R.id.tvTotalReceipt);
			viewHolder.mStatus = (TextView) rowView.findViewById(R.id.tvStatusReceipt);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		Receipt receipt = getItem(position);
		viewHolder.mBookId.setText(receipt.getBookId());
		viewHolder.mTimeComplete.setText(DateUtil.formatDateGetTime(receipt.getCompletedTime()));
		// Symbol and total are joined with one space and the total is shown as it comes, without
		// the two-decimal rounding the detail screen applies.
		viewHolder.mTotal.setText(receipt.getCurrencySymbol() + " " + receipt.getTotal());
		viewHolder.mStatus.setText(receipt.getPaidByString());
		return rowView;
	}
}
