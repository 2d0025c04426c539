/*
 * Builds each drawer row from a MenuItem and reuses recycled rows. Only the inbox row reads its
 * unread count from RVSSettingDB, and it does so on every bind, so notifying the adapter is enough
 * to refresh the badge.
 */
package com.mivitra.taxidriver.client.core.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;

/**
 * Rows of the main screen's drawer: icon and title of each MenuItem, and on the inbox row the
 * number of unread messages (RVSSettingDB.getInboxNumber), hidden when there are none.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

    public MenuAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_menu, parent, false);
        }
        MenuItem item = getItem(position);

        ImageView imvMenuIcon = (ImageView) convertView.findViewById(R.id.imvMenuIcon);
        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        TextView tvMenuCount = (TextView) convertView.findViewById(R.id.tvMenuCount);

        imvMenuIcon.setImageResource(item.getIcon());
        tvMenuTitle.setText(item.getTitle());

        // Rows other than the inbox keep zero, so their badge is always hidden; a count of zero or
        // below hides it as well.
        int count = 0;
        if (item.getId() == MenuItem.INBOX) {
            count = RVSSettingDB.getInstance(getContext()).getInboxNumber();
        }
        if (count > 0) {
            tvMenuCount.setText(String.valueOf(count));
            tvMenuCount.setVisibility(View.VISIBLE);
        } else {
            // Setting GONE here is needed because a recycled row may still show the badge of the
            // inbox row it was before.
            tvMenuCount.setVisibility(View.GONE);
        }
        return convertView;
    }
}
