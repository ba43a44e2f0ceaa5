/*
 * Handles completion of the task that stops a remote display. It logs the outcome, reports a
 * failure to the registered callbacks as an error status, and then clears the callbacks whatever
 * the result.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class StopCompleteListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    StopCompleteListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.log(this.service, "Unable to stop the remote display, result unsuccessful");
            // callbacks.get() may return null, and in that case a failure is only logged.
            if (this.service.callbacks.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.callbacks.get()).onRemoteDisplaySessionError(new Status(CastStatusCodes.ERROR_STOPPING_SERVICE_FAILED));
            }
        } else {
            CastRemoteDisplayLocalService.log(this.service, "remote display stopped");
        }
        // This runs after success and failure alike, so the service drops its callbacks after
        // every stop attempt.
        CastRemoteDisplayLocalService.setCallbacks(this.service, null);
    }
}
