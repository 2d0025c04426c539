/*
 * Lets the driver pick a location by typing into a SearchView and choosing a suggestion from one
 * of two pager pages, one backed by Places autocomplete and one by the FourSquare client. Each
 * keystroke starts a one-second timer, and only the timer belonging to the last keystroke runs the
 * search for the current page. Results reach that page's fragment either from an AsyncTask or
 * through subscribed response events. A chosen suggestion is reverse geocoded into a SearchDetail,
 * put into the launching intent under SEARCH_RESULT, and the screen finishes with RESULT_OK. The
 * GoogleApiClient is connected only between onStart and onStop, and autocomplete returns nothing
 * outside that window.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.AddressType;
import com.google.maps.model.GeocodingResult;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.maps.AddressLocation;
import com.mivitra.taxidriver.client.core.maps.AutocompleteResponse;
import com.mivitra.taxidriver.client.core.maps.FourSquareResponse;
import com.mivitra.taxidriver.client.core.maps.Geometry;
import com.mivitra.taxidriver.client.core.maps.PlaceAutocomplete;
import com.mivitra.taxidriver.client.core.maps.SearchDetail;
import com.mivitra.taxidriver.client.core.maps.SearchDetailResponse;
import com.mivitra.taxidriver.client.core.maps.Venues;
import com.mivitra.taxidriver.client.core.network.FourSquareClient;
import com.mivitra.taxidriver.client.core.network.LocationClient;
import com.mivitra.taxidriver.client.core.network.event.AutocompleteResponseEvent;
import com.mivitra.taxidriver.client.core.network.event.FourSquareResponseEvent;
import com.mivitra.taxidriver.client.core.network.event.SearchDetailResponseEvent;
import com.mivitra.taxidriver.client.core.selection.TabLayout;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Screen for entering a location.
 */
