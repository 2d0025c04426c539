package com.mivitra.taxidriver.client.core.selection;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wraps a list of bookings and puts a header row, the booking's date, before each run of bookings
 * that share it. List positions therefore differ from the wrapped adapter's: as the list's item
 * click listener, this adapter turns a row's list position back into the wrapped position before
 * passing the click on. A SectionListView draws the current section's header pinned at its top.
 */
public class SelectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final LayoutInflater mInflater;
    private final ListAdapter mLinkedAdapter;
    /**
     * For each list position, the wrapped adapter's position, or -1 for a header row.
     */
    private final List<Integer> mPositions = new ArrayList<>();
    /**
     * For each list position, the title of the section the row belongs to.
     */
    private final List<String> mSectionTitles = new ArrayList<>();
    /**
     * Header rows handed out to the list, with the list position each one shows.
     */
    private final Map<View, Integer> mHeaderViews = new WeakHashMap<>();
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private TextView mPinnedSection;
    private String mPinnedTitle;
    private int mInvisiblePosition = -1;

    public SelectionAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
        mInflater = inflater;
        mLinkedAdapter = linkedAdapter;
        // The sections follow every change of the wrapped list.
        mLinkedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                updateSections();
                notifyDataSetInvalidated();
            }
        });
        updateSections();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        updateSections();
        super.notifyDataSetChanged();
    }

    private void updateSections() {
        mPositions.clear();
        mSectionTitles.clear();
        String current = null;
        for (int i = 0; i < mLinkedAdapter.getCount(); i++) {
            String title = getSectionTitle(mLinkedAdapter.getItem(i));
            if (!title.equals(current)) {
                mPositions.add(-1);
                mSectionTitles.add(title);
                current = title;
            }
            mPositions.add(i);
            mSectionTitles.add(title);
        }
    }

    /**
     * The booking's pick-up date; a booking for now has no time and goes under "Now".
     */
    private String getSectionTitle(Object item) {
        String pickUpTime = ((Book) item).getPickUpTime();
        if (TextUtils.isEmpty(pickUpTime)) {
            return mInflater.getContext().getString(R.string.now);
        }
        return DateUtil.formatDateYY(pickUpTime);
    }

    private boolean isSection(int position) {
        return mPositions.get(position) == -1;
    }

    @Override
    public int getCount() {
        return mPositions.size();
    }

    @Override
    public Object getItem(int position) {
        if (isSection(position)) {
            return mSectionTitles.get(position);
        }
        return mLinkedAdapter.getItem(mPositions.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position) && mLinkedAdapter.isEnabled(mPositions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return mLinkedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSection(position)) {
            return mLinkedAdapter.getViewTypeCount();
        }
        return mLinkedAdapter.getItemViewType(mPositions.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isSection(position)) {
            return mLinkedAdapter.getView(mPositions.get(position), convertView, parent);
        }
        TextView header = (TextView) convertView;
        if (header == null) {
            header = (TextView) mInflater.inflate(R.layout.section_header, parent, false);
        }
        header.setText(mSectionTitles.get(position));
        header.setVisibility(position == mInvisiblePosition ? View.INVISIBLE : View.VISIBLE);
        mHeaderViews.put(header, position);
        return header;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < mPositions.size() && !isSection(position) && mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, view, mPositions.get(position), id);
        }
    }

    /**
     * Called as the list scrolls. The pinned header takes the section of the first visible row;
     * when that row is itself a header it is hidden, as the pinned one covers it, and every other
     * header row is shown.
     */
    public void makeSectionInvisibleIfFirstInList(int firstVisibleItem) {
        boolean inList = firstVisibleItem >= 0 && firstVisibleItem < mPositions.size();
        mInvisiblePosition = inList && isSection(firstVisibleItem) ? firstVisibleItem : -1;
        for (Map.Entry<View, Integer> entry : mHeaderViews.entrySet()) {
            entry.getKey().setVisibility(entry.getValue() == mInvisiblePosition ? View.INVISIBLE : View.VISIBLE);
        }
        mPinnedTitle = inList ? mSectionTitles.get(firstVisibleItem) : null;
    }

    /**
     * The header to draw at the top of the list, or null when there is none to show.
     */
    View getPinnedSection() {
        if (mPinnedTitle == null) {
            return null;
        }
        if (mPinnedSection == null) {
            mPinnedSection = (TextView) mInflater.inflate(R.layout.section_header, null, false);
        }
        mPinnedSection.setText(mPinnedTitle);
        return mPinnedSection;
    }
}
