/*
 * Inflates a sent or received layout for each message and, for sent ones, maps the status to a
 * label and a retry tap. getItemViewType keeps the two layouts apart when rows are recycled, so a
 * reused row's holder matches its message kind. A retry marks the message as sending, redraws the
 * list and hands the message to MessagesActivity.reSendMessage.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.Message;

/**
 * The chat rows of MessagesActivity: messages sent by the driver, with their status (2 sending,
 * 1 delivered, 0 failed), and messages received from the passenger. Tapping the status of a
 * failed message sends it again.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    private static final int TYPE_SENT = 0;
    private static final int TYPE_RECEIVED = 1;

    /**
     * The activity, used for its layout inflater and to resend messages.
     */
    private MessagesActivity mContext;

    public MessageAdapter(MessagesActivity context) {
        // Resource 0 is never inflated by the base class because getView is overridden.
        super(context, 0);
        mContext = context;
    }

    private class ViewHolder {
        private TextView mMessage, mTime, mStatus;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, TYPE_SENT and
        // TYPE_RECEIVED.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isSender() ? TYPE_SENT : TYPE_RECEIVED;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (message.isSender()) {
                convertView = mContext.getLayoutInflater().inflate(R.layout.message_sent_item, parent, false);
                // Only sent rows have a status view; a received row's holder keeps mStatus null,
                // which is read only for sent messages.
                viewHolder.mStatus = (TextView) convertView.findViewById(R.id.tvStatusMessage);
            } else {
                convertView = mContext.getLayoutInflater().inflate(R.layout.message_received_item, parent, false);
            }
            viewHolder.mMessage = (TextView) convertView.findViewById(R.id.tvContentMessage);
            viewHolder.mTime = (TextView) convertView.findViewById(R.id.tvTimeMessage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mMessage.setText(message.getMessage());
        viewHolder.mTime.setText(message.getTime());
        if (message.isSender()) {
            switch (message.getStatus()) {
                case 2:
                    viewHolder.mStatus.setText(R.string.message_sending);
                    break;
                case 1:
                    viewHolder.mStatus.setText(R.string.message_delivered);
                    break;
                // Any status besides 1 and 2 reads as failed, but only status 0 gets the retry tap
                // below.
                default:
                    viewHolder.mStatus.setText(R.string.message_failed);
                    break;
            }
            if (message.getStatus() == 0) {
                viewHolder.mStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sent again under the same id, so the ack or the timeout updates this row.
                        message.setStatus(2);
                        notifyDataSetChanged();
                        mContext.reSendMessage(message);
                    }
                });
            } else {
                // A recycled row may carry a retry listener from an earlier failed message, so it
                // is removed. Setting that listener made the view clickable, so clickability is
                // turned off too.
                viewHolder.mStatus.setOnClickListener(null);
                viewHolder.mStatus.setClickable(false);
            }
        }
        return convertView;
    }
}