public class SearchLocationActivity extends DriverActivity implements SearchView.OnQueryTextListener,SearchView.OnCloseListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Places client built in onCreate; getAutocomplete and getPlaceById depend on it, and it is
     * connected only between onStart and onStop.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while page 0 (Places) is the current page; starts true to match page 0 and decides
     * which backend onQueryTextChange queries.
     */
    private boolean isSearchGoogle = true;
    @Inject LocationClient mLocationClient;
    @Inject FourSquareClient mFourSquareClient;
    @InjectView(R.id.pagerTabStrip) TabLayout mPagerTabStrip;
    @InjectView(R.id.pager) ViewPager mViewPager;
    /**
     * Last query actually searched, lowercased and trimmed; compared with the current fragment's
     * keySearch to skip repeat searches, and passed along with results.
     */
    String keySearch;
    /**
     * Time of the most recent keystroke, written by onQueryTextChange and read by each debounce
     * timer to decide whether its keystroke is still the latest.
     */
    private Date _lastTypeTime;
    /**
     * Intent extra key under which the chosen SearchDetailResponse is returned to the caller.
     */
    public static final String SEARCH_RESULT = "searchResult";
    public static final String SEARCH_TYPE = "searchType";

    public enum SearchType {
        pickup, drop
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAdapter();
        // Construct a GoogleApiClient for the Places APIs; connect() and disconnect()
        // are called explicitly in onStart() and onStop().
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected int getLayoutResource() {
        // Layout that supplies the pager and tab strip views injected above.
        return R.layout.pager_view;
    }

    private void initAdapter() {
        mViewPager.setAdapter(new SearchLocationPagerAdapter(getSupportFragmentManager()));
        mPagerTabStrip.setViewPager(mViewPager);
        // Switching pages changes the backend, so the listener updates isSearchGoogle and re-runs
        // the query on the new page unless that page's fragment already holds the same keySearch.
        mPagerTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                isSearchGoogle = isGoogleSearch(i);
                // Example: "park" was searched on Places, then the driver swipes to FourSquare,
                // whose fragment has no keySearch yet, so onQueryTextChange("park") runs a
                // FourSquare search after the one-second delay.
                if(keySearch == null
                        || getFragment(mViewPager.getCurrentItem()).keySearch == null
                        || !getFragment(mViewPager.getCurrentItem()).keySearch.equals(keySearch)) {
                    onQueryTextChange(keySearch);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });
        mViewPager.setCurrentItem(0);
    }

    /**
     * Maps a page to its backend: 0 is Places (true), while 1 and any other position count as
     * FourSquare (false).
     */
    private boolean isGoogleSearch(int position){
        boolean result = false;
        switch (position){
            case 0:
                result = true;
                break;
            case 1:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Supplies the two search pages and remembers each page's fragment tag, so the activity can
     * reach the live fragment later.
     */
    public class SearchLocationPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager mFragmentManager;
        /**
         * Page position to the tag of the fragment instantiated there; filled in instantiateItem.
         */
        private Map<Integer, String> mFragmentTags;

        public SearchLocationPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
            mFragmentTags = new HashMap<Integer, String>();
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the Places and FourSquare branches of isGoogleSearch
            // and getPageTitle.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Both pages get the same fragment class; what each displays depends on which update
            // method the activity calls on it.
            return new SearchLocationFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment it found again by tag instead of
            // calling getItem, so the tag is recorded here on every instantiation rather than in
            // getItem.
            Object objects = super.instantiateItem(container, position);
            if (objects instanceof Fragment) {
                Fragment fragment = (Fragment) objects;
                String tag = fragment.getTag();
                mFragmentTags.put(position, tag);
            }
            return objects;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Unknown positions fall back to the Places title.
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.google);
                    break;
                case 1:
                    title = getString(R.string.foursquare);
                    break;
                default:
                    title = getString(R.string.google);
                    break;
            }
            return title;
        }

        public Fragment getFragment(int position) {
            String tag = mFragmentTags.get(position);
            // Returns null when no tag has been recorded for the position yet, for example a page
            // that was never instantiated.
            return TextUtils.isEmpty(tag) ? null : mFragmentManager.findFragmentByTag(tag);
        }
    }

    /**
     * Casts the pager's adapter and the fragment it finds; the result is null whenever the
     * adapter's lookup finds no recorded tag.
     */
    private SearchLocationFragment getFragment(int fragmentPosition) {
        SearchLocationPagerAdapter pagerAdapter = (SearchLocationPagerAdapter) mViewPager.getAdapter();
        return (SearchLocationFragment) pagerAdapter.getFragment(fragmentPosition);
    }

    @Subscribe
    public void onSearchAutoCompleteResponse(final AutocompleteResponseEvent event) {
        // Exceptions, such as those from a null response or a null fragment, are printed and the
        // results are dropped.
        try{
            AutocompleteResponse response = event.getModelData();
            // Predictions go to whichever page is current when the event arrives.
            getFragment(mViewPager.getCurrentItem()).updateViewGoogle(response.getPredictions());

        }catch(Exception e)	{
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onSearchDetailResponse(final SearchDetailResponseEvent event) {
        // Returns the detail to the caller by reusing the launching intent as the result intent,
        // then closes the screen.
        SearchDetailResponse result = event.getModelData();
        Intent intent = getIntent();
        intent.putExtra(SEARCH_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Subscribe
    public void onSearchFoursquareResponse(final FourSquareResponseEvent event) {
        FourSquareResponse response = event.getModelData();
        if(response != null) {
            getFragment(mViewPager.getCurrentItem()).updateViewFoursquare(response.getSearchDetails(), keySearch);
        }
    }

    /**
     * Callback for results from a Places Geo Data API query that resolves the first place result
     * to an address and returns it as the search result.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On failure the buffer is still released and nothing further happens, so the screen
            // stays open.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);
            Log.i(TAG, "Place details received: " + place.getName());
            // From Honeycomb on, the thread pool executor lets several geocoding tasks run at
            // once, because plain execute() runs tasks one at a time there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // description is the field set by onItemClick just before the request, so the
                // chosen suggestion text becomes the result's formatted address.
                new RequestAddressFromLocation(place.getLatLng(), description.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new RequestAddressFromLocation(place.getLatLng(), description.toString()).execute();
            }
            // Released only after the place's LatLng has been read and handed to the task.
            places.release();
        }
    };

    /**
     * The description of the current place (from autocomplete)
     */
    CharSequence description;

    /**
     * Handles a chosen Places suggestion: the place id is resolved to coordinates, and the answer
     * arrives in mUpdatePlaceDetailsCallback.
     */
    @Subscribe
    public void onItemClick(PlaceAutocomplete item) {
        final String placeId = String.valueOf(item.placeId);
        // Kept in a field because the callback reads it later; a second click before the first
        // callback replaces it.
        description = item.description;
        Log.i(TAG, "Autocomplete item selected: " + item.description);
        /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
             */
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
        placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
    }

    /**
     * Handles a chosen FourSquare venue: its stored coordinates are reverse geocoded the same way
     * as a Places pick, with the venue name as the formatted address text.
     */
    @Subscribe
    public void onItemFourSquareClick(SearchDetail searchDetail){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new RequestAddressFromLocation(new LatLng(searchDetail.getGeometry().getAddressLocation().getLat(), searchDetail.getGeometry().getAddressLocation().getLng()),searchDetail.getName()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new RequestAddressFromLocation(new LatLng(searchDetail.getGeometry().getAddressLocation().getLat(), searchDetail.getGeometry().getAddressLocation().getLng()),searchDetail.getName()).execute();
        }
    }

    /**
     * Reverse geocodes one point off the UI thread and, on success, returns a SearchDetail to the
     * caller and finishes.
     */
    public class RequestAddressFromLocation extends AsyncTask<Void, Void, GeocodingResult[]> {
        LatLng location;
        /**
         * Text written into the result's formatted address; the geocoded address goes into its
         * geometry instead.
         */
        String name;
        RequestAddressFromLocation(LatLng location,String name)
        {
            this.location = location;
            this.name = name;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "locating");
        }

        @Override
        protected GeocodingResult[] doInBackground(Void... params) {
            // Stays null if the request throws, which leads onPostExecute to tell the driver and
            // leave the screen open with no result.
            GeocodingResult[] resultLocation = null;
            try {
                // Reverse geocode the location with the enterprise credentials
                GeoApiContext context = new GeoApiContext().setEnterpriseCredentials(getString(R.string.clientId)+"ExampleFleet",getString(R.string.cryptographicSecret));
                // Blocking call, which is why it runs in doInBackground; the context uses
                // enterprise credentials built from two string resources.
                resultLocation = GeocodingApi.newRequest(context).
                        latlng(new com.google.maps.model.LatLng(location.latitude, location.longitude)).await();

            }  catch (Exception e) {
                e.printStackTrace();
            }

            return resultLocation;
        }

        @Override
        protected void onPostExecute(GeocodingResult[] result) {
            super.onPostExecute(result);
            // A null or empty result makes result[0] throw; the driver is told and the screen stays
            // open.
            try {
                SearchDetail searchDetail = new SearchDetail();
                // Only the first result supplies the zip code and coordinates; the whole array is
                // scanned only for the airport flag.
                GeocodingResult re = result[0];
                searchDetail.setFormatted_address(name);
                // The break leaves only the type loop, so every component carrying a POSTAL_CODE
                // type overwrites the zip code and the last one wins.
                for(AddressComponent component : re.addressComponents) {
                    // an address component can have multiple types
                    for(AddressComponentType type : component.types) {
                        if(type == AddressComponentType.POSTAL_CODE) {
                            searchDetail.setZipCode(component.shortName);
                            break;
                        }
                    }
                }
                // Any result typed AIRPORT marks the detail as an airport, even when the first
                // result is a street address.
                for (GeocodingResult res : result) {
                    // a geocoding result can have multiple types
                    for (AddressType type : res.types) {
                        if (type == AddressType.AIRPORT) {
                            searchDetail.setIsAirport(true);
                            break;
                        } else
                            Log.d(TAG, "type foursquare : " + type.toString());
                    }
                }

                // Coordinates and address come from the first geocoded result rather than the
                // tapped point, so they may differ from it.
                Geometry geometry = new Geometry(new AddressLocation(re.geometry.location.lat, re.geometry.location.lng, re.formattedAddress));
                searchDetail.setGeometry(geometry);

                Intent intent = getIntent();
                intent.putExtra(SEARCH_RESULT, new SearchDetailResponse(searchDetail));
                setResult(RESULT_OK, intent);
                finish();
            }catch(Exception e) {
                e.printStackTrace();
                Messages.showToast(SearchLocationActivity.this, R.string.no_result_found, false);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_search, menu);
        setupSearchView(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns RESULT_CANCELED with no data, which tells the caller apart
                // from a pick.
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        // The cast relies on the menu item's action view being the support SearchView.
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Reaches the inner text field by its id to set the text color.
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete)mSearchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(getResources().getColor(R.color.editTextColor));
        // Expanded at once so the driver can type without first tapping the search icon.
        mSearchView.setIconified(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
    }



    @Override
    public boolean onClose() {
        // false keeps SearchView's default close handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Searches are driven only by text changes; false leaves submission to SearchView's
        // default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Search only once typing has paused for a second
        _lastTypeTime = new Date();
        // A new Timer per keystroke, each firing once after 1000 ms.
        final Timer t = new Timer();
        TimerTask tt = new TimerTask() {

            @Override
            public void run() {
                // Each timer runs this one task, so its thread ends with it.
                t.cancel();
                Date myRunTime = new Date();
                // Only the latest keystroke's timer passes: with keys at 0 ms and 400 ms, the
                // first timer runs at 1000 and sees 400+1000 > 1000, so it skips; the second runs
                // at 1400 and sees 1400 <= 1400, so it searches.
                if (_lastTypeTime.getTime() + 1000 <= myRunTime.getTime()){
                    // Timer tasks run on the timer's own thread, so the fragment lookup and the
                    // search are posted to the UI thread through the pager.
                    mViewPager.post(new Runnable() {

                        @Override
                        public void run() {
                            // Skips empty text and text equal to what the current fragment last
                            // searched, compared after lowercasing and trimming; for example "Park
                            // " matches a keySearch of "park".
                            if (!(getFragment(mViewPager.getCurrentItem()).keySearch != null
                                    && getFragment(mViewPager.getCurrentItem()).keySearch.equals(newText.toLowerCase().trim().toString()))
                                    && !TextUtils.isEmpty(newText)) {
                                keySearch = newText.toLowerCase().trim().toString();
                                // Biases the search toward the device's last known position,
                                // falling back to 0,0 when DeviceDB has none.
                                Location location = DeviceDB.getInstance(SearchLocationActivity.this).getLastKnowLocation();

                                if(location == null) {
                                    location = new Location("");
                                    location.setLatitude(0);
                                    location.setLongitude(0);
                                }

                                if (isSearchGoogle) {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    // A bounds built from one point covers only that point, and
                                    // the autocomplete call uses it as its bias area.
                                    builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        // The raw newText, not the lowercased keySearch, is sent
                                        // to Places.
                                        new GetPlaceBackground(newText, builder.build()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new GetPlaceBackground(newText, builder.build()).execute();
                                    }
                                } else {
                                    // FourSquare gets the position as a "lat,lng" string, for
                                    // example "12.5,77.25".
                                    mFourSquareClient.searchByName(location.getLatitude() + "," + location.getLongitude(), newText);
                                }
                            }
                        }
                    });
                }
            }
        };
        t.schedule(tt, 1000);
        // false leaves SearchView free to apply its own default text-change behavior.
        return  false;
    }

    /**
     * Runs getAutocomplete off the UI thread, since its await blocks for up to 60 seconds, and
     * hands non-empty results to the current page.
     */
    public class GetPlaceBackground extends AsyncTask<Void, Void, ArrayList<PlaceAutocomplete>> {
        CharSequence constraint;
        LatLngBounds mBounds;
        GetPlaceBackground(CharSequence constraint, LatLngBounds mBounds)
        {
            this.constraint = constraint;
            this.mBounds = mBounds;

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<PlaceAutocomplete> placeAutocomplete) {
            // null comes from a disconnected client or a failed query; in that case, or with no
            // predictions, the page keeps what it already shows.
            if(placeAutocomplete != null && !placeAutocomplete.isEmpty()){
                getFragment(mViewPager.getCurrentItem()).updateViewPlace(placeAutocomplete,keySearch);
            }
        }

        @Override
        protected ArrayList<PlaceAutocomplete> doInBackground(Void... voids) {
            return getAutocomplete(constraint,mBounds);
        }
    }

    /**
     * Blocking Places autocomplete query; returns null if the client is not connected or the
     * status is unsuccessful, otherwise a list that may be empty.
     */
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint, LatLngBounds mBounds) {
        ArrayList<PlaceAutocomplete> resultList = null;
        if (mGoogleApiClient.isConnected()) {
            Log.i(TAG, "Starting autocomplete query for: " + constraint);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                            mBounds, null);

            // Wait for predictions, set the timeout.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);
            // A timeout on the await above also shows up here as an unsuccessful status and takes
            // the null path.
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                autocompletePredictions.release();
                return null;
            }

            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.");

            // Copy the results into our own data structure, because we can't hold onto the buffer. AutocompletePrediction objects get invalidated by the buffer.
            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            resultList = new ArrayList<>(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription(), prediction.getPlaceTypes()));
            }
            // Release the buffer now that all data has been copied.
            autocompletePredictions.release();
        } else {
            Log.e(TAG, "Google API client is not connected for autocomplete query.");
        }
        return resultList;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "mGoogleApiClient onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "mGoogleApiClient onConnectionSuspended : i = "+i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "mGoogleApiClient onConnectionFailed");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop limits Places queries to the time the screen
        // is visible; getAutocomplete checks isConnected for this reason.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Reverse geocodes a FourSquare venue's location, restricted to street addresses, and returns
     * the first match together with the venue name.
     */
    public class SearchFourSquareAsyncTask extends AsyncTask<Void, Void, Void> {
        private Venues venues;

        SearchFourSquareAsyncTask(Venues venues ){

            this.venues = venues;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                GeoApiContext context = new GeoApiContext().setEnterpriseCredentials(getString(R.string.clientId)+"ExampleFleet",getString(R.string.cryptographicSecret));
                GeocodingResult[] results;
                // The street-address filter can yield an empty array, and then results[0] throws
                // into the catch below.
                results = GeocodingApi.newRequest(context).resultType(AddressType.STREET_ADDRESS).latlng(new com.google.maps.model.LatLng(venues.getLocation().getLat(), venues.getLocation().getLng())).await();
                com.google.maps.model.LatLng location = results[0].geometry.location;
                SearchDetail searchDetail = new SearchDetail();
                searchDetail.setFormatted_address(results[0].formattedAddress);
                for(AddressComponent component : results[0].addressComponents){
                    // an address component can have multiple types
                    for(AddressComponentType type : component.types){
                        if(type == AddressComponentType.POSTAL_CODE){
                            searchDetail.setZipCode(component.shortName);
                            break;
                        }
                    }
                }
                searchDetail.setGeometry(new Geometry(new AddressLocation(location.lat,location.lng,results[0].formattedAddress)));
                // Unlike RequestAddressFromLocation, the formatted address is the geocoded one,
                // and the venue name goes into name.
                searchDetail.setName(venues.getName());
                Intent intent = getIntent();
                intent.putExtra(SEARCH_RESULT, new SearchDetailResponse(searchDetail));
                setResult(RESULT_OK, intent);
                finish();
            }catch(Exception e) {
                // Any failure is only printed; no result is set and the screen stays open.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
