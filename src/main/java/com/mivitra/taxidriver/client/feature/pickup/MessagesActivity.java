/*
 * Shows and sends the chat messages of the current booking. onCreate loads the booking and its
 * stored messages into a MessageAdapter; a send adds the message to the list, stores it through
 * BookDB and passes a "chat" RequestEvent to callSocket. Messages posted on the Otto bus reach
 * updateMessage, which changes the status of a sent message or appends a received one.
 * reSendMessage sends an existing message again under its stored id and text.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.utils.DateUtil;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;

import org.json.JSONObject;

public class MessagesActivity extends DriverActivity {

    @InjectView(R.id.edtContentMessage)
    EditText edtContentMessage;

    @InjectView(R.id.btnSendMessage)
    ImageButton btnSendMessage;

    @InjectView(R.id.lvMessage)
    ListView mListViewMessage;

    @Inject
    ActionBar mActionBar;

    /**
     * Created in initAdapter, so it stays null when onCreate returns early for a missing booking.
     */
    private MessageAdapter adapter;

    private Book mBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startServiceNotRunning();
        super.onCreate(savedInstanceState);
        BookDB db = BookDB.getInstance(this);
        // The booking is read once, and every send and resend uses it. With none left (the trip
        // ended before, e.g., a message notification was tapped), the main screen opens instead.
        mBook = db.getBooking();
        if (mBook == null) {
            startActivity(QUpMainActivity.class);
            finish();
            return;
        }
        initAdapter();
        mActionBar.setTitle(mBook.getPsgName());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.messages_activity;
    }

    /**
     * Does nothing beyond the base class, so the booking and list loaded in onCreate stay as they
     * are when a new intent arrives.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Loads the messages stored for the booking's id; a null result leaves the list empty.
     */
    private void initAdapter() {
        adapter = new MessageAdapter(this);
        ArrayList<Message> mListDataMessages = BookDB.getInstance(this).getMessages(mBook.getBookId());
        if (mListDataMessages != null) {
            adapter.addAll(mListDataMessages);
        }
        mListViewMessage.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * With empty text the inactive send icon is shown, with any text the active one.
     */
    @OnTextChanged(R.id.edtContentMessage)
    void onTextChanged(CharSequence s) {
        btnSendMessage.setImageResource(TextUtils.isEmpty(s) ? R.drawable.ic_action_un_send : R.drawable.ic_action_send);
    }

    /**
     * For a message this device sent, only the status of the matching list item changes, found
     * with getPosition, which compares items through Message.equals; if no item matches, the list
     * is unchanged. A received message is always appended, so posting the same one twice shows it
     * twice.
     */
    @Subscribe
    public void updateMessage(Message message) {
        Log.d(TAG, "updateMessage: " + message.getId() + "  - size:" + adapter.getCount());
        if (message.isSender()) {
            if (adapter.getPosition(message) != -1) {
                adapter.getItem(adapter.getPosition(message)).setStatus(message.getStatus());
            }
        } else {
            adapter.add(message);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Started without a calling activity, for example from a notification, Up first
                // opens the main screen; otherwise it only finishes back to the caller.
                if (getCallingActivity() == null) {
                    startActivity(QUpMainActivity.class);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btnSendMessage)
    void onSendClick() {
        String content = edtContentMessage.getText().toString();
        // Only empty text is skipped; whitespace-only text is still sent.
        if (!TextUtils.isEmpty(content)) {
            String currentTime = DateUtil.formatDatePickUpTime(new Date());
            currentTime = DateUtil.formatDate(currentTime);
            // The id joins the booking id and the current time, e.g. booking "B1" at 12345 ms
            // gives "chat-B1-12345"; the same id is stored and sent so reSendMessage can reuse it.
            String messageId = "chat-" + mBook.getBookId() + "-" + System.currentTimeMillis();
            Message mess = new Message(messageId, true, content, currentTime, 2);
            // The message appears in the list before it is stored or sent.
            adapter.add(mess);
            adapter.notifyDataSetChanged();
            Log.d(TAG, "onSendClick: " + mess.getId());
            BookDB.getInstance(this).addMessageSend(mess, mBook.getBookId());
            JSONObject obj = ServiceUtil.getJSONSendMessage(mBook.getPsgFleetId(), mBook.getBookId(), mBook.getPsgPhone(), content, messageId);
            RequestEvent event = new RequestEvent(obj, "chat", this);
            event.setMode(RequestEvent.WITH_OUT_ON);
            callSocket(event);
            // Clearing the field also swaps the send icon back through onTextChanged.
            edtContentMessage.getText().clear();
        }
    }

    /**
     * Builds the same JSON as onSendClick from the message's own text and id, and leaves the list
     * and database untouched. Any exception while building or sending is caught and only printed.
     */
    public void reSendMessage(Message mess) {
        try {
            JSONObject obj = ServiceUtil.getJSONSendMessage(mBook.getPsgFleetId(), mBook.getBookId(), mBook.getPsgPhone(), mess.getMessage(), mess.getId());
            RequestEvent event = new RequestEvent(obj, "chat", this);
            event.setMode(RequestEvent.WITH_OUT_ON);
            callSocket(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
