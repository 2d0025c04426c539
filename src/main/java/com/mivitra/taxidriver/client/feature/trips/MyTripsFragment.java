/*
 * Shows the driver's trips as a paged, sectioned list and keeps it current. On view creation it
 * reads a page from the local BookDB; when that page is empty it asks the server over the socket,
 * and "getMyTrips" replies are parsed with Gson, saved to BookDB and appended. Scrolling to the
 * bottom after a full page advances skip by limit and loads again, with isProgressLoad blocking
 * overlapping loads. Bus updates and page appends both run on the UI thread under mLock. Tapping a
 * trip that has a status opens the main activity on that booking.
 */
package com.mivitra.taxidriver.client.feature.trips;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import butterknife.InjectView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.selection.SectionListView;
import com.mivitra.taxidriver.client.core.selection.SelectionAdapter;
import com.mivitra.taxidriver.client.core.utils.ServiceUtil;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyTripsFragment extends DriverFragment implements AbsListView.OnScrollListener{

    @InjectView(R.id.lvMyBook) SectionListView mListViewBook;
    private MyTripsAdapter mBookAdapter;
    private SelectionAdapter mSelectionAdapter;
    /**
     * Page size for both local reads and server requests.
     */
    final int limit = 20;
    /**
     * Every book loaded so far; it stays null until the first page arrives, and onScroll does
     * nothing for paging until then.
     */
    private List<Book> mBooks ;
    /**
     * Serializes adapter changes between bus updates and page appends.
     */
    private final Object mLock = new Object();
    /**
     * Offset of the page being loaded; onScroll raises it by limit.
     */
    private int skip = 0;
    /**
     * Set while a next-page load is in flight so repeated scroll events do not start another.
     */
    private boolean isProgressLoad;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.menu_my_trip);
        setHasOptionsMenu(true);
        // The adapters must exist before getListBook, because the load path appends into
        // mBookAdapter.
        initAdapter();
        /**
         * get data from local first,
         * from server (limit + offset) when nothing is stored locally
         */
        getListBook();
    }

    private void initAdapter(){
        mBookAdapter = new MyTripsAdapter(getActivity());
        mSelectionAdapter = new SelectionAdapter(getActivity().getLayoutInflater(),mBookAdapter);
        // List clicks reach the SelectionAdapter, which is the list's click listener below, and it
        // relays them to this listener.
        mSelectionAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnItemClick(position);
            }
        });
        mListViewBook.setOnScrollListener(this);
        mListViewBook.setOnItemClickListener(mSelectionAdapter);
        mListViewBook.setAdapter(mSelectionAdapter);
        mSelectionAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returns to QUpMainActivity, clearing the activities above it, with a FragmentEvent
            // carrying 1.
            case R.id.actionMyJob:
                Intent intent = new Intent(getActivity(), QUpMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("event", new FragmentEvent(1));
                startActivity(intent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Books with status NONE are ignored. Otherwise the notification posted under "direct_tag"
     * with the booking id as its number is cancelled, so the id must parse as an int or parseInt
     * throws.
     */
    private void OnItemClick(int position){
        Book book = mBookAdapter.getItem(position);
        if(book.getStatus() != Book.NONE){
            NotificationManager nm = (NotificationManager) getActivity()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String tag = "direct_tag";
            nm.cancel(tag,Integer.parseInt(book.getBookId()));

            Intent intent = new Intent(getActivity(), QUpMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("event", new FragmentEvent(3,book));
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_my_job, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.my_trips_fragment;
    }

    @Override
    public void onRequestNetworkError() {
        super.onRequestNetworkError();
        // Clears the flag set by onScroll, so a failed request does not leave loading marked as in
        // progress.
        isProgressLoad = false;
    }

    @Subscribe
    public void onUpdateBook(final UpdateBookEvent event){
        // Bus events may arrive off the UI thread, so the adapter change is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock){
                    mBookAdapter.updateBook(event.getBook());
                    mSelectionAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onSocketResponse(String action, Object object) {
        // Only "getMyTrips" replies are handled; other actions are ignored.
        if (action.equals("getMyTrips")) {
            updateView(object);
        }
    }

    /**
     * BookDB takes (skip, limit) while the server overload takes (limit, skip). A null or empty
     * local page falls through to a server request for the same page.
     */
    private void getListBook() {
        List<Book> bookList = BookDB.getInstance(getActivity()).getListBooking(skip,limit);
        if(bookList != null && !bookList.isEmpty()){
            updateView(bookList);
        }
        else{
            getListBook(limit,skip);
        }
    }

    private void getListBook(int limit, int skip) {
        try {
            JSONObject object = ServiceUtil.getJSONGetListTrip(limit,skip);
            callSocket(new RequestEvent(object, "getMyTrips", this));
        } catch (NullPointerException e) {
            Log.e("getListBook", "NullPointerException : " + e.getMessage());
        }
    }

    private void updateView(Object object) {
        // The reply's string form is parsed as a JSON array of Book through BookTypeAdapter, saved
        // to BookDB, and then passed to the List overload, which the compiler picks because books
        // is a List<Book>.
        Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookTypeAdapter()).create();
        Type type = new TypeToken<List<Book>>() {
        }.getType();
        List<Book> books = gson.fromJson(object.toString(), type);
        BookDB.getInstance(getActivity()).addListBooking(books);
        updateView(books);
    }

    /**
     * synchronized only covers posting the Runnable; the adapter itself changes later on the UI
     * thread under mLock.
     */
    public synchronized void updateView(final List<Book> books) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    refreshAdapter(books);
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastItem equals totalItemCount when the last row is on screen.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (mBooks != null) {
            if (lastItem == totalItemCount) {
                // load the next page only when the last page came back full
                if(!isProgressLoad && mBooks.size() == (skip+limit)){
                    skip += limit;
                    isProgressLoad = true;
                    getListBook();
                }
            }
        }
        // Passes the first visible position to the SelectionAdapter on every scroll event.
        if(mSelectionAdapter != null) mSelectionAdapter.makeSectionInvisibleIfFirstInList(firstVisibleItem);
    }

    private void refreshAdapter(List<Book> newList) {
        // The first page copies the list into mBooks, fills the adapter and binds a new
        // SelectionAdapter to the list; later pages append to both mBooks and the adapter.
        if(mBooks == null){
            mBooks = new ArrayList<>(newList);
            mBookAdapter.addAll(newList);
            mSelectionAdapter = new SelectionAdapter(getActivity().getLayoutInflater(), mBookAdapter);
            mListViewBook.setAdapter(mSelectionAdapter);
        }
        else
        {
            mBooks.addAll(newList);
            mBookAdapter.addAll(newList);
        }
        mSelectionAdapter.notifyDataSetChanged();
        // Cleared here so the next full page can trigger another load.
        isProgressLoad = false;
    }
}
