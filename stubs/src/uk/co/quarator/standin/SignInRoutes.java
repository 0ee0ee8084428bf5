package uk.co.quarator.standin;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * Part of the sign-in service stand-in ({@link SignInStandIn}): the toolkit's remote config, the IDCTA config, the
 * federated sign-in and registration pages (what the browser shows), authorise (native sign-in), the code exchange
 * (PKCE checked), token refresh and sign-out.
 */
public final class SignInRoutes implements SignInStandIn.Routes {
    private static final String SESSION = "https://session.idp.co.uk.example";
    private static final String SESSION_COM = "https://session.idp.com.example";
    private static final String ACCOUNT = "https://account.idp.com.example";

    private SignInStandIn standIn;

    @Override
    public void register(SignInStandIn standIn) {
        this.standIn = standIn;
        standIn.route("/auth-toolkit/android/*", r -> SignInStandIn.Answer.json(200, standIn.data.getAsJsonObject("config")));
        standIn.route("/idcta/config", r -> SignInStandIn.Answer.json(200, idctaConfig()));
        standIn.route("/signin/federated", this::signInPage);
        standIn.route("/register/federated", this::registerPage);
        standIn.route("/auth/register/federated/email", this::registerPage);
        standIn.route("/signin/federated/authorise", this::authorise);
        standIn.route("/session/callback/federated", this::exchange);
        standIn.route("/session/tokens", this::refresh);
        standIn.route("/session/nma-signout", this::signOut);
    }

    /** The endpoints name the hosts the code names; the flagpoles are the data file's. */
    private JsonObject idctaConfig() {
        JsonObject nma = new JsonObject();
        nma.addProperty("signInUrl", SESSION + "/session");
        nma.addProperty("signOutUrl", SESSION + "/session/nma-signout");
        nma.addProperty("refreshUrl", SESSION + "/session/tokens");
        nma.addProperty("userDetailsUrl", SESSION + "/session/user-details");
        nma.addProperty("profileCreationUrl", ACCOUNT + "/api/v4/profile");
        JsonObject federated = new JsonObject();
        federated.addProperty("signInEndpoint", ACCOUNT + "/signin/federated");
        federated.addProperty("registerEndpoint", ACCOUNT + "/register/federated");
        federated.addProperty("skipUnder13RegistrationEndpoint", ACCOUNT + "/auth/register/federated/email");
        federated.addProperty("callbackEndpoint", SESSION + "/session/callback/federated");
        federated.addProperty("authoriseEndpoint", ACCOUNT + "/signin/federated/authorise");
        federated.addProperty("needHelpSigningInUrl", ACCOUNT + "/signin/federated/help");
        JsonObject profiles = new JsonObject();
        profiles.addProperty("profilesListUrl", SESSION_COM + "/session/profiles");
        JsonObject endpoints = new JsonObject();
        // on the host whose answers set the session cookie
        endpoints.addProperty("settingsUrl", SESSION + "/account/settings");
        endpoints.addProperty("accessTokenUrl", ACCOUNT + "/external/v3/user/access_token");
        JsonObject config = new JsonObject();
        config.add("nma", nma);
        config.add("federated", federated);
        config.add("profiles", profiles);
        config.add("endpoints", endpoints);
        config.add("flagpoles", standIn.data.getAsJsonObject("flagpoles"));
        return config;
    }

    /** The browser's sign-in page: a form; its POST checks the credentials and redirects to the app with a code. */
    private SignInStandIn.Answer signInPage(SignInStandIn.Request r) {
        Map<String, String> fields = r.method.equals("POST") ? r.form() : r.query;
        if (!r.method.equals("POST")) return page("Sign in", fields, "");
        JsonObject user = standIn.user(fields.getOrDefault("username", ""));
        if (user == null || !user.get("password").getAsString().equals(fields.get("password"))) {
            return page("Sign in", fields, "That username and password do not match.");
        }
        return redirectWithCode(user, fields);
    }

    /** The browser's registration page: its POST adds the user (kept while the stand-in runs) and signs it in. */
    private SignInStandIn.Answer registerPage(SignInStandIn.Request r) {
        Map<String, String> fields = r.method.equals("POST") ? r.form() : r.query;
        if (!r.method.equals("POST")) return page("Register", fields, "");
        String username = fields.getOrDefault("username", "");
        if (username.isEmpty() || fields.getOrDefault("password", "").isEmpty() || standIn.user(username) != null) {
            return page("Register", fields, "Choose another username and a password.");
        }
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("password", fields.get("password"));
        user.addProperty("id", "user-" + (standIn.data.getAsJsonArray("users").size() + 1));
        user.addProperty("displayName", fields.getOrDefault("displayName", username));
        user.addProperty("ageBracket", fields.getOrDefault("ageBracket", "o18"));
        synchronized (standIn.data) {
            standIn.data.getAsJsonArray("users").add(user);
        }
        return redirectWithCode(user, fields);
    }

    private SignInStandIn.Answer redirectWithCode(JsonObject user, Map<String, String> fields) {
        String code = code(user, fields.get("codeChallenge"));
        String redirect = fields.getOrDefault("thirdPartyRedirectUri", "");
        return SignInStandIn.Answer.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
    }

