/*
 * Hosts the driver's main screen: a navigation drawer with eight entries, where each selection
 * swaps a fragment into the content frame. Screens are chosen by drawer taps, by bus events and by
 * FragmentEvents that arrive through new intents. Current-job routing always goes through
 * onCurrentJobClick, which maps the stored booking's status to a pickup, drop-off, pending-receipt
 * or home screen. mCurrentPosition records the drawer entry on screen so that repeated taps do
 * nothing, and it is saved across recreation. Socket replies come back through onSocketResponse,
 * where a successful ticket-detail reply shows the receipt and a logout reply returns to sign-in.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.TintTypedArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.app.event.ToolBarNavigationEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.menu.MenuAdapter;
import com.mivitra.taxidriver.client.core.menu.MenuItem;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.feature.about.AboutFragment;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.inbox.InboxFragment;
import com.mivitra.taxidriver.client.feature.inbox.event.InboxEvent;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.profile.ProfileFragment;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class QUpMainActivity extends DriverActivity {
    /**
     * Bundle key under which mCurrentPosition is saved and restored.
     */
    static final String CURRENT_MENU = "currentMenu";

    @InjectView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    /**
     * Injected from the activity graph; initMenu configures it only when it is non-null.
     */
    @Inject
    ActionBar mActionBar;

    @InjectView(R.id.left_drawer)
    ListView mDrawerList;

    /**
     * Created in initMenu and used by later callbacks, which all assume onCreate has already run.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Index of the drawer entry whose screen is showing, or -1 for a pickup offer shown without an
     * entry. onItemMenuClick ignores a tap on this index except to close the drawer.
     */
    private int mCurrentPosition;

    protected void onCreate(Bundle savedInstanceState) {
        startServiceNotRunning();
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate because it dereferences mDrawerList, mDrawerLayout and
        // mToolbar.
        initMenu();
        if (savedInstanceState == null) {
            // open the current job by default
            onItemMenuClick(1);
        } else {
            // On a first start the field is still 0, so the call to onItemMenuClick(1) above
            // passes its position check. After recreation the fragment manager restores the
            // fragment itself, so only the index is read back here.
            mCurrentPosition = savedInstanceState.getInt(CURRENT_MENU, 0);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_MENU, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callQueueFragmentEvent();
    }
    private void initMenu() {
        // The order of the adds fixes the positions used elsewhere: profile 0, current job 1, my
        // trips 2, receipts 3, report 4, inbox 5, about 6, exit 7. updateFragment and the exit
        // check in onItemMenuClick hard-code these indexes.
        MenuAdapter adapter = new MenuAdapter(this);
        adapter.add(new MenuItem(MenuItem.PROFILE, R.string.menuProfile, R.drawable.menu_profile));
        adapter.add(new MenuItem(MenuItem.C_JOB, R.string.menuMyJob, R.drawable.menu_current_job));
        adapter.add(new MenuItem(MenuItem.M_TRIP, R.string.menu_my_trip, R.drawable.menu_my_trips));
        adapter.add(new MenuItem(MenuItem.RECEIPT, R.string.menuReceipts, R.drawable.menu_receipt));
        adapter.add(new MenuItem(MenuItem.REPORT, R.string.menuReport, R.drawable.menu_report));
        adapter.add(new MenuItem(MenuItem.INBOX, R.string.menu_inbox, R.drawable.menu_inbox));
        adapter.add(new MenuItem(MenuItem.ABOUT, R.string.about, R.drawable.menu_about));
        adapter.add(new MenuItem(MenuItem.EXIT, R.string.exit, R.drawable.menu_exit));

        mDrawerList.setAdapter(adapter);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open,
                R.string.drawer_close){
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard whenever the drawer opens, so it does not stay over the
                // menu.
                InputMethodManager inputMethodManager=(InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }
        };

        // When the toolbar has no navigation icon, the theme's homeAsUpIndicator attribute
        // supplies one. This gives the toggle an up arrow to show once the drawer indicator is
        // disabled.
        Drawable homeAsUpIndicator = mToolbar.getNavigationIcon();
        if (homeAsUpIndicator == null) {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(this, null,
                    new int[]{R.attr.homeAsUpIndicator});
            homeAsUpIndicator = a.getDrawable(0);
            // A TintTypedArray must be recycled once the drawable has been read.
            a.recycle();
        }
        mDrawerToggle.setHomeAsUpIndicator(homeAsUpIndicator);
        // The toggle calls this listener only while the drawer indicator is disabled. Posting
        // action 1 then makes updateActionBar bring the menu icon back.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBus.post(new ToolBarNavigationEvent(1));
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.closeDrawer(mDrawerList);

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayUseLogoEnabled(false);
        }
    }

    /* The click listener for ListView in the navigation drawer */
    @OnItemClick(R.id.left_drawer)
    public void onItemMenuClick(int position) {
        // A tap on the entry already shown skips all the work, though the drawer still closes at
        // the end.
        if (position != mCurrentPosition) {
            // Looking the item up by position relies on the adapter order set in initMenu.
            MenuItem menuItem = (MenuItem) (mDrawerList.getAdapter().getItem(position));

            Fragment fragment = null;
            // Set before the switch, so a current job with no fragment still counts as the shown
            // entry. Exit is not recorded, so it can be tapped again after a failed logout.
            if (position != 7) {
                mCurrentPosition = position;
            }

            switch (menuItem.getId()) {
                case MenuItem.PROFILE: { // Profile
                    fragment = new ProfileFragment();
                }
                break;

                case MenuItem.C_JOB: { // Current Job
                    // The stored booking, which may be null, decides which screen the current-job
                    // entry opens.
                    Book book = BookDB.getInstance(this).getBooking();
                    fragment = onCurrentJobClick(book);
                }
                break;

                case MenuItem.M_TRIP: { //MY Trip
                    fragment = new MyTripsFragment();
                }
                break;

                case MenuItem.RECEIPT: {// Receipt
                    fragment = new ReceiptFragment();
                }
                break;

                case MenuItem.REPORT: { // Report
                    fragment = new ReportFragment();
                }
                break;

                case MenuItem.INBOX: { // Inbox
                    fragment = new InboxFragment();
                    // Gets an empty argument bundle, whereas updateFragment passes the message
                    // under NewInbox.
                    fragment.setArguments(new Bundle());
                }
                break;

                case MenuItem.ABOUT: { // About
                    fragment = new AboutFragment();
                }
                break;

                case MenuItem.EXIT: { // Exit
                    // The fragment stays null here, so the content does not change until the
                    // logout reply reaches onSocketResponse.
                    RequestEvent requestEvent = new RequestEvent("logout",this);
                    requestEvent.setMode(RequestEvent.LOG_OUT);
                    callSocket(requestEvent);
                }
                break;
            }

            // The fragment is null for exit, and for a dropped-off job whose receipt is still
            // being fetched.
            if (fragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .commit();
            }

            // update selected item, then close the drawer
            mDrawerList.setSelection(position);
            mDrawerList.setItemChecked(position, true);
            // Turns the menu icon back on in case a pickup offer had switched it to the up arrow.
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        mDrawerLayout.closeDrawers();
    }

    @Subscribe
    public void updateActionBar(ToolBarNavigationEvent event) {
        // Action 0 is posted by updateFragment for a pickup offer whose trip has not started, and
        // action 1 by the toolbar's navigation click.
        switch (event.getAction()) {
            case 0: { // show back navigation
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
            break;

            case 1: { // show menu indicator
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
            break;

            default:
                break;
        }

        // Redraws the indicator so it matches the enabled state just set and the drawer's
        // position.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent delivered to this existing instance may carry a FragmentEvent under the event
        // key; an intent without one changes nothing further.
        FragmentEvent fragmentEvent = (FragmentEvent) intent.getSerializableExtra("event");
        if (fragmentEvent != null) {
            updateFragment(fragmentEvent);
        }
    }

    @Subscribe
    public void updateFragment(FragmentEvent fragmentEvent) {
        mDrawerLayout.closeDrawers();

        Fragment fragment = null;
        switch (fragmentEvent.getAction()) {
            case 1:{ // current job
                // Each case sets mCurrentPosition to the drawer index of the screen it opens, so a
                // later tap on that entry is ignored.
                mCurrentPosition = 1;
                Book book = BookDB.getInstance(this).getBooking();
                fragment = onCurrentJobClick(book);
            }
            break;
            case 2:{ // inbox
                mCurrentPosition = 5;
                // The event's model must be an Inbox here, or the cast fails.
                Inbox inbox = (Inbox) fragmentEvent.getModel();
                fragment = new InboxFragment();
                Bundle args = new Bundle();
                args.putSerializable("NewInbox", inbox);
                fragment.setArguments(args);
            }
            break;

            case 3:{ // pickup job offer
                Book book = (Book) fragmentEvent.getModel();
                // An offer whose trip has started belongs to the current-job entry. Otherwise the
                // offer is shown with an up arrow in place of the menu icon.
                if(book.isStartTrip()){//Go to current Job first
                    mCurrentPosition = 1;
                }else{
                    updateActionBar(new ToolBarNavigationEvent(0));
                    // No drawer entry is shown, so My Trips opens the list again from here.
                    mCurrentPosition = -1;
                }
                // The offer's own book, not the stored booking, picks the screen. Only a
                // PickUpFragment receives it, as the book argument.
                fragment = onCurrentJobClick(book);
                if (fragment != null && fragment instanceof PickUpFragment) {
                    Bundle args = new Bundle();
                    args.putSerializable("book",book);
                    fragment.setArguments(args);
                }
            }
            break;
            case 4:{ // my trips
                mCurrentPosition = 2;
                fragment = new MyTripsFragment();
            }
            break;
        }

        // When no fragment results, the screen stays as it is even though mCurrentPosition has
        // already changed.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
            mDrawerList.setSelection(mCurrentPosition);
            mDrawerList.setItemChecked(mCurrentPosition, true);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Maps a booking to its screen. BOOKED or CONFIRM opens pickup, ENGAGED opens drop-off and
     * DROPPED_OFF opens the cached receipt. Any other status opens pickup when the booking was
     * canceled after the trip started, and home otherwise; a null booking also gives home.
     */
    private Fragment onCurrentJobClick(Book book) {
        Fragment fragment;
        if (book != null) {
            switch (book.getStatus()) {
                case Book.BOOKED:
                case Book.CONFIRM: {
                    fragment = new PickUpFragment();
                }
                break;
                case Book.ENGAGED: {
                    fragment = new DropOffFragment();
                }
                break;

                case Book.DROPPED_OFF: {
                    // With no cached receipt, it requests ticketDetail and returns null.
                    // onGetTicketDetailResponse shows the receipt once the reply arrives.
                    Receipt receipt = ReceiptDB.getInstance(this).getReceipt();
                    if (receipt == null) {
                        callSocket(new RequestEvent("ticketDetail",this));
                        fragment = null;
                    }else {
                        fragment = gotoPendingReceiptFragment(receipt);
                    }
                }
                break;

                default: {
                    // Example: canceled = 1 with isStartTrip() true gives PickUpFragment, while
                    // canceled = 1 before the trip started gives HomeFragment.
                    if(book.getCanceled() == 1 && book.isStartTrip()){//Canceled but trip already started: back to Pickup screen
                        fragment = new PickUpFragment();
                    }else{
                        fragment = new HomeFragment();
                    }
                }
            }
        } else {
            fragment = new HomeFragment();
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // While the indicator is disabled the toggle is bypassed, so the home item falls through
        // to super instead of opening the drawer.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
        super.onPostCreate(savedInstanceState);
    }

    private Fragment gotoPendingReceiptFragment(Receipt receipt) {
        // Passes the receipt as a serializable argument under the receipt key and never returns
        // null.
        PendingReceiptFragment pendingReceiptFragment = new PendingReceiptFragment();
        Bundle args = new Bundle();
        args.putSerializable("receipt", receipt);
        pendingReceiptFragment.setArguments(args);
        return pendingReceiptFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.main_activity;
    }

    /**
     * Dispatches socket replies by the method name given to RequestEvent; any name other than
     * ticketDetail or logout is ignored.
     */
    public void onSocketResponse(String method, Object data) {
        switch (method) {
            case "ticketDetail":
                onGetTicketDetailResponse((JSONObject) data);
                break;
            case "logout":
                startActivity(SignInActivity.class);
                // finish removes this activity, so it is not left behind the sign-in screen.
                finish();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void updateNumberInBox(InboxEvent event) {
        // Only redraws the drawer rows; the event's content is never read.
        MenuAdapter adapter = (MenuAdapter) mDrawerList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passes the configuration change to the toggle so its indicator is set up again for the
        // new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private void onGetTicketDetailResponse(JSONObject response) {
        try {
            // A missing returnCode or response key throws JSONException, which is only logged, so
            // the screen stays unchanged.
            String returnCode = response.getString("returnCode");
            Fragment fragment;
            Receipt receipt;
            switch (returnCode) {
                case "200":
                    Gson gson = new Gson();
                    JSONObject receiptObject = response.getJSONObject("response");
                    // Gson maps the response object onto Receipt by field name.
                    receipt = gson.fromJson(receiptObject.toString(), Receipt.class);

                    //add local
                    ReceiptDB.getInstance(this).addReceipt(receipt);
                    //goto pending receipt
                    fragment = gotoPendingReceiptFragment(receipt);
                    // gotoPendingReceiptFragment never returns null, so this branch always runs.
                    if (fragment != null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment)
                                .commit();
                    }
                    break;
                // Any return code other than 200 is dropped without feedback.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Back navigation is disabled on the main screen
    @Override
    public void onBackPressed() {
    }
}
