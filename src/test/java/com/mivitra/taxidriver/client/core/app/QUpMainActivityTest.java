/*
 * Drives the signed-in main screen through Host, with each test starting from a fresh host signed
 * in as one driver and stopping it afterwards. The main activity and its left drawer are kept in
 * fields. Tests tap drawer rows, read the fragment placed in content_frame, read badge counts from
 * the drawer adapter, and find the connection banner by matching the window's texts against three
 * strings. Server-side changes are triggered with Host.control and Host.push, and the tests wait
 * on them with host.until, giving a label, a condition and a time limit.
 */
package com.mivitra.taxidriver.client.core.app;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.about.AboutFragment;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.inbox.InboxFragment;
import com.mivitra.taxidriver.client.feature.profile.ProfileFragment;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QUpMainActivityTest {

    private Host host;
    private QUpMainActivity main;
    private ListView drawer;

    @Before
    public void setUp() {
        host = new Host();
        // The tests rely on sign-in landing on QUpMainActivity; the cast fails if it lands
        // anywhere else.
        main = (QUpMainActivity) host.signIn("+12065551001", "drive123");
        drawer = (ListView) main.findViewById(R.id.left_drawer);
        host.pump(500);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Position is both the row index and the item id. Pumping after the click lets the fragment
     * swap take place before the caller reads shown().
     */
    private void tap(int position) {
        host.step();
        drawer.performItemClick(null, position, position);
        host.pump(300);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Builds a fresh row from the adapter, so the count reflects the adapter's current data rather
     * than a row drawn earlier. A hidden count view gives "", so badge(5) is "2" with two unread
     * messages and "" when there is no badge.
     */
    private String badge(int position) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        TextView count = (TextView) row.findViewById(R.id.tvMenuCount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The texts of the connection banners shown over the screen. */
    private String banner() {
        List<String> texts = new ArrayList<>();
        Host.texts(main.getWindow().getDecorView(), texts);
        // Texts are checked in the order Host.texts collects them, and the first one equal to any
        // of the three banner strings is returned.
        for (String text : texts) {
            for (int id : new int[]{R.string.no_connection, R.string.connecting, R.string.connected}) {
                if (text.equals(main.getString(id))) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * The argument is a string resource id, and the string is resolved again on every check.
     */
    private void waitForBanner(final int text) {
        host.until("banner " + main.getString(text), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner().equals(main.getString(text));
            }
        }, 30000);
    }

    @Test
    public void eachDrawerEntryShowsItsScreen() {
        assertTrue(shown() instanceof HomeFragment);
        // screens[i] is the fragment that drawer row i must show. Home is already shown, so it is
        // tapped last; each tap then changes the screen, and main must stay the top activity
        // throughout.
        Class<?>[] screens = {ProfileFragment.class, HomeFragment.class, MyTripsFragment.class, ReceiptFragment.class,
                ReportFragment.class, InboxFragment.class, AboutFragment.class};
        for (int position : new int[]{0, 2, 3, 4, 5, 6, 1}) {
            tap(position);
            assertEquals(screens[position], shown().getClass());
            assertTrue(main == host.top());
        }
    }

    @Test
    public void bannerTellsOfALostConnectionAndOfItsReturn() {
        assertEquals("", banner());
        Host.control("POST", "/control/drop", "{}");
        waitForBanner(R.string.no_connection);
        // The socket reconnects by itself and the service signs the driver in again
        waitForBanner(R.string.connected);
        // One register comes from the initial sign-in and one from the reconnect, so any extra
        // re-registration makes the count differ from 2.
        assertEquals(2, Host.received("register").size());
        // After this pause the connected banner must be gone, so it is only shown for a while.
        host.pump(4500);
        assertEquals("", banner());
    }

    @Test
    public void inboxBadgeCountsUnreadMessages() throws Exception {
        // Row 5 is the inbox and starts from two unread messages; row 0 has no count.
        assertEquals("2", badge(5));
        assertEquals("", badge(0));
        Host.push("newInbox", new JSONObject().put("title", "Road works").put("content", "<p>Pine St is closed.</p>"));
        host.until("a third unread message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RVSSettingDB.getInstance(host.app).getInboxNumber() == 3;
            }
        }, 30000);
        // The badge reads the adapter only after a step, once the stored count has reached 3.
        host.step();
        assertEquals("3", badge(5));
    }

    @Test
    public void exitLogsOutWipesTheDataAndReturnsToSignIn() {
        // Offline, Exit only tells of it and keeps the driver's data; once back, Exit works.
        Host.control("POST", "/control/drop", "{\"offline\":true}");
        waitForBanner(R.string.no_connection);
        // Row 7 lies past the seven screen rows and is the Exit entry.
        tap(7);
        assertEquals(main.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(main == host.top());
        assertNotNull(UserInfoDB.getInstance(host.app).getDriverInfo());
        Host.control("POST", "/control/drop", "{\"offline\":false}");
        waitForBanner(R.string.connected);
        tap(7);
        host.waitFor(SignInActivity.class);
        assertEquals(1, Host.received("logout").size());
        assertNull(UserInfoDB.getInstance(host.app).getDriverInfo());
        assertNull(OperationDB.getInstance(host.app).getVehicle());
        assertNull(RVSSettingDB.getInstance(host.app).getRVSSetting());
        // Logging out must also leave no driver registered on the server side.
        assertTrue(Host.control("GET", "/control/health", null).contains("\"registered\":[]"));

        // Another driver signs in on this device
        SignInActivity signIn = (SignInActivity) host.top();
        ((EditText) signIn.findViewById(R.id.edtPhone)).setText("+12065551002");
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText("taxi456");
        signIn.findViewById(R.id.btnSignIn).performClick();
        host.waitFor(AgreementActivity.class);
    }
}
