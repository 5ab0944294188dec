/*
 * Keeps the state of a place search screen as observable values: origin and destination positions
 * and texts, the saved camera position, a radius setting exposed as quota, and the times of recent
 * searches. A Places autocomplete session token is created on first request, and a search is
 * recorded when a session is reset or when the view model is cleared while a token is still open.
 * hasSearchQuota compares the number of recorded times with the analytics quota. Place text
 * lookups run as subscriptions held in one composite disposable, which is cleared along with the
 * view model.
 */
package app.search;

import io.reactivex.disposables.CompositeDisposable;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ads.Analytics;
import ads.AppPreferences;
import ads.RefreshableLiveData;
import ads.UiUtils;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaceSearchViewModel extends ViewModel {

    /**
     * Null means no session is open; getSessionToken opens one and resetSession closes it.
     */
    AutocompleteSessionToken sessionToken;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final RefreshableLiveData<ArrayList<Long>> recentSearchTimes = new RefreshableLiveData<>(
            AppPreferences.getSearchTimestamps()
    );

    RefreshableLiveData<Integer> quota =
            new RefreshableLiveData<>(AppPreferences.getSearchRadius());
    MutableLiveData<LatLng> originPosition = new MutableLiveData<>();
    MutableLiveData<LatLng> destinationPosition = new MutableLiveData<>();
    RefreshableLiveData<String> originText = new RefreshableLiveData<>("");
    RefreshableLiveData<String> destinationText = new RefreshableLiveData<>("");
    RefreshableLiveData<CameraPosition> cameraPosition = new RefreshableLiveData<>(
            AppPreferences.getSavedCameraPosition()
    );

    /**
     * Variant 0 writes the origin text; every other value writes the destination text.
     */
    private void setPlaceText(int variant, String text) {
        if (variant == 0) {
            originText.setValue(text);
        } else {
            destinationText.setValue(text);
        }
    }

    // Lookup failures are ignored.
    private static void logError(Throwable error) {
    }

    // Drops timestamps older than one day, then records the current time.
    private void recordSearchTime() {
        Iterator<Long> time;
        ArrayList<Long> times = new ArrayList<>();

        times = recentSearchTimes.getValue();
        time = times.iterator();
        // Iterator.remove lets entries be dropped during the walk without a
        // ConcurrentModificationException.
        while (time.hasNext()) {
            Long entry = time.next();
            // 86400000 ms is 24 hours; an entry stamped 25 hours ago is removed, one stamped 23
            // hours ago stays.
            if (entry < (System.currentTimeMillis() - 86400000L)) {
                time.remove();
            }
        }
        times.add(System.currentTimeMillis());
        recentSearchTimes.setValue(times);
        // Written back to preferences, which the field initializer reads when the next view model
        // is created.
        AppPreferences.setSearchTimestamps(times);
    }

    /**
     * Counts the stored times, which are pruned only when a new search is recorded, so older
     * entries may still count here.
     */
    boolean hasSearchQuota() {
        return Analytics.isEnabled()
                && recentSearchTimes.getValue().size() < Analytics.getQuota();
    }

    /**
     * The text arrives asynchronously; keeping the subscription lets onCleared dispose it, and
     * errors go to logError, which does nothing.
     */
    void requestPlaceText(LatLng location, int variant) {
        disposables.add(
                UiUtils.suggestPlaces(location)
                        .subscribe(
                                place -> setPlaceText(variant, place),
                                PlaceSearchViewModel::logError
                        )
        );
    }

    AutocompleteSessionToken getSessionToken() {
        if (sessionToken == null) {
            sessionToken = AutocompleteSessionToken.newInstance();
        }

        return sessionToken;
    }

    /**
     * Ending a session counts as one search, and the next getSessionToken call opens a fresh
     * token.
     */
    void resetSession() {
        sessionToken = null;
        recordSearchTime();
    }

    @Override
    protected void onCleared() {
        // Only a session that was opened and never reset is recorded, so leaving without searching
        // uses no quota.
        if (sessionToken != null) {
            recordSearchTime();
        }

        // Disposes pending lookups so they can no longer set text values after clearing.
        disposables.clear();
        super.onCleared();
    }
}
