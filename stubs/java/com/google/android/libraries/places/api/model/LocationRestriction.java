// Stand-in for the Places SDK (com.google.android.libraries.places): an area that autocomplete results must lie in.
package com.google.android.libraries.places.api.model;

public interface LocationRestriction {
}
