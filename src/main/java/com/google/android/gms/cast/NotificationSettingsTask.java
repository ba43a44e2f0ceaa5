/*
 * Wraps a service and its notification settings in a Runnable, so that the call to
 * CastRemoteDisplayLocalService.startNotification with this pair happens on whichever thread later
 * runs it.
 */
package com.google.android.gms.cast;

final class NotificationSettingsTask implements Runnable {
    private final CastRemoteDisplayLocalService service;
    private final CastRemoteDisplayLocalService.NotificationSettings settings;

    NotificationSettingsTask(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.startNotification(this.service, this.settings);
    }
}
