/*
 * Renders booking rows for a list and patches one booking in place when it changes. getView reuses
 * rows through a ViewHolder stored in each row's tag and fills in the booking id, the pickup time
 * (or the "now" string when no time is set), the pickup address and the status text. updateBook
 * removes the given booking and puts it back at its old index unless its update status is REMOVE.
 */
package com.mivitra.taxidriver.client.feature.trips;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.DateUtil;

public class MyTripsAdapter  extends ArrayAdapter<Book>
{

    private Context mContext;

    /**
     * The layout resource is passed as 0 because getView inflates my_trips_item itself; the
     * context must be an Activity, since getView casts it to get a layout inflater.
     */
    public MyTripsAdapter(Context context) {
        super(context,0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // A new row inflates the layout and caches its four TextViews in the tag, so recycled rows
        // skip findViewById.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = ((Activity) mContext).getLayoutInflater()
                    .inflate(R.layout.my_trips_item, parent, false);
            viewHolder.mTimeBook = (TextView) convertView
                    .findViewById(R.id.tvTimeBook);
            viewHolder.mPickUpLocation = (TextView) convertView
                    .findViewById(R.id.tvPickUp);
            viewHolder.mBookId = (TextView) convertView
                    .findViewById(R.id.bookId);
            viewHolder.mStatus = (TextView) convertView
                    .findViewById(R.id.tvStatusBook);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Book book = getItem(position);
        viewHolder.mBookId.setText(book.getBookId());
        // A null or empty pickup time shows the "now" string instead of a formatted time.
        if(!TextUtils.isEmpty(book.getPickUpTime()))
            viewHolder.mTimeBook.setText(DateUtil.formatDateGetTime(book.getPickUpTime()));
        else
            viewHolder.mTimeBook.setText(R.string.now);

        viewHolder.mPickUpLocation.setText(book.getPickup().getAddress());
        viewHolder.mStatus.setText(book.getStatusString());
        return convertView;
    }

    /**
     * getPosition finds the booking by equals and gives -1 when absent. Both reinsert branches
     * need an existing index, so a booking not already listed is never added, and REMOVE drops it.
     * For example, a booking at index 3 with REMOVE_ADD is removed and inserted back at 3.
     */
    public void updateBook(Book book) {
        int bookIndex = getPosition(book);
        remove(book);
        if(book.getUpdateStatus() == Book.REMOVE_ADD) {
            if (bookIndex != -1) {
                insert(book, bookIndex);
            }
        } else if (book.getUpdateStatus() != Book.REMOVE) {
            if (bookIndex > -1) {
                insert(book, bookIndex);
            }
        }
    }

    private class ViewHolder
    {
        private TextView mTimeBook;
        private TextView mPickUpLocation;
        private TextView mBookId;
        private TextView mStatus;
    }
}
