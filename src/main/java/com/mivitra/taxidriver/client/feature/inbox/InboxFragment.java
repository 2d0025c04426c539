/*
 * Shows the driver's inbox, either as one message passed in the NEW_INBOX argument and rendered in
 * a WebView, or as a paged list fetched over the socket. getListInbox sends a request,
 * onSocketResponse routes the reply to getInboxResponse, and that builds or extends the adapter.
 * onScroll asks for the next page of num items once the last full page has been scrolled to its
 * end. The field data holds the loaded list as JSON text and is edited on read and delete, so
 * onSaveInstanceState can restore the list without a new request. Reading or deleting an unread
 * item lowers the unread count in RVSSettingDB and posts an InboxEvent.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.app.event.ToolBarNavigationEvent;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.client.feature.inbox.event.InboxEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxFragment extends DriverFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener {

    /**
     * Argument key for a single message to open instead of the list; INBOX_DATA and INBOX_START
     * are the saved-state keys for data and start.
     */
    public static final String NEW_INBOX = "NewInbox";
    public static final String INBOX_DATA = "data";
    public static final String INBOX_START = "start";

    private Inbox inbox;
    @InjectView(R.id.lvInbox)
    ListView mListViewInbox;
    @InjectView(R.id.tvContent)
    WebView mWebView;
    @Inject
    ActionBar mActionBar;
    Menu menu;
    private MenuItem menuItem;
    private SearchView mSearchView;
    private InboxAdapter mInboxAdapter;
    /**
     * Checked items keyed by list position; null outside a multi-select and created on the first
     * check.
     */
    private HashMap<Integer, Inbox> mListItemSelected;
    /**
     * Offset of the last requested page; with num at 20, pages run 0–19, 20–39 and so on.
     */
    private int start = 0;
    private int num = 20;
    /**
     * True from a scroll-triggered request until its reply or a network error; it decides whether
     * a reply replaces the adapter or is appended to it, and it stops onScroll from asking twice.
     */
    private boolean mIsLoadMore;
    /**
     * Null until the first page arrives; after that, a JSON array of the items loaded into the
     * list.
     */
    private String data; // get list data response of server.

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.menu_inbox);
        mListViewInbox.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListViewInbox.setMultiChoiceModeListener(this);
        mListViewInbox.setOnScrollListener(this);
        // getArguments() must not be null, so the fragment has to be created with an arguments
        // bundle even when it carries no message.
        inbox = (Inbox) getArguments().getSerializable(NEW_INBOX);
        try {
            if (inbox != null) {
                mListViewInbox.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.getSettings().setDefaultTextEncodingName("utf-8");
                mWebView.loadData(inbox.getContent(), "text/html; charset=utf-8", null);
                // Called before the read flag is set below, so an unread message still lowers the
                // count once here.
                updateNumberInbox(inbox);
                mBus.post(new ToolBarNavigationEvent(0));
                // The argument copy is marked read, so a recreated fragment does neither again.
                if (!inbox.isRead()) {
                    JSONObject jsonObject = ServiceUtil.getJSONReadInbox(inbox.get_id(),
                            UserInfoDB.getInstance(getActivity()).getUserId());
                    callSocket(new RequestEvent(jsonObject, "readInbox", this));
                    inbox.setRead(true);
                }
            } else {
                // restore the list from the saved state, if one had arrived before it was saved.
                if (savedInstanceState != null && savedInstanceState.getString(INBOX_DATA) != null) {
                    data = savedInstanceState.getString(INBOX_DATA);
                    start = savedInstanceState.getInt(INBOX_START);
                    Gson gson = new Gson();
                    List<Inbox> listInbox = gson.fromJson(data, new TypeToken<List<Inbox>>() {
                    }.getType());
                    // The list is rebuilt from data alone, so restoring needs no request, and
                    // start comes back with it so paging resumes at the same offset.
                    mInboxAdapter = new InboxAdapter(getActivity(), R.layout.inbox_item, listInbox);
                    mListViewInbox.setAdapter(mInboxAdapter);
                    mInboxAdapter.notifyDataSetChanged();
                } else {
                    // With no saved list, the page at start is requested.
                    getListInbox(start, num);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);
    }

    // keep the loaded list when the fragment state is saved.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(INBOX_START, start);
        outState.putString(INBOX_DATA, data);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.inbox_activity;
    }

    /**
     * The reply comes back through onSocketResponse under the action name "getListInbox", which
     * has to match the case there.
     */
    private void getListInbox(int start, int num) {
        HashMap<String, String> hashMap = UserInfoDB.getInstance(getActivity()).getUserIdAndFleetId();
        JSONObject jsonObject = ServiceUtil.getJSONGetListInbox(hashMap.get("fleetId"), hashMap.get("userId"), start, num);
        callSocket(new RequestEvent(jsonObject, "getListInbox", this));
    }

    @OnItemClick(R.id.lvInbox)
    public void onItemClick(int position) {
        // The search item is hidden and the list gives way to the WebView until
        // onToolBarNavigationEvent or onOptionsItemSelected switches back.
        mSearchView.clearFocus();
        menuItem.setVisible(false);
        mListViewInbox.setVisibility(View.GONE);
        Inbox inbox = mInboxAdapter.getItem(position);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.loadData(inbox.getContent(), "text/html; charset=utf-8", null);
        // The adapter's own object is passed, so updateNumberInbox finds it by position and marks
        // it read both there and in data.
        updateNumberInbox(inbox);
        mBus.post(new ToolBarNavigationEvent(0));
        String userId = UserInfoDB.getInstance(getActivity()).getUserId();
        JSONObject jsonObject = ServiceUtil.getJSONReadInbox(inbox.get_id(), userId);
        // Here readInbox is sent for every opened message, read or not; the single-message path in
        // onViewCreated sends it only for unread ones.
        callSocket(new RequestEvent(jsonObject, "readInbox", this));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_search, menu);
        menuItem = menu.findItem(R.id.actionSearch);
        // The SearchView comes from the menu, so mSearchView and menuItem stay null until this
        // runs; onItemClick and the return-to-list handlers use both.
        mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) mSearchView
                .findViewById(R.id.search_src_text);
        theTextArea.setTextColor(getResources().getColor(R.color.editTextColor));
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search configuration is taken from the host activity's searchable metadata.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setIconified(true);
        this.menu = menu;
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);

        // Hide the search item while a new inbox is shown.
        if (inbox == null) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }
    }

    /**
     * Removes every checked item from the adapter and from the data kept for the saved state, then
     * sends all their ids in one deleteListInbox request. Each unread item lowers the stored unread
     * count by one and posts an InboxEvent. The selection map is cleared and is rebuilt on the next
     * check.
     */
    private void deleteItemInbox() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Map.Entry<Integer, Inbox> entry : mListItemSelected.entrySet()) {
            mInboxAdapter.remove(entry.getValue());
            mInboxAdapter.notifyDataSetChanged();
            if (!entry.getValue().isRead()) {
                RVSSettingDB.getInstance(getActivity()).updateInboxNumber(false);
                mBus.post(new InboxEvent());
            }
            // add id array to delete inbox item
            ids.add(entry.getValue().get_id());
        }
        Gson gson = new Gson();
        List<Inbox> listInbox = gson.fromJson(data, new TypeToken<List<Inbox>>() {
        }.getType());
        listInbox.removeAll(mListItemSelected.values());
        data = gson.toJson(listInbox);
        mListItemSelected = null;
        // The server's list closes up over them too, so the next page starts that many earlier.
        start -= ids.size();
        JSONObject jsonObject = ServiceUtil.getJSONDeleteInbox(ids);
        callSocket(new RequestEvent(jsonObject, "deleteListInbox", this));
    }

    /**
     * Only unread messages change anything. The adapter's copy, and the one in the data kept for
     * the saved state, are marked read when it is found, and the stored unread count is lowered
     * once. A message opened through NEW_INBOX has no
     * adapter yet, so only the count changes.
     */
    private void updateNumberInbox(Inbox inbox) {
        if (!inbox.isRead()) {
            if (mInboxAdapter != null) {
                int position = mInboxAdapter.getPosition(inbox);
                if (position > -1) {
                    mInboxAdapter.getItem(position).setRead(true);
                    mInboxAdapter.notifyDataSetChanged();
                    Gson gson = new Gson();
                    List<Inbox> listInbox = gson.fromJson(data, new TypeToken<List<Inbox>>() {
                    }.getType());
                    listInbox.get(listInbox.indexOf(inbox)).setRead(true);
                    data = gson.toJson(listInbox);
                }
            }
            RVSSettingDB.getInstance(getActivity()).updateInboxNumber(false);
            mBus.post(new InboxEvent());
        }
    }

    /**
     * Replies are routed by action name; deleteListInbox needs no handling because deleteItemInbox
     * has already removed the items locally.
     */
    @Override
    public void onSocketResponse(String action, Object data) {
        switch (action) {
            case "getListInbox":
                getInboxResponse(data);
                break;
            case "deleteListInbox":
                break;
        }
    }

    /**
     * Clears the pending flag, and gives a failed load-more its page back, so reaching the end of
     * the list can request that page again.
     */
    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
        if (mIsLoadMore) {
            start -= num;
        }
        mIsLoadMore = false;
    }

    /**
     * Handled on the UI thread because it rebuilds the adapter and the list; the parameter hides
     * the field, hence InboxFragment.this.data for the stored JSON.
     */
    private void getInboxResponse(final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = (JSONObject) data;
                    int returnCode = object.getInt("returnCode");
                    // Any other returnCode only shows a connection toast, and the adapter and data
                    // stay as they were.
                    if (returnCode == 200) {
                        JSONArray response = object.getJSONArray("response");
                        // The reply is kept as raw JSON text so it can be spliced onto data; a
                        // stored "[]" with a reply "[c]" gives "[c]", because the comma is left
                        // out.
                        String rspString = response.toString();
                        Gson gson = new Gson();
                        List<Inbox> listInbox = gson.fromJson(rspString, new TypeToken<List<Inbox>>() {

                        }.getType());
                        // A first page, or a reload after leaving a single message, replaces the
                        // adapter; a load-more reply is added to its end.
                        if (!mIsLoadMore) {
                            mInboxAdapter = new InboxAdapter(getActivity(), R.layout.inbox_item, listInbox);
                            mListViewInbox.setAdapter(mInboxAdapter);
                        } else {
                            mInboxAdapter.addAll(listInbox);
                        }
                        mInboxAdapter.notifyDataSetChanged();
                        mIsLoadMore = false;
                        // Append the response to the data kept for the saved state
                        if (InboxFragment.this.data != null) {
                            // Joins two JSON arrays by dropping the stored closing bracket and the
                            // new opening bracket, with a comma only between items: "[a,b]" and
                            // "[c]" become "[a,b,c]", "[a,b]" and "[]" stay "[a,b]".
                            InboxFragment.this.data = InboxFragment.this.data.substring(0, InboxFragment.this.data.length() - 1)
                                    + (listInbox.isEmpty() || InboxFragment.this.data.equals("[]") ? "" : ",")
                                    + rspString.substring(1, rspString.length());
                        } else {
                            InboxFragment.this.data = rspString;
                        }

                    } else {
                        Messages.showToast(getActivity(), R.string.error_connection, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Action 1 switches from an open message back to the list, and other actions are ignored. A
     * screen opened on a NEW_INBOX message has never loaded the list, so it is fetched now, and
     * inbox is cleared so that this happens only once.
     */
    @Subscribe
    public void onToolBarNavigationEvent(ToolBarNavigationEvent event) {
        switch (event.getAction()) {
            case 1:
                if (mWebView.isShown()) {
                    mListViewInbox.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mWebView.clearCache(true);
                    menuItem.setVisible(true);
                    if (inbox != null) {
                        getListInbox(start, num);
                        inbox = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a message is shown, any menu item returns to the list the same way as action 1 and
        // is consumed.
        if (mWebView.isShown()) {
            mListViewInbox.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mWebView.clearCache(true);
            menuItem.setVisible(true);
            if (inbox != null) {
                getListInbox(start, num);
                inbox = null;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happens in onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filters the list as the user types; before the first page has arrived there is nothing to
     * filter.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (mInboxAdapter != null) {
            mInboxAdapter.getFilter().filter(newText);
        }
        return false;
    }

    /**
     * The action bar stays hidden for the whole multi-select and comes back in
     * onDestroyActionMode, which also drops the selection, whether deleted or given up.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        mActionBar.hide();
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.action_delete, menu);
        return true;
    }

    /**
     * Nothing in the delete menu depends on the selection, so no change is reported.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // deleteItemInbox has to run before finish(), because finishing calls
            // onDestroyActionMode, which sets mListItemSelected to null.
            case R.id.actionDelete:
                deleteItemInbox();
                actionMode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        mActionBar.show();
        mListItemSelected = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The map is null after each action mode ends, so a new selection creates it on its first
        // check.
        if (mListItemSelected == null) {
            mListItemSelected = new HashMap<Integer, Inbox>();
        }
        if (checked) {
            mListItemSelected.put(position, mInboxAdapter.getItem(position));
        } else {
            // Keys are positions, so unchecking removes exactly the entry added for that row.
            mListItemSelected.remove(position);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastItem equals totalItemCount only while the final row is visible.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (mInboxAdapter != null) {
            // A page is requested only when the adapter holds exactly start + num items, meaning
            // the last page came back full. With start 0 and 20 items it asks for 20–39; with 15
            // items it stops. After 3 of 20 are deleted, start is −3, and −3 + 20 = 17 still
            // matches the count.
            if ((mInboxAdapter.getCount() == start + num) && (lastItem == totalItemCount) && !mIsLoadMore) {
                // start moves before the reply arrives; onRequestNetworkError moves it back if the
                // request fails.
                start += num;
                mIsLoadMore = true;
                getListInbox(start, num);
            }
        }
    }
}
