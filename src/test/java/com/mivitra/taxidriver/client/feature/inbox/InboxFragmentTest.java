package com.mivitra.taxidriver.client.feature.inbox;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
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
        assertEquals("2", badge());
        InboxFragment inbox = host.openDrawer(5, InboxFragment.class);
        final ListView list = inbox.mListViewInbox;
        waitForRows(list, 3);
        assertEquals("Documents", title(list, 0));

        // Opening an unread message shows it, marks it read here and on the server.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.pump(500);
        assertTrue(inbox.mWebView.isShown());
        JSONObject read = (JSONObject) Host.received("readInbox").get(0);
        assertEquals("m-3", read.getString("id"));
        assertEquals("d-2001", read.getString("userId"));
        assertEquals("1", badge());
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        inbox.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.actionSearch));
        assertTrue(list.isShown());

        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.actionSearch).getActionView();
        search.setQuery("airport", false);
        waitForRows(list, 1);
        assertEquals("Airport queue", title(list, 0));
        search.setQuery("", false);
        waitForRows(list, 3);

        // Two checked, then deleted from the action mode: one was still unread.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.actionDelete, 0);
        host.pump(500);
        waitForRows(list, 1);
        JSONArray deleted = ((JSONObject) Host.received("deleteListInbox").get(0)).getJSONArray("listInbox");
        assertEquals(new TreeSet<>(Arrays.asList("m-1", "m-3")),
                new TreeSet<>(Arrays.asList(deleted.getString(0), deleted.getString(1))));
        assertEquals(2, deleted.length());
        assertFalse(badgeView().isShown());
    }

    @Test
    public void pushedMessagesRaiseTheBadgeAndMorePagesLoad() throws Exception {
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
        waitForRows(list, 20);
        assertEquals("Notice 18", title(list, 0));
        // Scrolled to the end, the next page is asked for and added.
        list.setSelection(19);
        waitForRows(list, 21);
        JSONObject next = (JSONObject) Host.received("getListInbox").get(1);
        assertEquals(20, next.getInt("start"));
        assertEquals("Welcome to Demo Cabs", ((Inbox) list.getAdapter().getItem(20)).getTitle());
    }

    private TextView badgeView() {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        View row = drawer.getAdapter().getView(5, null, drawer);
        return (TextView) row.findViewById(R.id.tvMenuCount);
    }

    private String badge() {
        TextView count = badgeView();
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private static String title(ListView list, int position) {
        return ((Inbox) list.getAdapter().getItem(position)).getTitle();
    }

    private void waitForRows(final ListView list, final int rows) {
        host.until(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        }, 20000);
    }
}
