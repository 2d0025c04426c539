/*
 * Adapter for the plate list, with one radio button per row and a single selection. mObjects holds
 * the rows currently shown, and mOriginalValues holds a snapshot of the full list taken at the
 * first filter. Both hold the same PlateNumber objects, so default flags set through one are seen
 * in the other. A row is checked while it is drawn if its plate has the default flag or its id
 * equals idDefault, and that plate becomes mSelectedPlate.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple Adapter to show Plate Numbers
 */
public class PlateNumberAdapter extends ArrayAdapter<PlateNumber> {

    private Activity mContext;
    private List<PlateNumber> mObjects;
    private final Object mLock = new Object();
    private ArrayList<PlateNumber> mOriginalValues;

    private PlateNumber mSelectedPlate = null;
    /**
     * Plate id preselected from the current vehicle; the first radio click clears it, so only the
     * default flags decide after that.
     */
    private String idDefault;

    public PlateNumberAdapter(Activity context, List<PlateNumber> objects, final String idDefault) {
        // The list is shared with ArrayAdapter, so clear and addAll in publishResults change the
        // caller's list too.
        super(context, 0, objects);
        mContext = context;
        mObjects = objects;
        this.idDefault = idDefault;
    }

    public PlateNumber getSelectedPlate() {
        return mSelectedPlate;
    }

    @Override
    public PlateNumber getItem(final int position) {
        PlateNumber item;
        try {
            item = super.getItem(position);
        } catch (Exception e) {
            // An index beyond the shown rows reads the full snapshot at the same index, which only
            // exists after a filter has run.
            item =  mOriginalValues.get(position);
        }
        return item;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mContext.getLayoutInflater().inflate(R.layout.item_plate_number, parent, false);
            viewHolder.rdbPlate = (RadioButton) convertView.findViewById(R.id.rdbPlate);
            viewHolder.tvCType = (TextView) convertView.findViewById(R.id.tvCType);
            viewHolder.tvPlt = (TextView) convertView.findViewById(R.id.tvPlt);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PlateNumber number = getItem(position);

        if (!TextUtils.isEmpty(number.getPlateNumber())) {
            viewHolder.tvPlt.setText(number.getPlateNumber());
            viewHolder.tvCType.setText(number.getType().getName());
        }

        // Reset first, because a recycled row view keeps the previous row's checked state.
        viewHolder.rdbPlate.setChecked(false);

        if (number.isDefault()) {
            viewHolder.rdbPlate.setChecked(true);
            // If several drawn rows qualify, the last one drawn becomes the selection.
            mSelectedPlate = number;
        }else if (!TextUtils.isEmpty(idDefault) && idDefault.equals(number.get_id())){
            viewHolder.rdbPlate.setChecked(true);
            mSelectedPlate = number;
        }

        // position is the row index at draw time, so the loops index the list currently shown,
        // which may be filtered.
        viewHolder.rdbPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags are also cleared in the full snapshot, so a plate hidden by the filter
                // cannot stay checked next to the new one.
                if (mOriginalValues != null) {
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        mOriginalValues.get(i).setDefault(false);
                    }
                }
                for (int i = 0; i < mObjects.size(); i++) {
                    if(i == position){
                        mObjects.get(position).setDefault(true);
                    }else{
                        mObjects.get(i).setDefault(false);
                    }
                }

                idDefault = null;
                // Redrawing re-runs the checks in getView, which moves mSelectedPlate to the
                // clicked plate.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public android.widget.Filter getFilter() {
        return new Filter();
    }

    public class Filter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    // The snapshot is taken from mObjects at this moment and kept for later
                    // filters.
                    mOriginalValues = new ArrayList<>(mObjects);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<PlateNumber> list;
                synchronized (mLock) {
                    list = new ArrayList<>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Matching is a case-insensitive substring test, so "ab" matches "XAB-12"; a plate
                // with an empty number never matches.
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<PlateNumber> values;
                synchronized (mLock) {
                    values = new ArrayList<>(mOriginalValues);
                }

                ArrayList<PlateNumber> newValues = new ArrayList<>();
                for (PlateNumber value : values) {
                    String valueText = value.getPlateNumber();
                    if(!TextUtils.isEmpty(valueText) && valueText.toLowerCase().contains(prefixString)){
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the adapter's rows with the results, while mOriginalValues keeps the full
            // set for the next query.
            mObjects = (ArrayList<PlateNumber>) results.values;
            if (mObjects != null) {
                clear();
                addAll(mObjects);
                notifyDataSetChanged();
            }
        }
    }

    private class ViewHolder {
        RadioButton rdbPlate;
        TextView tvCType;
        TextView tvPlt;
    }
}
