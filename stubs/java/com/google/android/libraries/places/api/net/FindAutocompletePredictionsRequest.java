// Stand-in for the Places SDK (com.google.android.libraries.places): an autocomplete query.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationRestriction;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {

    private final String query;
    private final LocationRestriction locationRestriction;

    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        locationRestriction = builder.locationRestriction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public LocationRestriction getLocationRestriction() {
        return locationRestriction;
    }

    public static final class Builder {
        private String query;
        private LocationRestriction locationRestriction;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setLocationRestriction(LocationRestriction locationRestriction) {
            this.locationRestriction = locationRestriction;
            return this;
        }

        // The stand-in's places are all taken to be addresses in the country asked for.
        public Builder setCountry(String country) {
            return this;
        }

        /**
         * The filter is dropped, so Places.predict matches added places whatever their kind, while
         * the Places SDK limits suggestions to that kind.
         */
        public Builder setTypeFilter(TypeFilter typeFilter) {
            return this;
        }

        // A session only groups a search's requests for billing.
        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            // The token is dropped here too.
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
