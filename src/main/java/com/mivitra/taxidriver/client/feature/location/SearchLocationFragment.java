package com.mivitra.taxidriver.client.feature.location;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.maps.Autocomplete;
import com.mivitra.taxidriver.client.core.maps.PlaceAutocomplete;
import com.mivitra.taxidriver.client.core.maps.SearchDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of SearchLocationActivity: the places found for the search text. A pick is posted on
 * the bus, as a PlaceAutocomplete for Google places or as a SearchDetail for Foursquare venues,
 * and SearchLocationActivity turns it into the search result.
 */
public class SearchLocationFragment extends DriverFragment {

    @InjectView(R.id.lvSearchLocation)
    ListView mListView;

    /**
     * The search text whose results are listed; null until the first results arrive.
     */
    String keySearch;

    private ArrayAdapter<String> mAdapter;
    /**
     * The picks behind the listed labels, in the same order.
     */
    private List<Object> mItems = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.search_location_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Lists the Places predictions found for keySearch.
     */
    public void updateViewPlace(List<PlaceAutocomplete> places, String keySearch) {
        this.keySearch = keySearch;
        mItems.clear();
        mAdapter.clear();
        for (PlaceAutocomplete place : places) {
            mItems.add(place);
            mAdapter.add(place.description.toString());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Lists the Foursquare venues found for keySearch.
     */
    public void updateViewFoursquare(List<SearchDetail> venues, String keySearch) {
        this.keySearch = keySearch;
        mItems.clear();
        mAdapter.clear();
        for (SearchDetail venue : venues) {
            mItems.add(venue);
            mAdapter.add(venue.getName());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Lists the predictions of a Places autocomplete answer; a pick is handled like a Places
     * prediction, by its place id.
     */
    public void updateViewGoogle(List<Autocomplete> predictions) {
        mItems.clear();
        mAdapter.clear();
        for (Autocomplete prediction : predictions) {
            mItems.add(new PlaceAutocomplete(prediction.getPlace_id(), prediction.getDescription(), null));
            mAdapter.add(prediction.getDescription());
        }
        mAdapter.notifyDataSetChanged();
    }

    @OnItemClick(R.id.lvSearchLocation)
    void onItemClick(int position) {
        mBus.post(mItems.get(position));
    }
}
