/*
 * Read-only view of one signed-in account holder or profile: its tokens, expiry times, user type,
 * profile count, federated ids and permission flags. Two calls need a Context, one to produce an
 * avatar drawable and one to produce a display string. Nothing here changes state; every value
 * comes from the implementation behind the interface.
 */
package uk.co.quarator.iDAuth;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import uk.co.quarator.authtoolkit.enums.UserType;
import uk.co.quarator.authtoolkit.federatedFlow.userDetails.EmailDigest;

/**
 * The signed-in account holder or active profile.
 */
public interface AuthUser {
    String getHashedUserId();

    Token getToken();

    String ageBracket();

    boolean enablePersonalization();

    boolean mailVerified();

    String displayName();

    String credential();

    String postcodeArea();

    boolean hasLinkToParent();

    boolean hasPermissionToComment();

    boolean hasDisplayNamePermission();

    Token getIdentityToken();

    long expiryTime();

    long getRefreshTokenTimestamp();

    UserType getUserType();

    int getProfileCount();

    HashMap<String, HashMap<String, String>> federatedUserIds();

    EmailDigest emailDigest();

    Drawable getAvatarIcon(Context context, Integer size);

    String moniker(Context context);
}
