// Stand-in for Play Core's AppUpdateManagerFactory: no update is available unless a test calls setTestUpdate.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManagerFactory {
    private static int availableVersionCode;
    private static Integer clientVersionStalenessDays;
    private static int installStatus = InstallStatus.UNKNOWN;

    private AppUpdateManagerFactory() {
    }

    /**
     * Test-only, not in the real library: the store offers this version code, this many days after
     * it came out (0: no update, the default). A flexible flow then downloads it at once; an
     * immediate flow shows nothing; completeUpdate installs a downloaded one.
     */
    public static synchronized void setTestUpdate(int versionCode, Integer stalenessDays) {
        availableVersionCode = versionCode;
        clientVersionStalenessDays = stalenessDays;
        installStatus = InstallStatus.UNKNOWN;
    }

    private static synchronized AppUpdateInfo info() {
        return new AppUpdateInfo(availableVersionCode, clientVersionStalenessDays, installStatus);
    }

    private static synchronized void setInstallStatus(int status) {
        installStatus = status;
        if (status == InstallStatus.INSTALLED)
            availableVersionCode = 0;
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

            private void report(int status) {
                setInstallStatus(status);
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (InstallStateUpdatedListener listener : new ArrayList<>(listeners))
                        listener.onStateUpdate(new InstallState(status));
                });
            }

            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Tasks.forResult(info());
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo,
                                                    ActivityResultLauncher<IntentSenderRequest> activityResultLauncher,
                                                    AppUpdateOptions options) {
                // The launcher is never used, so no activity result ever reaches the caller's
                // callback, whereas Play Core starts the update screen through it and reports the
                // user's choice there.
                if (!appUpdateInfo.isUpdateTypeAllowed(options.appUpdateType()))
                    return false;
                // This jumps straight to DOWNLOADED; with Play Core, listeners first see PENDING
                // and DOWNLOADING.
                if (options.appUpdateType() == AppUpdateType.FLEXIBLE)
                    report(InstallStatus.DOWNLOADED);
                return true;
            }

            @Override
            public Task<Void> completeUpdate() {
                if (info().installStatus() != InstallStatus.DOWNLOADED)
                    return Tasks.forException(new IllegalStateException("No downloaded update to install"));
                report(InstallStatus.INSTALLED);
                return Tasks.forResult(null);
            }

            @Override
            public void registerListener(InstallStateUpdatedListener listener) {
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(InstallStateUpdatedListener listener) {
                listeners.remove(listener);
            }
        };
    }
}
