/*
 * Coalesces token refresh requests so that callers arriving while a refresh is in flight share its
 * outcome. refresh rejects signed-out callers at once and queues the rest. Only the first caller
 * of a round checks the token-refresh flagpole and asks the auth manager to refresh. That caller's
 * listener result, or a red flagpole, is fanned out through notifySuccess or notifyFailure, which
 * empty both queues and clear the in-flight flag so the next call starts a new round.
 */
package uk.co.quarator.authtoolkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo;
import uk.co.quarator.authtoolkit.monitoring.ErrorCode;
import uk.co.quarator.authtoolkit.monitoring.Reporter;
import uk.co.quarator.iDAuth.AuthManager;
import uk.co.quarator.iDAuth.RefreshEventListener;
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent;
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent;

class AuthTokenRefresher implements TokenRefresher {

    private static final String NOT_SIGNED_IN = "Not signed in so not refreshing token";
    private static final String FLAGPOLE_RED = "FlagpoleValue is red so not refreshing token";

    private final AuthManager authManager;
    private final IdctaConfigRepo idctaConfigRepo;

    private final List<Success> successList = new ArrayList<>();
    private final List<Failure> failureList = new ArrayList<>();
    private final Reporter reporter;

    /**
     * True from the first queued caller of a round until clearCurrentRefresh, and written only
     * while holding this object's lock.
     */
    private volatile boolean isRefreshing;
    private ScheduledFuture future;

    AuthTokenRefresher(AuthManager authManager, IdctaConfigRepo idctaConfigRepo, Reporter reporter) {
        this.authManager = authManager;
        this.idctaConfigRepo = idctaConfigRepo;
        this.reporter = reporter;
    }

    public void refresh(final Success success, final Failure failure) {
        if (!authManager.isSignedIn()) {
            failure.fail(NOT_SIGNED_IN, false);
            return;
        }

        // Queued before the in-flight check, so a caller arriving during a refresh receives that
        // refresh's result. The flag is set in the same step, so only one caller starts a refresh.
        synchronized (this) {
            successList.add(success);
            failureList.add(failure);
            if (isRefreshing) return;
            isRefreshing = true;
        }
      
      // Runs on the starting caller's thread outside the lock, so it may block while later callers
      // queue behind the flag and return at once.
      FlagpoleState flagpoleState = idctaConfigRepo.blockingRequestIdctaConfig().getFlagpoles().getTokenRefresh();

        if (flagpoleState == FlagpoleState.RED) {
            notifyFailure(FLAGPOLE_RED);
            return;
        }

        authManager.refreshToken(new RefreshEventListener() {
            @Override
            public void onRefreshTokenFailed(RefreshTokenFailedEvent event) {
                // Every queued caller gets the reason with the retry flag false. On a 5xx the
                // caller that started the refresh is told "Server Error" with the flag true instead.
                int errorCode = event.getErrorCode();
                // For example 503 counts as a server error, while 400 and 401 do not.
                boolean serverError = errorCode >= 500 && errorCode <= 599;
                if (serverError) {
                    synchronized (AuthTokenRefresher.this) {
                        // Removing the starter first keeps it out of the fan-out below, so it is
                        // told only once.
                        failureList.remove(failure);
                    }
                }
                notifyFailure(event.getReason());

                if (serverError) {
                    failure.fail("Server Error", true);
                } else if (errorCode == 400) {
                    // A 400 signs the user out after every queued caller has already been failed,
                    // and any exception from sign-out or reporting is dropped.
                    try {
                        authManager.signOutDueToRevokedToken();
                        reporter.reportError(ErrorCode.SIGNED_OUT_DUE_TO_TOKEN_REVOKED, "signed-out-due-to-token-revoked");
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onRefreshTokenCompleted(RefreshTokenCompletedEvent event) {
                notifySuccess();
            }
        });

    }

    private void notifySuccess() {
        List<Success> list;
        synchronized (this) {
            // Copied and cleared under the lock, then called outside it, so a callback that calls
            // refresh again starts a fresh round instead of joining the finished one.
            list = new ArrayList<>(successList);
            clearCurrentRefresh();
        }
        for (Success success : list) {
            success.success();
        }
    }

    private void notifyFailure(String message) {
        List<Failure> list;
        synchronized (this) {
            // Same copy-then-call order as notifySuccess, and each queued failure gets retry
            // false.
            list = new ArrayList<>(failureList);
            clearCurrentRefresh();
        }
        for (Failure failure : list) {
            failure.fail(message, false);
        }
    }

    /**
     * Being synchronized as well is harmless, since Java locks are reentrant and both callers
     * already hold this lock.
     */
    private synchronized void clearCurrentRefresh() {
        successList.clear();
        failureList.clear();
        if (future != null) future.cancel(true);
        isRefreshing = false;
    }

}
