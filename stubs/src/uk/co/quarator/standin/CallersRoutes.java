package uk.co.quarator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the sign-in service stand-in ({@link SignInStandIn}) for the jobs other apps and callers start: the
 * third party's auth code for account linking, push-notification registration and tag subscriptions, and the
 * experiment datafile and events collector.
 */
public final class CallersRoutes implements SignInStandIn.Routes {
    private SignInStandIn standIn;
    /** Registered devices: user id → {channelId, product}. */
    public final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    /** Tag subscriptions: user id → {product, type, tagGroup} list. */
    public final Map<String, List<JsonObject>> tags = new ConcurrentHashMap<>();
    /** Experiment event payloads received, in order. */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    @Override
    public void register(SignInStandIn standIn) {
        this.standIn = standIn;
        standIn.route("/external/v3/user/access_token", this::authCode);
        standIn.route("/notifications/register", this::registration);
        standIn.route("/notifications/tags", this::tags);
        standIn.route("/authtoolkit/android/datafile.json", this::datafile);
        standIn.route("/v1/events", this::event);
    }

    /**
     * Token exchange for a third party: a valid access token (subject_token) and the third party's client_id and
     * redirect_uri give a one-time code, sent in "access_token" as the app reads it.
     */
    private SignInStandIn.Answer authCode(SignInStandIn.Request r) {
        Map<String, String> form = r.form();
        SignInStandIn.Issued issued = standIn.validAccessToken(form.get("subject_token"));
        if (!"POST".equals(r.method) || issued == null) return SignInStandIn.Answer.error(401, "unauthorised");
        if (!"code".equals(form.get("requested_token_type")) || form.getOrDefault("client_id", "").isEmpty()
            || form.getOrDefault("redirect_uri", "").isEmpty()) {
            return SignInStandIn.Answer.error(400, "invalid_request");
        }
        String code = standIn.newCode();
        JsonObject grant = new JsonObject();
        grant.add("user", issued.user);
        grant.addProperty("clientId", form.get("client_id"));
        grant.addProperty("redirectUri", form.get("redirect_uri"));
        standIn.codes.put(code, grant);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", code);
        return SignInStandIn.Answer.json(200, answer);
    }

    /** The account of the access-token cookie the authenticated client sends, or null. */
    private String account(SignInStandIn.Request r) {
        SignInStandIn.Issued issued = standIn.validAccessToken(r.cookies.get("ckns_atkn"));
        return issued == null || issued.profileId != null ? null : issued.user.get("id").getAsString();
    }

    /** POST {channelId, product} registers the device; DELETE ?channelId=&product= removes it (202). */
    private SignInStandIn.Answer registration(SignInStandIn.Request r) {
        String account = account(r);
        if (account == null) return SignInStandIn.Answer.error(401, "unauthorised");
        if ("POST".equals(r.method)) {
            JsonObject body = r.json();
            if (!body.has("channelId") || !body.has("product")) return SignInStandIn.Answer.error(400, "invalid_request");
            registrations.put(account, body);
            return new SignInStandIn.Answer(202, "", "text/plain");
        }
        if ("DELETE".equals(r.method)) {
            JsonObject registered = registrations.get(account);
            if (registered == null || !registered.get("channelId").getAsString().equals(r.query.get("channelId"))) {
                return SignInStandIn.Answer.error(404, "notRegistered");
            }
            registrations.remove(account);
            return new SignInStandIn.Answer(202, "", "text/plain");
        }
        return SignInStandIn.Answer.error(405, "method");
    }

    /** POST {product, type, tagGroup} subscribes, DELETE ?product=&type=&tagGroup= unsubscribes (202); GET lists. */
    private SignInStandIn.Answer tags(SignInStandIn.Request r) {
        String account = account(r);
        if (account == null) return SignInStandIn.Answer.error(401, "unauthorised");
        List<JsonObject> own = tags.computeIfAbsent(account, k -> new CopyOnWriteArrayList<>());
        switch (r.method) {
            case "GET": {
                JsonArray list = new JsonArray();
                own.forEach(list::add);
                return SignInStandIn.Answer.json(200, list);
            }
            case "POST": {
                JsonObject tag = r.json();
                if (!tag.has("product") || !tag.has("type") || !tag.has("tagGroup")) return SignInStandIn.Answer.error(400, "invalid_request");
                own.removeIf(tag::equals);
                own.add(tag);
                return new SignInStandIn.Answer(202, "", "text/plain");
            }
            case "DELETE": {
                JsonObject tag = new JsonObject();
                tag.addProperty("product", r.query.get("product"));
                tag.addProperty("type", r.query.get("type"));
                tag.addProperty("tagGroup", r.query.get("tagGroup"));
                return own.removeIf(tag::equals) ? new SignInStandIn.Answer(202, "", "text/plain") : SignInStandIn.Answer.error(404, "notSubscribed");
            }
            default:
                return SignInStandIn.Answer.error(405, "method");
        }
    }

    /** The experiment datafile: stubs/signin/datafile.json (setting "standin.datafile"). */
    private SignInStandIn.Answer datafile(SignInStandIn.Request r) throws Exception {
        Path file = Path.of(System.getProperty("standin.datafile", "stubs/signin/datafile.json"));
        if (!Files.exists(file)) return SignInStandIn.Answer.error(404, "notFound");
        return SignInStandIn.Answer.json(200, JsonParser.parseString(Files.readString(file)));
    }

    /** An activation or conversion payload: kept when it names an account and a visitor with a decision. */
    private SignInStandIn.Answer event(SignInStandIn.Request r) {
        JsonObject payload = r.json();
        if (!"POST".equals(r.method) || !payload.has("account_id") || !payload.has("visitors")) {
            return SignInStandIn.Answer.error(400, "invalid_request");
        }
        events.add(payload);
        return new SignInStandIn.Answer(204, "", "text/plain");
    }
}
