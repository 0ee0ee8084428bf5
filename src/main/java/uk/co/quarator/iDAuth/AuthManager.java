/*
 * Facade over sign-in for the app: account actions, token-backed request metadata, registration of
 * auth event listeners and profile screens. It extends TokenRefresher, so an AuthManager can also
 * be used wherever token refresh is needed.
 */
package uk.co.quarator.iDAuth;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import uk.co.quarator.authtoolkit.profiles.AccountSwitchAuthoriser;
import uk.co.quarator.authtoolkit.profiles.listeners.ProfilePickerResultListener;

/**
 * Sign-in, sign-out, token refresh and profile screens for the app's client id. Java, so Kotlin
 * callers may use both the getter and the property form (isSignedIn / signedInUser).
 */
public interface AuthManager extends TokenRefresher {
    boolean isSignedIn();

    void signIn();

    void register();

    void signOut();

    void signOutDueToRevokedToken();

    void signInWithUplift(String policy);

    void registerWithUplift(String policy);

    /**
     * success and failure are Kotlin lambdas returning Unit, so Java callers must return
     * Unit.INSTANCE from them.
     */
    void accountLink(Function0<Unit> success, Function0<Unit> failure, String clientId, Activity activity);

    void addListener(AuthorizationEventListener authorizationEventListener);

    void removeListener(AuthorizationEventListener authorizationEventListener);

    /**
     * Throws the checked NotAuthorizedException when it cannot build metadata, instead of
     * returning a value, so Java callers must handle it.
     */
    AuthorizedRequestMetadata createAuthenticatedRequestMetadata() throws NotAuthorizedException;

    AuthUser getSignedInUser();

    /**
     * The authoriser may be null, as the default overload below shows.
     */
    void showProfilePicker(Activity activity, ProfilePickerResultListener profilePickerResultListener, AccountSwitchAuthoriser accountSwitchAuthoriser);

    /**
     * The picker without a switch authoriser.
     */
    default void showProfilePicker(Activity activity, ProfilePickerResultListener profilePickerResultListener) {
        showProfilePicker(activity, profilePickerResultListener, null);
    }

    /**
     * switchingEnabled is a boxed Boolean and so may be null; the listener comes last here, unlike
     * in showProfilePicker.
     */
    void showAccountManager(Activity activity, Boolean switchingEnabled, AccountSwitchAuthoriser accountSwitchAuthoriser, ProfilePickerResultListener profilePickerResultListener);

    void disableProfiles();
}
