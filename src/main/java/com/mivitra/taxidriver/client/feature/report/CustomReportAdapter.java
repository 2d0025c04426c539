package com.mivitra.taxidriver.client.feature.report;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Payment-type items for the report spinner. The row layout is a single TextView, used for both
 * the closed spinner and its drop-down.
 */
public class CustomReportAdapter extends ArrayAdapter<String> {

    public CustomReportAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }
}
