/*
 * Turns each Report into one row of the report detail list, showing date, receipt id, fare parts,
 * payment label and subtotal. getView inflates a row once, keeps its views in a
 * RegardingTypeHolder stored as the row's tag, and reuses them when the list recycles the row. It
 * then writes amounts rounded to two decimals. Which optional columns appear depends on the
 * per-item tech-fee flag on Report and on the report-wide flags of the ReportTotal given through
 * setReportModel. setReportModel must therefore be called before the list draws its first row.
 * getPaidBy turns the payment text into a string resource for the paid-by column.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Report;
import com.mivitra.taxidriver.client.core.model.ReportTotal;
import com.mivitra.taxidriver.client.core.utils.DateUtil;
import com.mivitra.taxidriver.client.core.utils.NumberUtil;

import java.util.List;

public class ReportDetailAdapter extends ArrayAdapter<Report> {
	private Context context;
    /**
     * Report-wide flags that decide whether the airport surcharge, tax, heavy traffic, other fees
     * and rush hour columns show on every row. It stays null until setReportModel runs, and
     * getView reads it for every row.
     */
    private ReportTotal reportModel;
	public ReportDetailAdapter(Context context, List<Report> arr) {
		super(context, 0,arr);
		this.context = context;
	}
	
	/**
	 * Reuses convertView when the list hands back a recycled row, so the findViewById lookups run
	 * only once per inflated row and are read back later through the row's tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RegardingTypeHolder holder = null;
		if (row == null) {

			// The context is cast to Activity to reach its layout inflater, so the adapter must be
			// built with an Activity context. Passing parent with attach set to false gives the
			// row the list's layout params without adding it to the parent here.
			row = ((Activity) context).getLayoutInflater().inflate(R.layout.item_report_detail, parent, false);
			holder = new RegardingTypeHolder();
			holder.tvDate = (TextView)row.findViewById(R.id.tvItemDate);
			holder.tvItemNoReceipt = (TextView)row.findViewById(R.id.tvItemNoReceipt);
			holder.tvFare = (TextView)row.findViewById(R.id.tvItemFare);
			holder.tvItemPromo = (TextView)row.findViewById(R.id.tvItemPromo);
			holder.tvItemBFee = (TextView)row.findViewById(R.id.tvItemBFee);
			holder.tvItemTotal = (TextView)row.findViewById(R.id.tvItemTotal);
			holder.tvItemHeavyTraffic = (TextView)row.findViewById(R.id.tvItemTraffic);
			holder.tvItemRushHour = (TextView)row.findViewById(R.id.tvItemRush);
			holder.tvItemTip = (TextView)row.findViewById(R.id.tvItemTip);
			holder.tvASurcharge = (TextView)row.findViewById(R.id.tvItemSur);
			holder.tvPaidBy = (TextView)row.findViewById(R.id.tvItemPaidby);
            holder.tvItemOtherFees = (TextView)row.findViewById(R.id.tvItemOtherFees);
            holder.tvItemTechFee = (TextView)row.findViewById(R.id.tvItemTechFee);
            holder.tvItemTax = (TextView)row.findViewById(R.id.tvItemTax);
            holder.tvItemSubtotal = (TextView)row.findViewById(R.id.tvItemSubtotal);
            // These views are looked up next to their amount labels and are set to GONE together
            // with them when a column is turned off.
            holder.vTF = row.findViewById(R.id.vTF);
            holder.vSur = row.findViewById(R.id.vSur);
            holder.vTa = row.findViewById(R.id.vTa);
            holder.vHv = row.findViewById(R.id.vHv);
            holder.vOt = row.findViewById(R.id.vOt);
            holder.vRh = row.findViewById(R.id.vRh);
			row.setTag(holder);
		}
		else
		{
			holder = (RegardingTypeHolder)row.getTag();
		}
		// getItem returns the Report at this index of the list given to the constructor, and every
		// amount below is shown through roundNumber with two decimals.
		Report model = getItem(position);
        double tip = model.getTip();
        double fare = model.getFare();
        double bookingFees = model.getPartnerCommission();
        double rushHour = model.getRushHour();
        double heavy = model.getHeavyTraffic();
        double promo = model.getPromoAmount();
        double aSurcharge = model.getAirportSurcharge();
        double total = model.getTotal();
        holder.tvDate.setText(DateUtil.formatDateReport(model.getCompletedTime()));
        holder.tvItemNoReceipt.setText(model.getBookId());
        holder.tvFare.setText(NumberUtil.roundNumber(fare, 2));
        holder.tvItemBFee.setText(NumberUtil.roundNumber(bookingFees, 2));
        holder.tvItemPromo.setText(NumberUtil.roundNumber(promo, 2));
        holder.tvItemTotal.setText(NumberUtil.roundNumber(total, 2));
        holder.tvItemHeavyTraffic.setText(NumberUtil.roundNumber(heavy, 2));
        holder.tvItemRushHour.setText(NumberUtil.roundNumber(rushHour, 2));
        holder.tvItemTip.setText(NumberUtil.roundNumber(tip, 2));
        holder.tvASurcharge.setText(NumberUtil.roundNumber(aSurcharge, 2));
        // getPaidBy returns a string resource id, so setText shows the localized text rather than
        // the raw server value.
        holder.tvPaidBy.setText(getPaidBy(model.getPaidBy()));
        holder.tvItemOtherFees.setText(NumberUtil.roundNumber(model.getOtherFee(), 2));
        if(model.isTechFeeActive()) {
            // a recycled row may have hidden these for an earlier item
            holder.vTF.setVisibility(View.VISIBLE);
            holder.tvItemTechFee.setVisibility(View.VISIBLE);
            holder.tvItemTechFee.setText(NumberUtil.roundNumber(model.getTechFee(), 2));
        } else {
            holder.vTF.setVisibility(View.GONE);
            holder.tvItemTechFee.setVisibility(View.GONE);
        }
        // Each flag below controls one column for the whole report. When it is on, the amount is
        // written. When it is off, the label and its paired view are set to GONE so they take no
        // space in the row.
        if(reportModel.isAirportActive()) {
            holder.tvASurcharge.setText(NumberUtil.roundNumber(aSurcharge, 2));
        } else {
            holder.vSur.setVisibility(View.GONE);
            holder.tvASurcharge.setVisibility(View.GONE);
        }
        if(reportModel.isTaxActive()) {
            holder.tvItemTax.setText(NumberUtil.roundNumber(model.getTax(), 2));
        } else {
            holder.vTa.setVisibility(View.GONE);
            holder.tvItemTax.setVisibility(View.GONE);
        }
        if(reportModel.isHeavyTrafficActive()) {
            holder.tvItemHeavyTraffic.setText(NumberUtil.roundNumber(heavy, 2));
        } else {
            holder.vHv.setVisibility(View.GONE);
            holder.tvItemHeavyTraffic.setVisibility(View.GONE);
        }
        if(reportModel.isOtherFeeActive()) {
            holder.tvItemOtherFees.setText(NumberUtil.roundNumber(model.getOtherFee(), 2));
        } else {
            holder.vOt.setVisibility(View.GONE);
            holder.tvItemOtherFees.setVisibility(View.GONE);
        }
        if(reportModel.isRushHourActive()) {
            holder.tvItemRushHour.setText(NumberUtil.roundNumber(rushHour, 2));
        } else {
            holder.vRh.setVisibility(View.GONE);
            holder.tvItemRushHour.setVisibility(View.GONE);
        }
        holder.tvItemTax.setText(NumberUtil.roundNumber(model.getTax(), 2));
        holder.tvItemSubtotal.setText(NumberUtil.roundNumber(model.getSubTotal(), 2));
		return row;

	}

	/**
	 * Maps the payment or outcome text to a string resource. Any text not listed, including
	 * "Cash", keeps the text_cash default, so "Credit" gives text_credit while an unknown value
	 * such as "Voucher" shows as cash. A null argument throws NullPointerException, because a
	 * switch on a String calls hashCode on it.
	 */
	private int getPaidBy(String paidBy) {
		int value = R.string.text_cash;
		switch (paidBy) {
		case "Credit":
			value = R.string.text_credit;
			break;
		case "No show":
			value = R.string.noshow;
			break;
		case "Canceled by passenger":
			value = R.string.canceled_by_passenger;
			break;
		case "Canceled by driver":
			value = R.string.canceled_by_driver;
			break;
		case "Canceled by dispatch":
			value = R.string.cancel_by_dispatch;
			break;
		case "Incident":
			value = R.string.incident;
			break;
		case "Canceled by CC":
			value = R.string.cancel_by_cc;
			break;
		case "Canceled by partner":
			value = R.string.canceled_by_partner;
			break;
		case "Cash":
		default:
			break;
		}
		return value;
	}

	/**
	 * Holds one row's views so a recycled row skips the lookups. One instance is stored as each
	 * inflated row's tag.
	 */
	public class RegardingTypeHolder {
		TextView tvDate;
		TextView tvItemNoReceipt;
		TextView tvFare;
		TextView tvItemTip;
		TextView tvItemTotal;
		TextView tvItemBFee;
		TextView tvItemHeavyTraffic;
		TextView tvASurcharge;
		TextView tvItemPromo;
		TextView tvItemRushHour;
		TextView tvPaidBy;
		TextView tvItemOtherFees;
		TextView tvItemTechFee;
		TextView tvItemTax;
		TextView tvItemSubtotal;
        View vOt;
        View vTa;
        View vHv;
        View vRh;
        View vTF;
        View vSur;
	}

    /**
     * Must be called before the list first asks for rows, because every getView call reads its
     * flags from this object.
     */
    public void setReportModel(ReportTotal reportModel) {
        this.reportModel = reportModel;
    }
}
