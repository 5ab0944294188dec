/*
 * Binder interface for offline ad support: launching an intent, loading an offline ad with a
 * callback, and a ready notification.
 */
package ads.client;

import android.content.Intent;
import android.os.IInterface;

import ads.offline.OfflineCallback;
import ads.wrapper.ObjectWrapper;

public interface OfflineUtils extends IInterface {
    void launchIntent(Intent intent);

    void loadOfflineAd(ObjectWrapper wrapper, OfflineCallback offlineCallback);

    void onReady();
}
