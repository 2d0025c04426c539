/*
 * Shows loaded inbox messages and narrows them by a search query. The full list stays in the
 * ArrayAdapter base, while mFiltered, set by InboxFilter when results are published, takes over
 * getCount, getItem and getPosition; null means no query. Filtering reads the base list through
 * super calls, and remove edits both lists.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Inbox rows: title and date, in bold while unread. The search filter narrows what is shown to the
 * messages whose title or text contains the query; the adapter keeps every loaded message, so
 * clearing the query shows them all again.
 */
public class InboxAdapter extends ArrayAdapter<Inbox> {

    /**
     * Row layout inflated in getView; kept here because the resource handed to the base class is
     * private to it.
     */
    private int mResource;
    /**
     * Messages matching the current query, or null while no query is set.
     */
    private List<Inbox> mFiltered;
    private Filter mFilter;

    public InboxAdapter(Context context, int resource, List<Inbox> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public int getCount() {
        // With a query set, positions index mFiltered: three loaded messages of which one matches
        // give a count of 1, and position 0 is that match.
        return mFiltered == null ? super.getCount() : mFiltered.size();
    }

    @Override
    public Inbox getItem(int position) {
        return mFiltered == null ? super.getItem(position) : mFiltered.get(position);
    }

    @Override
    public int getPosition(Inbox item) {
        // Returns -1 for a message that is loaded but not among the current matches.
        return mFiltered == null ? super.getPosition(item) : mFiltered.indexOf(item);
    }

    @Override
    public void remove(Inbox object) {
        if (mFiltered != null) {
            mFiltered.remove(object);
        }
        // The base remove also notifies the list by default, which then redraws from both trimmed
        // lists.
        super.remove(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvInboxTitle);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvInboxDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Inbox inbox = getItem(position);
        holder.tvTitle.setText(inbox.getTitle());
        // Both branches set a style, so a recycled row that showed an unread message loses its
        // bold.
        holder.tvTitle.setTypeface(null, inbox.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        if (!TextUtils.isEmpty(inbox.getCreatedDate())) {
            holder.tvDate.setText(DateUtil.formatDateInBox(inbox.getCreatedDate()));
        } else {
            // Cleared so a recycled row doesn't keep an earlier message's date.
            holder.tvDate.setText("");
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new InboxFilter();
        }
        return mFilter;
    }

    private class InboxFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                // An empty query returns results with null values, which publishResults stores as
                // mFiltered, restoring the full list.
                return results;
            }
            String query = constraint.toString().toLowerCase(Locale.getDefault());
            List<Inbox> all = new ArrayList<>();
            // Copies the full list through super calls; this.getCount and this.getItem would read
            // the previous matches instead.
            for (int i = 0; i < InboxAdapter.super.getCount(); i++) {
                all.add(InboxAdapter.super.getItem(i));
            }
            List<Inbox> matches = new ArrayList<>();
            for (Inbox inbox : all) {
                String title = inbox.getTitle() == null ? "" : inbox.getTitle();
                // Content is parsed as HTML and matched on its text, so a query matches what the
                // reader sees rather than the markup.
                String text = inbox.getContent() == null ? "" : Html.fromHtml(inbox.getContent()).toString();
                // Titles and text are lowered in the default locale like the query, so query
                // "FARE" matches title "Fare update".
                if (title.toLowerCase(Locale.getDefault()).contains(query)
                        || text.toLowerCase(Locale.getDefault()).contains(query)) {
                    matches.add(inbox);
                }
            }
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFiltered = (List<Inbox>) results.values;
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvDate;
    }
}
