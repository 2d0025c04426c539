/*
 * Stand-in for Google Play services GeoDataApi: hands on to the Places web service over HTTPS.
 * Autocomplete asks /maps/api/place/autocomplete/json (biased to the centre of the given bounds,
 * within the radius that reaches their corners); getPlaceById asks
 * /maps/api/place/details/json. Failures come back as a failed Status, never as an exception.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeoDataApi {

    private static final String SERVICE_URL = "https://maps.googleapis.com/maps/api/place/";

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NETWORK_ERROR = 7;
    private static final int STATUS_INTERNAL_ERROR = 8;
    private static final int STATUS_ERROR = 13;
    private static final int STATUS_TIMEOUT = 15;

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    GeoDataApi() {
    }

    /**
     * The filter argument is ignored here, while the library narrows predictions by it; the bounds
     * only bias the query through a circle around their centre.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            final GoogleApiClient client, final String query, final LatLngBounds bounds,
            AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            protected AutocompletePredictionBuffer run(long timeoutMillis) {
                List<AutocompletePrediction> none = Collections.emptyList();
                if (!client.isConnected()) {
                    return new AutocompletePredictionBuffer(notConnected(), none);
                }
                try {
                    String url = SERVICE_URL + "autocomplete/json?input=" + encode(query);
                    if (bounds != null) {
                        LatLng center = bounds.getCenter();
                        url += "&location=" + plain(center.latitude) + "," + plain(center.longitude)
                                + "&radius=" + radiusMeters(bounds);
                    }
                    JSONObject reply = get(url, timeoutMillis);
                    String status = reply.optString("status");
                    if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
                        return new AutocompletePredictionBuffer(serviceError(reply), none);
                    }
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    JSONArray items = reply.optJSONArray("predictions");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        List<String> types = new ArrayList<>();
                        JSONArray typeNames = item.optJSONArray("types");
                        for (int t = 0; typeNames != null && t < typeNames.length(); t++) {
                            types.add(typeNames.getString(t));
                        }
                        predictions.add(new AutocompletePrediction(item.getString("description"),
                                item.getString("place_id"), types));
                    }
                    return new AutocompletePredictionBuffer(
                            new Status(STATUS_SUCCESS, status), predictions);
                } catch (IOException | JSONException e) {
                    return new AutocompletePredictionBuffer(failure(e), none);
                }
            }
        };
    }

    /**
     * Takes a single id, where the library's getPlaceById accepts several ids and returns a place
     * for each.
     */
    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client,
                                                   final String placeId) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            protected PlaceBuffer run(long timeoutMillis) {
                List<Place> none = Collections.emptyList();
                if (!client.isConnected()) {
                    return new PlaceBuffer(notConnected(), none);
                }
                try {
                    JSONObject reply = get(SERVICE_URL + "details/json?placeid=" + encode(placeId),
                            timeoutMillis);
                    String status = reply.optString("status");
                    if (!"OK".equals(status)) {
                        return new PlaceBuffer(serviceError(reply), none);
                    }
                    JSONObject result = reply.getJSONObject("result");
                    JSONObject location = result.getJSONObject("geometry")
                            .getJSONObject("location");
                    // Only the name and position are read, so the other place details the
                    // library's Place offers are not filled in here.
                    Place place = new Place(result.optString("name"),
                            new LatLng(location.getDouble("lat"), location.getDouble("lng")));
                    return new PlaceBuffer(new Status(STATUS_SUCCESS, status),
                            Collections.singletonList(place));
                } catch (IOException | JSONException e) {
                    return new PlaceBuffer(failure(e), none);
                }
            }
        };
    }

    private static Status notConnected() {
        return new Status(STATUS_ERROR, "GoogleApiClient is not connected");
    }

    private static Status serviceError(JSONObject reply) {
        String message = reply.optString("status");
        String detail = reply.optString("error_message");
        if (detail.length() > 0) {
            message += ": " + detail;
        }
        return new Status(STATUS_ERROR, message);
    }

    private static Status failure(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return new Status(STATUS_TIMEOUT, e.toString());
        }
        if (e instanceof IOException) {
            return new Status(STATUS_NETWORK_ERROR, e.toString());
        }
        return new Status(STATUS_INTERNAL_ERROR, e.toString());
    }

    private static JSONObject get(String url, long timeoutMillis)
            throws IOException, JSONException {
        int timeout = (int) Math.max(1, Math.min(Integer.MAX_VALUE, timeoutMillis));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    body.write(chunk, 0, count);
                }
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String plain(double degrees) {
        return BigDecimal.valueOf(degrees).stripTrailingZeros().toPlainString();
    }

    /**
     * Distance from the centre of the bounds to their north-east corner, at least one metre.
     */
    private static long radiusMeters(LatLngBounds bounds) {
        LatLng center = bounds.getCenter();
        LatLng corner = bounds.northeast;
        double lat1 = Math.toRadians(center.latitude);
        double lat2 = Math.toRadians(corner.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(corner.longitude - center.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double meters = 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
        return Math.max(1, Math.round(meters));
    }
}
