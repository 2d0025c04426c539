/*
 * Exercises the inbox opened from drawer row 5 of the main screen. It checks that listing,
 * reading, searching, deleting, paging and pushed messages keep three things in step: the drawer
 * badge, the unread count in RVSSettingDB and the calls sent to the server. Each test signs in
 * fresh. Server behaviour is steered with Host.control and Host.push, and what the app sent is
 * read back with Host.received. The helpers read the badge from a freshly built drawer row, read
 * titles from the list adapter, and wait either for an exact row count or for a status text in the
 * screen's description.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.model.Inbox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest {

    private Host host;
    private QUpMainActivity main;

    @Before
    public void setUp() {
        host = new Host();
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void messagesAreListedReadSearchedAndDeleted() throws Exception {
        // Two messages are unread at sign-in; m-3, listed first, is one of them.
        assertEquals("2", badge());
        InboxFragment inbox = host.openDrawer(5, InboxFragment.class);
        final ListView list = inbox.mListViewInbox;
        waitForRows(list, 3);
        assertEquals("Documents", title(list, 0));

        // Opening an unread message shows it, marks it read here and on the server.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.pump(500);
        assertTrue(inbox.mWebView.isShown());
        // The readInbox payload carries the message id and the signed-in user's id. The badge then
        // drops from 2 to 1.
        JSONObject read = (JSONObject) Host.received("readInbox").get(0);
        assertEquals("m-3", read.getString("id"));
        assertEquals("d-2001", read.getString("userId"));
        assertEquals("1", badge());
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The search action, chosen while a message is shown, brings the list back.
        inbox.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.actionSearch));
        assertTrue(list.isShown());

        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.actionSearch).getActionView();
        // The query changes text without submitting. "airport" narrows the list to one row, and
        // the empty query further down restores all three.
        search.setQuery("airport", false);
        waitForRows(list, 1);
        assertEquals("Airport queue", title(list, 0));
        search.setQuery("", false);
        waitForRows(list, 3);

        // A row checked, then the selection given up: it is not deleted later.
        list.setItemChecked(1, true);
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).finish();
        // Two checked, then deleted from the action mode: one was still unread.
        list.setItemChecked(0, true);
        // Rows 0 and 2 are checked in a fresh action mode. Row 1 was checked in the mode finished
        // just above and must not be deleted.
        list.setItemChecked(2, true);
        // ListView keeps its choice action mode in a private field, so it is read by reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.actionDelete, 0);
        host.pump(500);
        waitForRows(list, 1);
        JSONArray deleted = ((JSONObject) Host.received("deleteListInbox").get(0)).getJSONArray("listInbox");
        // Both sides are TreeSets because the order of ids in listInbox is not fixed.
        assertEquals(new TreeSet<>(Arrays.asList("m-1", "m-3")),
                new TreeSet<>(Arrays.asList(deleted.getString(0), deleted.getString(1))));
        assertEquals(2, deleted.length());
        // m-1 was the last unread message. Deleting it leaves no unread count, so the badge is
        // hidden rather than showing 0.
        assertFalse(badgeView().isShown());
    }

    @Test
    public void pushedMessagesRaiseTheBadgeAndMorePagesLoad() throws Exception {
        // 18 pushes plus the 2 unread at sign-in make the badge reach 20. The dates rise with i,
        // so Notice 18 is the newest.
        for (int i = 1; i <= 18; i++) {
            Host.push("newInbox", new JSONObject().put("title", "Notice " + i)
                    .put("createdDate", String.format("2025-06-%02dT08:00:00.000Z", i)));
        }
        host.until("the badge at 20", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "20".equals(badge());
            }
        }, 20000);

        InboxFragment inbox = host.openDrawer(5, InboxFragment.class);
        ListView list = inbox.mListViewInbox;
        // The first page holds 20 rows, newest first.
        waitForRows(list, 20);
        assertEquals("Notice 18", title(list, 0));
        // Scrolled to the end offline, the next page fails; back online, scrolled there again, it
        // is asked for and added.
        Host.control("POST", "/control/drop", "{\"offline\":true}");
        // The wait for the banner makes sure the scroll to the end happens while offline, so that
        // page request fails.
        banner(R.string.no_connection);
        list.setSelection(19);
        host.pump(500);
        Host.control("POST", "/control/drop", "{\"offline\":false}");
        banner(R.string.connected);
        // Scrolling back to the top and then to row 19 again reaches the end anew, which asks for
        // the page once more.
        list.setSelection(0);
        host.pump(100);
        list.setSelection(19);
        waitForRows(list, 21);
        JSONObject next = (JSONObject) Host.received("getListInbox").get(1);
        // The second getListInbox starts at 20, just after the first page. Its one row is the
        // oldest message.
        assertEquals(20, next.getInt("start"));
        assertEquals("Welcome to Demo Cabs", ((Inbox) list.getAdapter().getItem(20)).getTitle());
    }

    @Test
    public void theListOutlivesRecreationAndPagesOnAfterADeletion() throws Exception {
        // 17 pushes plus the 2 unread at sign-in give 19 unread, and 20 messages in all.
        for (int i = 1; i <= 17; i++) {
            Host.push("newInbox", new JSONObject().put("title", "Notice " + i)
                    .put("createdDate", String.format("2025-06-%02dT08:00:00.000Z", i)));
        }
        host.until("19 unread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unread() == 19;
            }
        }, 20000);
        // Offline, the inbox opens with no list; a search and a rotation there do no harm.
        Host.control("POST", "/control/drop", "{\"offline\":true}");
        banner(R.string.no_connection);
        // Opened offline, the inbox has no list. Setting and clearing a query there must not
        // throw.
        host.openDrawer(5, InboxFragment.class);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.actionSearch).getActionView();
        search.setQuery("notice", false);
        search.setQuery("", false);
        Host.control("POST", "/control/drop", "{\"offline\":false}");
        banner(R.string.connected);
        // recreate returns the new activity, so main is reassigned before anything reads its
        // views.
        main = (QUpMainActivity) host.recreate();
        ListView list = inbox().mListViewInbox;
        waitForRows(list, 20);

        // One deleted from the full page: the next page starts after the 19 left, and is empty.
        list.setItemChecked(0, true);
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu()
                .performIdentifierAction(R.id.actionDelete, 0);
        // Deleting one row from the full page of 20 leaves 19. The next page must therefore start
        // at 19, not 20.
        waitForRows(list, 19);
        list.setSelection(18);
        host.until("the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.received("getListInbox").size() == 2;
            }
        }, 20000);
        assertEquals(19, ((JSONObject) Host.received("getListInbox").get(1)).getInt("start"));
        host.pump(1000);
        // A message read before a recreation stays read after it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.pump(500);
        // The search action returns from the opened message to the list before the count is read.
        inbox().onOptionsItemSelected(
                ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionSearch));
        // The count goes from 19 to 18 for the deleted unread Notice 17, then to 17 for Notice 16,
        // now in row 0 and just opened.
        assertEquals(17, unread());
        main = (QUpMainActivity) host.recreate();
        list = inbox().mListViewInbox;
        waitForRows(list, 19);
        assertEquals("Notice 16", title(list, 0));
        assertEquals("Welcome to Demo Cabs", title(list, 18));
        // Opening the already-read Notice 16 again after recreation leaves the count at 17.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.pump(500);
        assertEquals(17, unread());

        // A message opened from its notification is read once, whatever the recreations.
        Host.push("newInbox", new JSONObject().put("title", "Road works"));
        host.until("its notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notification's intent carries a FragmentEvent whose model is the pushed
                // inbox message.
                return "Road works".equals(((Inbox) ((FragmentEvent) notified().getSerializableExtra("event"))
                        .getModel()).getTitle());
            }
        }, 20000);
        assertEquals(18, unread());
        // The message opened from its notification shows before and after recreation. It is read
        // once, so the count goes 18 to 17, and readInbox totals three for this test.
        host.start(notified());
        host.pump(500);
        assertTrue(inbox().mWebView.isShown());
        main = (QUpMainActivity) host.recreate();
        host.pump(500);
        assertTrue(inbox().mWebView.isShown());
        assertEquals(17, unread());
        assertEquals(3, Host.received("readInbox").size());
    }

    private int unread() {
        return RVSSettingDB.getInstance(host.app).getInboxNumber();
    }

    private InboxFragment inbox() {
        return (InboxFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** What the app's notification opens. */
    private Intent notified() {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification's PendingIntent is unwrapped through its Robolectric
        // shadow to the Intent it was built with.
        return shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
    }

    private void banner(final int text) {
        host.until(main.getString(text), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.describe().contains(main.getString(text));
            }
        }, 30000);
    }

    private TextView badgeView() {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Row 5 is built fresh from the drawer adapter with no convertView, so it reflects the
        // adapter's current count.
        View row = drawer.getAdapter().getView(5, null, drawer);
        return (TextView) row.findViewById(R.id.tvMenuCount);
    }

    private String badge() {
        TextView count = badgeView();
        // A hidden badge reads as an empty string, so the tests can compare the badge text alone.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private static String title(ListView list, int position) {
        return ((Inbox) list.getAdapter().getItem(position)).getTitle();
    }

    private void waitForRows(final ListView list, final int rows) {
        host.until(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row count must match exactly; overshooting the count keeps the wait going.
                return list.getAdapter().getCount() == rows;
            }
        }, 20000);
    }
}
