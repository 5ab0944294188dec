// Stand-in for the Places SDK (com.google.android.libraries.places): searches the places a test or launcher gives it, no Google server.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Autocomplete suggests, in the order they were added, at most five of the added places whose name or address
 * holds the query (case ignored) and that lie within the location restriction; primary text is the name,
 * secondary text the address. fetchPlace returns the added place with that id, with only the fields asked for,
 * or fails. Tasks are complete when returned.
 */
public final class Places {

    private static final int MAX_PREDICTIONS = 5;
    private static final List<Place> places = new CopyOnWriteArrayList<>();
    private static volatile boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        Objects.requireNonNull(apiKey, "API Key must not be null.");
        initialized = true;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient() {
            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predict(request)));
            }

            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                for (Place place : places) {
                    if (place.getId().equals(request.getPlaceId())) {
                        return Tasks.forResult(FetchPlaceResponse.newInstance(fields(place, request.getPlaceFields())));
                    }
                }
                return Tasks.forException(new IllegalArgumentException("NOT_FOUND: no place with id " + request.getPlaceId()));
            }
        };
    }

    /** Stand-in only: a place the search can find (id, name and position needed; the address is optional). */
    public static void addPlace(Place place) {
        places.add(Objects.requireNonNull(place));
    }

    /** Stand-in only: forgets every added place. */
    public static void clearPlaces() {
        places.clear();
    }

    private static List<AutocompletePrediction> predict(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        LatLngBounds bounds = null;
        if (request.getLocationRestriction() instanceof RectangularBounds) {
            RectangularBounds restriction = (RectangularBounds) request.getLocationRestriction();
            bounds = new LatLngBounds(restriction.getSouthwest(), restriction.getNortheast());
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : places) {
            String address = place.getAddress() == null ? "" : place.getAddress();
            boolean matches = !query.isEmpty() && (place.getName().toLowerCase(Locale.ROOT).contains(query)
                    || address.toLowerCase(Locale.ROOT).contains(query));
            if (matches && (bounds == null || bounds.contains(place.getLatLng())) && predictions.size() < MAX_PREDICTIONS) {
                predictions.add(AutocompletePrediction.builder(place.getId())
                        .setPrimaryText(place.getName()).setSecondaryText(address).build());
            }
        }
        return predictions;
    }

    private static Place fields(Place place, List<Place.Field> fields) {
        return Place.builder()
                .setId(fields.contains(Place.Field.ID) ? place.getId() : null)
                .setName(fields.contains(Place.Field.NAME) ? place.getName() : null)
                .setAddress(fields.contains(Place.Field.ADDRESS) ? place.getAddress() : null)
                .setLatLng(fields.contains(Place.Field.LAT_LNG) ? place.getLatLng() : null)
                .build();
    }
}