    private static SignInStandIn.Answer page(String title, Map<String, String> fields, String error) {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().equals("username") || field.getKey().equals("password")) continue;
            hidden.append("<input type=\"hidden\" name=\"").append(escape(field.getKey())).append("\" value=\"")
                .append(escape(field.getValue())).append("\">");
        }
        return SignInStandIn.Answer.html("<html><body><h1>" + title + "</h1><p class=\"error\">" + escape(error) + "</p>"
            + "<form method=\"post\">" + hidden + "<input name=\"username\"><input name=\"password\" type=\"password\">"
            + "<button type=\"submit\">" + title + "</button></form></body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Native sign-in: {"username","password"} in, {"code"} out; the status codes the app maps to its errors. */
    private SignInStandIn.Answer authorise(SignInStandIn.Request r) {
        JsonObject body = r.json();
        String username = body.has("username") ? body.get("username").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        if (username.isEmpty() || password.isEmpty()) {
            String field = username.isEmpty() ? "userIdentifier" : "password";
            JsonObject error = new JsonObject();
            error.addProperty("message", "Enter your " + (username.isEmpty() ? "email or username" : "password"));
            error.addProperty("errorID", "form-message-" + field);
            JsonObject errors = new JsonObject();
            errors.add(field, error);
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "validationError");
            answer.add("errors", errors);
            answer.add("invalidFields", SignInStandIn.GSON.toJsonTree(new String[] {field}));
            return SignInStandIn.Answer.json(400, answer);
        }
        JsonObject user = standIn.user(username);
        if (user == null) return SignInStandIn.Answer.error(404, "userNotFound");
        if (user.has("locked") && user.get("locked").getAsBoolean()) return SignInStandIn.Answer.error(403, "accountLocked");
        if (!user.get("password").getAsString().equals(password)) return SignInStandIn.Answer.error(401, "authenticationFailed");
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code(user, r.query.get("codeChallenge")));
        return SignInStandIn.Answer.json(200, answer);
    }

    private String code(JsonObject user, String codeChallenge) {
        String code = standIn.newCode();
        JsonObject grant = new JsonObject();
        grant.addProperty("username", user.get("username").getAsString());
        grant.addProperty("codeChallenge", codeChallenge);
        standIn.codes.put(code, grant);
        return code;
    }

    /** {"code","code_verifier"} in: the code is used once and the verifier must hash to the code's challenge (S256). */
    private SignInStandIn.Answer exchange(SignInStandIn.Request r) throws Exception {
        JsonObject body = r.json();
        JsonObject grant = body.has("code") ? standIn.codes.remove(body.get("code").getAsString()) : null;
        if (grant == null) return SignInStandIn.Answer.error(400, "invalid_grant");
        String verifier = body.has("code_verifier") ? body.get("code_verifier").getAsString() : "";
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (!grant.has("codeChallenge") || grant.get("codeChallenge").isJsonNull() || !challenge.equals(grant.get("codeChallenge").getAsString())) {
            return SignInStandIn.Answer.error(400, "invalid_grant");
        }
        JsonObject tokens = standIn.issueTokens(standIn.user(grant.get("username").getAsString()), null);
        return withSessionCookie(SignInStandIn.Answer.json(200, tokens), tokens);
    }

    /**
     * The session cookie a web sign-in sets (host-only, on this host): the access token, which the account settings
     * page reads. Sign-out clears it.
     */
    private static SignInStandIn.Answer withSessionCookie(SignInStandIn.Answer answer, JsonObject tokens) {
        String access = tokens == null ? "" : tokens.get("access_token").getAsString();
        answer.headers.put("Set-Cookie", "ckns_atkn=" + access + "; Path=/; HttpOnly" + (tokens == null ? "; Max-Age=0" : ""));
        return answer;
    }

    /**
     * The refresh token cookie in, new tokens out (for the profile when profileId names one of the user's). The account's
     * own refresh replaces its refresh token, as the app stores the new one; a refresh into a profile leaves it valid,
     * since the app keeps no profile refresh token and sends the account's again next time.
     */
    private SignInStandIn.Answer refresh(SignInStandIn.Request r) {
        String profileId = r.query.get("profileId");
        String refreshToken = r.cookies.getOrDefault("ckns_rtkn", "");
        SignInStandIn.Issued issued = profileId == null ? standIn.refreshTokens.remove(refreshToken) : standIn.refreshTokens.get(refreshToken);
        if (issued == null) return SignInStandIn.Answer.error(400, "invalid_token");
        if (profileId != null && SignInStandIn.profile(issued.user, profileId) == null) {
            return SignInStandIn.Answer.error(404, "profileNotFound");
        }
        JsonObject tokens = standIn.issueTokens(issued.user, profileId);
        JsonObject answer = new JsonObject();
        answer.add("userAttributes", tokens.remove("userAttributes"));
        answer.add("tokens", tokens);
        return withSessionCookie(SignInStandIn.Answer.json(200, answer), tokens);
    }

    /** Revokes the refresh token of the cookie and the access tokens of its user, and clears the session cookie. */
    private SignInStandIn.Answer signOut(SignInStandIn.Request r) {
        SignInStandIn.Issued issued = standIn.refreshTokens.remove(r.cookies.getOrDefault("ckns_rtkn", ""));
        if (issued != null) standIn.accessTokens.values().removeIf(access -> access.user == issued.user);
        return withSessionCookie(SignInStandIn.Answer.json(200, new JsonObject()), null);
    }
}
