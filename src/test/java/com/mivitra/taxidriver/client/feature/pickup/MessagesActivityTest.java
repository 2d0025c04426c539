/*
 * Tests the in-trip chat with the passenger. The setup signs in, pushes a job offer, accepts it,
 * waits for the pick-up screen's message button and opens MessagesActivity; openChat is reused
 * later to reopen the chat. rows() builds every adapter row and collects its texts with
 * Host.texts, so the assertions see the message body together with its sending, delivered or
 * failed status. The tests cover delivery and acknowledgement, a failed send retried under the
 * same id, and a notification opened after the booking has ended.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    private Host host;
    private QUpMainActivity main;
    private MessagesActivity chat;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
        Host.push("rqJob", new JSONObject().put("passenger", "+12065552001"));
        host.until("the offer", () -> host.top() instanceof RequestActivity, 20000);
        host.top().findViewById(R.id.btnYes).performClick();
        // The button is checked for both presence and visibility, because the pick-up screen may
        // not have it yet when main is on top.
        host.until("the pick-up screen", () -> host.top() == main && main.findViewById(R.id.btnMessage) != null
                && main.findViewById(R.id.btnMessage).getVisibility() == View.VISIBLE, 20000);
        openChat();
    }

    private void openChat() {
        main.findViewById(R.id.btnMessage).performClick();
        chat = host.waitFor(MessagesActivity.class);
        // list is reset on each openChat because a reopened chat has new views.
        list = (ListView) chat.findViewById(R.id.lvMessage);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The texts of each row of the chat. */
    private List<List<String>> rows() {
        List<List<String>> rows = new ArrayList<>();
        // Passing a null convertView builds a fresh view per row, reflecting the adapter's current
        // state rather than stale on-screen views.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            Host.texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts);
        }
        return rows;
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.edtContentMessage)).setText(text);
        chat.findViewById(R.id.btnSendMessage).performClick();
    }

    @Test
    public void aSentMessageIsDeliveredAndAnIncomingOneListed() throws Exception {
        // The action bar title is the passenger's display name.
        assertEquals("Jamie Lee", chat.getSupportActionBar().getTitle());
        send("On my way");
        // The row shows the sending status at once, and the input field is cleared.
        assertTrue(rows().get(0).containsAll(Arrays.asList("On my way", host.app.getString(R.string.message_sending))));
        assertEquals("", ((EditText) chat.findViewById(R.id.edtContentMessage)).getText().toString());
        host.until("delivered", () -> rows().get(0).contains(host.app.getString(R.string.message_delivered)), 10000);
        JSONObject sent = (JSONObject) Host.received("chat").get(0);
        assertEquals("On my way", sent.getString("body"));
        // The id has the form chat-, then the booking id, then a hyphen and a suffix.
        assertTrue(sent.getString("id").startsWith("chat-" + sent.getString("bookId") + "-"));

        Host.push("chat", new JSONObject().put("body", "I'm at the door").put("id", "chat-in-1"));
        host.until("the passenger's message", () -> rows().size() == 2, 10000);
        assertEquals("I'm at the door", rows().get(1).get(0));
        // An incoming message is acknowledged with its own id.
        host.until("the ack", () -> !Host.received("ack").isEmpty(), 10000);
        assertEquals("chat-in-1", ((JSONObject) Host.received("ack").get(0)).getString("id"));

        // the conversation is kept for the trip
        chat.finish();
        // The chat is reopened after the pick-up screen returns; both messages survive, with the
        // sent one still delivered.
        host.until("the pick-up screen", () -> host.top() == main, 10000);
        openChat();
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).containsAll(Arrays.asList("On my way", host.app.getString(R.string.message_delivered))));
        assertEquals("I'm at the door", rows().get(1).get(0));
    }

    @Test
    public void aMessageWithoutAckFailsAndCanBeSentAgain() throws Exception {
        // The dispatcher loses the booking, so no ack comes back.
        Host.control("POST", "/control/reset", "{}");
        // After the control reset no ack comes back, so the row turns to failed within the wait.
        send("Running late");
        host.until("failed", () -> rows().get(0).contains(host.app.getString(R.string.message_failed)), 15000);
        // Tapping the status view of a freshly built row starts the retry.
        View status = list.getAdapter().getView(0, null, list).findViewById(R.id.tvStatusMessage);
        status.performClick();
        host.pump(200);
        assertTrue(rows().get(0).contains(host.app.getString(R.string.message_sending)));
        List<Object> chats = Host.received("chat");
        assertEquals(2, chats.size());
        // The retry sends a second chat with the same id as the first.
        assertEquals(((JSONObject) chats.get(0)).getString("id"), ((JSONObject) chats.get(1)).getString("id"));
    }

    @Test
    public void aMessageNotificationTappedAfterTheBookingEndedOpensTheMainScreen() throws Exception {
        // With the chat closed, the incoming message shows up as a notification.
        chat.finish();
        host.until("the pick-up screen", () -> host.top() == main, 10000);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.push("chat", new JSONObject().put("body", "Where are you?").put("id", "chat-in-2"));
        host.until("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000);
        // the booking ends before the driver taps the notification
        main.findViewById(R.id.btnNoShow).performClick();
        host.pump(200);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // BookDB returns a null booking once the no-show has ended the trip.
        host.until("the booking ended", () -> BookDB.getInstance(host.app).getBooking() == null, 10000);
        host.start(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        host.pump(500);
        // The stale notification lands on the main screen rather than the chat.
        assertTrue(host.top() instanceof QUpMainActivity);
    }
}
