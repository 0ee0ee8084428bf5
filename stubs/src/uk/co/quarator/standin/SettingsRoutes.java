package uk.co.quarator.standin;

/**
 * Part of the sign-in service stand-in ({@link SignInStandIn}): the account settings page that account management
 * opens in a WebView, naming the account of the access-token cookie.
 */
public final class SettingsRoutes implements SignInStandIn.Routes {
    @Override
    public void register(SignInStandIn standIn) {
        standIn.route("/account/settings", r -> {
            SignInStandIn.Issued issued = standIn.validAccessToken(r.cookies.get("ckns_atkn"));
            String name = issued == null ? "Signed out" : issued.user.get("displayName").getAsString();
            return SignInStandIn.Answer.html("<html><body><h1>Account settings</h1><p>" + name.replace("<", "&lt;") + "</p></body></html>");
        });
    }
}
