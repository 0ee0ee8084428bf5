package uk.co.quarator.echo;

import android.text.TextUtils;

import java.util.Date;

import uk.co.quarator.echo.enumerations.UserStateChangeType;
import uk.co.quarator.echo.enumerations.UserTokenState;

public class BBCUser {

    /**
     * This is the token lifetime in milliseconds: 86,400,000 ms is 24 hours after the refresh
     * timestamp.
     */
    private static final int VALID_TOKEN_DURATION = 86400000;

    private final boolean signedIn;
    private String hashedId;
    private String accessToken;
    private String identityToken;
    private Date tokenRefreshTimestamp;

    /**
     * Creates a BBCUser object with the given values
     *
     * @param signedIn              - boolean value true if the user is signed in, false otherwise
     * @param hashedId              - Cidaas User ID
     * @param accessToken           - Access Toke provided by AppAuth library
     * @param identityToken         - Identity Token provided by Cidaas login
     * @param tokenRefreshTimestamp - timestamp indicating when the Access Token has been refreshed
     */
    public BBCUser(final boolean signedIn, final String hashedId,
                   final String accessToken, final String identityToken, final Date tokenRefreshTimestamp) {
        this.signedIn = signedIn;

        // The timestamp is accepted only if it is not later than the current millisecond. A future
        // timestamp is dropped and leaves the field null, which getTokenState reports as
        // VALID_NO_TIMESTAMP.
        Date d = new Date((new Date().getTime() + 1));
        if (tokenRefreshTimestamp != null && tokenRefreshTimestamp.before(d)) {
            this.tokenRefreshTimestamp = tokenRefreshTimestamp;
        }
        
        String hashedIdValue = hashedId;
        String accessTokenValue = accessToken;
        String identityTokenValue = identityToken;
        //set values back to null if signed out
        if (!signedIn) {
            hashedIdValue = null;
            accessTokenValue = null;
            identityTokenValue = null;
        }

        // Null, empty or whitespace-only values leave the field null. Non-blank values are stored
        // untrimmed.
        if (hashedIdValue != null && hashedIdValue.trim().length() != 0) {
            this.hashedId = hashedIdValue;
        }

        if (accessTokenValue != null && accessTokenValue.trim().length() != 0) {
            this.accessToken = accessTokenValue;
        }

        if (identityTokenValue != null && identityTokenValue.trim().length() != 0) {
            this.identityToken = identityTokenValue;
        }
    }

    /**
     * Provides current status of access token base on tokenRefreshTimestamp value
     *
     * @return UserTokenState - enum value specifying the state of the token. See UserTokenState for more details
     */
    public UserTokenState getTokenState() {
        // A stored timestamp whose remaining duration is zero or negative reports EXPIRED. A
        // missing timestamp is never EXPIRED.
        UserTokenState state = UserTokenState.EXPIRED;
        if (tokenRefreshTimestamp == null) {
            state = UserTokenState.VALID_NO_TIMESTAMP;
        } else if (getDurationUntilTokenExpiry() > 0) {
            state = UserTokenState.VALID;
        }
        return state;
    }

    /**
     * Provides current status of access token base on tokenRefreshTimestamp value
     *
     * @return Duration until token expiry in ms, with negative value indicating expired token
     */
    public long getDurationUntilTokenExpiry() {
        if (tokenRefreshTimestamp != null) {
            // For example, a refresh 23 hours ago leaves 3,600,000 ms. A refresh 25 hours ago
            // gives -3,600,000 ms.
            return tokenRefreshTimestamp.getTime() + VALID_TOKEN_DURATION - System.currentTimeMillis();
        }
        // This returns 0 when no timestamp is stored, so callers cannot tell "no timestamp" from
        // "expiring now" by this value alone.
        return 0;
    }

    /**
     * Indicates whether the BBCUser is signed in or not
     *
     * @return true if signed in, false otherwise
     */
    public boolean isSignedIn() {
        return signedIn;
    }

  /**
   * Getter, returns Cidaas hashed User ID
   *
   * @return String hashed User ID
   */
    public String getHashedId() {
        return hashedId;
    }

  /**
   * Getter, returns Access Token
   *
   * @return String Access Token
   */
  public String getAccessToken() {
      return accessToken;
  }

  /**
   * Getter, returns Identity Token
   *
   * @return String Identity Token
   */
  public String getIdentityToken() {
    return identityToken;
  }

  public boolean hasHashedId() {
        return hashedId != null;
    }

  /**
   * Getter, returns Token Refresh timestamp Date object
   *
   * @return Date Token Refresh timestamp
   */
  public Date getTokenRefreshTimestamp() {
        return tokenRefreshTimestamp;
    }

  /**
   * Compare current BBCUser and identify user change type
   *
   * @param currentUser can be null
   * @return indication of the type of change compared to currentUser, returns NONE if any values unchanged
   */
  public UserStateChangeType getUserStateChangeType(final BBCUser currentUser) {
    UserStateChangeType type = UserStateChangeType.NONE;
    // A null currentUser yields SIGN_OUT only when this user is signed in, otherwise NONE.
    if (currentUser == null) {
      if (isSignedIn()) {
          type = UserStateChangeType.SIGN_OUT;
      }

    } else if (isSignedIn() != currentUser.isSignedIn()) {
      if (isSignedIn()) {
        type = UserStateChangeType.SIGN_OUT;
      } else {
        type = UserStateChangeType.SIGN_IN;
      }

    } else if (isSignedIn() && hasHashedId() != currentUser.hasHashedId()) {
      if (hasHashedId()) {
        type = UserStateChangeType.DISABLE_PERSONALISATION;
      } else {
        type = UserStateChangeType.ENABLE_PERSONALISATION;
      }
    } else if (isSignedIn() && currentUser.isSignedIn() && !TextUtils.equals(getHashedId(),currentUser.getHashedId())) {
      type = UserStateChangeType.ACCOUNT_SWITCH;
    }
    return type;
  }
}
