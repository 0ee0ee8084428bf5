package uk.co.quarator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.Period;

/**
 * Part of the sign-in service stand-in ({@link SignInStandIn}): the signed-in account's profiles list and profile
 * creation. A profile is made active by a token refresh with its profileId (SignInRoutes).
 */
public final class ProfilesRoutes implements SignInStandIn.Routes {
    private SignInStandIn standIn;

    @Override
    public void register(SignInStandIn standIn) {
        this.standIn = standIn;
        standIn.route("/session/profiles", this::list);
        standIn.route("/api/v4/profile", this::create);
    }

    /** The account of a valid access-token cookie, or of a live refresh-token cookie. */
    private SignInStandIn.Answer list(SignInStandIn.Request r) {
        SignInStandIn.Issued issued = standIn.validAccessToken(r.cookies.get("ckns_atkn"));
        if (issued == null) issued = standIn.refreshTokens.get(r.cookies.getOrDefault("ckns_rtkn", ""));
        if (issued == null) return SignInStandIn.Answer.error(401, "unauthorised");
        JsonObject admin = new JsonObject();
        admin.addProperty("displayName", issued.user.get("displayName").getAsString());
        admin.addProperty("credential", issued.user.get("username").getAsString());
        JsonArray profiles = new JsonArray();
        JsonArray own = issued.user.getAsJsonArray("profiles");
        if (own != null) {
            for (JsonElement profile : own) {
                JsonObject entry = new JsonObject();
                entry.add("id", profile.getAsJsonObject().get("id"));
                entry.add("displayName", profile.getAsJsonObject().get("displayName"));
                profiles.add(entry);
            }
        }
        JsonObject permissions = new JsonObject();
        permissions.addProperty("switch", true);
        permissions.addProperty("create", "o18".equals(issued.user.get("ageBracket").getAsString()));
        JsonObject answer = new JsonObject();
        answer.add("profileAdmin", admin);
        answer.add("profiles", profiles);
        answer.add("permissions", permissions);
        return SignInStandIn.Answer.json(200, answer);
    }

    /** Bearer access token and {"displayName","dateOfBirth"} (yyyy-MM-dd) in, {"childProfileId"} out. */
    private SignInStandIn.Answer create(SignInStandIn.Request r) {
        SignInStandIn.Issued issued = standIn.validAccessToken(r.bearer());
        if (issued == null) return SignInStandIn.Answer.error(401, "unauthorised");
        JsonObject body = r.json();
        String name = body.has("displayName") ? body.get("displayName").getAsString().trim() : "";
        LocalDate born;
        try {
            born = LocalDate.parse(body.get("dateOfBirth").getAsString());
        } catch (RuntimeException e) {
            born = null;
        }
        if (name.isEmpty() || born == null || born.isAfter(LocalDate.now())) {
            JsonObject item = new JsonObject();
            item.addProperty("field", name.isEmpty() ? "displayName" : "dateOfBirth");
            item.addProperty("reason", name.isEmpty() ? "required" : "invalid");
            JsonArray validation = new JsonArray();
            validation.add(item);
            JsonObject answer = new JsonObject();
            answer.addProperty("error", "validationError");
            answer.add("validation", validation);
            return SignInStandIn.Answer.json(400, answer);
        }
        JsonObject profile = new JsonObject();
        synchronized (standIn.data) {
            JsonArray profiles = issued.user.getAsJsonArray("profiles");
            if (profiles == null) {
                profiles = new JsonArray();
                issued.user.add("profiles", profiles);
            }
            profile.addProperty("id", issued.user.get("id").getAsString() + "-p" + (profiles.size() + 1));
            profile.addProperty("displayName", name);
            profile.addProperty("ageBracket", Period.between(born, LocalDate.now()).getYears() < 13 ? "u13" : "o13");
            profiles.add(profile);
        }
        JsonObject answer = new JsonObject();
        answer.add("childProfileId", profile.get("id"));
        return SignInStandIn.Answer.json(201, answer);
    }
}
