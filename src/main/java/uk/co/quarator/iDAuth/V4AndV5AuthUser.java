/*
 * Represents a signed-in user built from an access token, an optional identity token, user core
 * profile data, a hashed user id, a refresh timestamp and a user type. The constructor fills in
 * defaults for any missing part. Most getters delegate to the UserCore, so profile fields come
 * from a blank UserCore when none was supplied. Identity rests on the hashed user id alone: two
 * users with the same hashed id are equal even if their tokens or profiles differ. The avatar and
 * moniker are derived on demand from the display name and credential.
 */
package uk.co.quarator.iDAuth;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Objects;

import uk.co.quarator.authtoolkit.enums.UserType;
import uk.co.quarator.authtoolkit.federatedFlow.userDetails.EmailDigest;
import uk.co.quarator.authtoolkit.profiles.view.AvatarCharacterGenerator;
import uk.co.quarator.authtoolkit.profiles.view.AvatarGenerator;
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp;
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken;
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID;
import uk.co.quarator.iDAuth.v5.usercore.UserCore;

public final class V4AndV5AuthUser implements AuthUser {
    /**
     * Stored as passed and possibly null; getIdentityToken returns it unchanged.
     */
    private final Token idToken;
    private final UserCore userCore;
    /**
     * Rebuilt in the constructor so that its hashed id always matches comscoreHashedUserID.
     */
    private final AccessToken accessToken;
    private final ComscoreHashedUserID comscoreHashedUserID;
    private final TokenRefreshTimestamp refreshTokenTimestamp;
    private final UserType userType;


    /*
     The user core, hashed user id, refresh timestamp and user type may be null;
     defaults are used in their place.
     */
    public V4AndV5AuthUser(Token accessToken,
                    UserCore userCore,
                    ComscoreHashedUserID comscoreHashedUserID,
                    Token idToken,
                    Long refreshTokenTimeStamp,
                    UserType userType)
            throws IllegalArgumentException {

        this.idToken = idToken;
        this.userCore = userCore == null ? new UserCore() : userCore;

        // Without an explicit hashed id, the token's own hashed id is used. accessToken must not
        // be null, because it is dereferenced here and on the next line.
        this.comscoreHashedUserID = comscoreHashedUserID == null ? new ComscoreHashedUserID(accessToken.getHashedUserId()) : comscoreHashedUserID;
        // Copies the value and expiry from the passed token but takes the hashed id from the field
        // above, so a supplied comscoreHashedUserID overrides the token's own.
        this.accessToken = new AccessToken(accessToken.getTokenValue(), this.comscoreHashedUserID.value, accessToken.getExpiryTime());
        // A missing timestamp becomes 0L, so getRefreshTokenTimestamp never has to handle null.
        this.refreshTokenTimestamp = refreshTokenTimeStamp == null ? new TokenRefreshTimestamp(0L) : new TokenRefreshTimestamp(refreshTokenTimeStamp);
        // A missing user type defaults to ACCOUNT.
        this.userType = userType == null ? UserType.ACCOUNT : userType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        V4AndV5AuthUser that = (V4AndV5AuthUser) o;
        // Uses the same single field that hashCode hashes, which keeps the two consistent.
        return Objects.equals(comscoreHashedUserID, that.comscoreHashedUserID);
    }

    @Override
    public int hashCode() {
        // The constructor always sets this field to a non-null value, so the 0 branch is never
        // taken.
        return comscoreHashedUserID != null ? comscoreHashedUserID.hashCode() : 0;
    }

    @Override
    public String getHashedUserId() {
        return comscoreHashedUserID.value;
    }

    @Override
    public Token getToken() {
        // Returns the rebuilt AccessToken, not the Token passed to the constructor.
        return this.accessToken;
    }

    @Override
    public String ageBracket() {
        return this.userCore.ageBracket();
    }

    @Override
    public boolean enablePersonalization() {
        return this.userCore.enablePersonalisation();
    }

    @Override
    public boolean mailVerified() {
        return this.userCore.emailVerified();
    }

    @Override
    public String displayName() {
        return this.userCore.displayName();
    }

    @Override
    public String credential() {
        return this.userCore.credential();
    }

    @Override
    public String postcodeArea() {
        return this.userCore.postcodeArea();
    }

    @Override
    public boolean hasLinkToParent() {
        return this.userCore.hasLinkToParent();
    }

    @Override
    public boolean hasPermissionToComment() {
        return this.userCore.hasPermissionToComment();
    }

    @Override
    public boolean hasDisplayNamePermission() {
        return this.userCore.hasDisplayNamePermission();
    }

    @Override
    public Token getIdentityToken() {
        return this.idToken;
    }

    @Override
    public long expiryTime() {
        // The expiry was copied from the passed token at construction.
        return this.accessToken.getExpiryTime();
    }

    @Override
    public long getRefreshTokenTimestamp() {
        return this.refreshTokenTimestamp.getValue();
    }

    @Override
    public UserType getUserType() {
        return this.userType;
    }

    @Override
    public int getProfileCount() {
        return this.userCore.profileCount();
    }

    @Override
    public HashMap<String, HashMap<String, String>> federatedUserIds() {
        return this.userCore.federatedUserIds();
    }

    @Override
    public EmailDigest emailDigest() {
        EmailDigest userCoreEmailDigest = this.userCore.emailDigest();
        // A digest without an id is reported as null, so callers never receive an empty digest.
        return (userCoreEmailDigest.getId() == null) ? null : userCoreEmailDigest;
    }

    @Override
    public Drawable getAvatarIcon(Context context, Integer size) {
        // Both inputs may come from a default UserCore when none was supplied.
        String avatarCharacter = AvatarCharacterGenerator.Companion.generateAvatarCharacter(userCore.displayName(), userCore.credential());
        return AvatarGenerator.Companion.generateAvatarImage(context, size, avatarCharacter);
    }

    @Override
    public String moniker(Context context) {
        // Uses the same display name and credential inputs as the avatar.
        return MonikerGenerator.Companion.generateMoniker(context, userCore.displayName(), userCore.credential());
    }
}
