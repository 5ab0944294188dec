// Stand-in for Play Core's AppUpdateInfo: what the store knows of a newer version.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int availableVersionCode;
    private final Integer clientVersionStalenessDays;
    private final int installStatus;

    AppUpdateInfo(int availableVersionCode, Integer clientVersionStalenessDays, int installStatus) {
        this.availableVersionCode = availableVersionCode;
        this.clientVersionStalenessDays = clientVersionStalenessDays;
        this.installStatus = installStatus;
    }

    /**
     * Only a positive version code counts as available; this stub never reports UNKNOWN or an
     * update already in progress.
     */
    public int updateAvailability() {
        return availableVersionCode > 0 ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public Integer clientVersionStalenessDays() {
        return clientVersionStalenessDays;
    }

    public int installStatus() {
        return installStatus;
    }

    /** Both types are allowed for an available update. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
