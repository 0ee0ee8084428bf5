/*
 * Keeps authentication objects as JSON strings in a string-keyed cache, and writes the whole cache
 * to an encrypted data file after every write or delete. The constructor builds a Gson instance
 * with custom adapters and loads the file into the cache only when the cache starts empty. Writes
 * accept only allow-listed classes and convert five token and user types to DTOs before
 * serialising. Reads fall back from the given key to the class's canonical name, then to legacy
 * keys. shareSignIn reads the refresh token, client id, pseudonym and refresh timestamp back out
 * and passes them as JSON to a login provider writer.
 */
package uk.co.quarator.iDAuth.v5.simplestore;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import uk.co.quarator.authtoolkit.autoSignIn.AutoSignInUserDataDTO;
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderWriter;
import uk.co.quarator.authtoolkit.monitoring.ErrorCode;
import uk.co.quarator.authtoolkit.monitoring.Reporter;
import uk.co.quarator.authtoolkit.notifications.NotificationsRegistrationDetails;
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId;
import uk.co.quarator.authtoolkitshared.AutoSignInOption;
import uk.co.quarator.iDAuth.Cryptography.Encryption;
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId;
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp;
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestampTypeAdapter;
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken;
import uk.co.quarator.iDAuth.v5.accesstoken.AccessTokenHelpersKt;
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken;
import uk.co.quarator.iDAuth.v5.accesstoken.IDTokenHelpersKt;
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken;
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshTokenHelpersKt;
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshTokenWithClientId;
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID;
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserIDHelpersKt;
import uk.co.quarator.iDAuth.v5.usercore.UserCore;
import uk.co.quarator.iDAuth.v5.usercore.UserCoreHelpersKt;

final class GsonSimpleStore implements SimpleStore {
    public static final String TAG = "TOKENSTORE";
    /**
     * Keys under which older builds stored these values; they are read only as a last fallback in
     * retrieveObjectForClass.
     */
    public static final String IPLAYER_RADIO_ACCESS_TOKEN_PROGUARD = "uk.co.quarator.iDAuth.g.a.a";
    public static final String IPLAYER_RADIO_ID_TOKEN_PROGUARD = "uk.co.quarator.iDAuth.g.a.b";
    public static final String IPLAYER_RADIO_REFRESH_TOKEN_PROGUARD = "uk.co.quarator.iDAuth.g.a.c";
    public static final String IPLAYER_RADIO_USERCORE_PROGUARD = "uk.co.quarator.iDAuth.g.g.c";
    public static final String IPLAYER_RADIO_COMSCORE_PROGUARD = "uk.co.quarator.iDAuth.g.c.a";
    private final LoginProviderWriter loginProviderWriter;
    /**
     * A single instance is reused across shareSignIn calls, and each call overwrites its
     * "refreshToken" entry before inserting.
     */
    ContentValues contentValues = new ContentValues();
    private final Gson gson;
    private final SimpleStoreHelpers simpleStoreHelpers;
    private final KeyValueStore keyValueStore;
    private final Reporter reporter;
    /**
     * Supplied from outside and may already hold entries; the constructor fills it from disk only
     * when it is empty.
     */
    private final StoreCache cache;

    /**
     * Checked with List.contains, which compares classes for equality, so a subclass of a listed
     * type is rejected even though writeValueToCache would accept it through instanceof.
     */
    private static final List<Class<?>> classesWhichCanBeStoredUsingReflection =
            CollectionsKt.<Class<?>>listOf(
                    AccessToken.class,
                    RefreshToken.class,
                    RefreshTokenClientId.class,
                    UserCore.class,
                    IDToken.class,
                    ComscoreHashedUserID.class,
                    NotificationsRegistrationDetails.class
            );

    /**
     * Classes serialised through their own registered adapter; being a key here also makes a class
     * acceptable to store.
     */
    private static final Map<Class<?>, TypeAdapter<?>> customTypeAdaptersMap =
            MapsKt.mapOf(
                    new Pair<Class<?>, TypeAdapter<?>>(ActiveProfileId.class, new ActiveProfileIdTypeAdapter()),
                    new Pair<Class<?>, TypeAdapter<?>>(TokenRefreshTimestamp.class, new TokenRefreshTimestampTypeAdapter())
            );

    public GsonSimpleStore(DataFile dataFile, Encryption encryption, Reporter reporter, StoreCache cache, LoginProviderWriter loginProviderWriter) {
        GsonBuilder gsonBuilder = new GsonBuilder();

        // Adapters must be registered before create(), because the built Gson is used for every
        // read and write.
        for (Map.Entry<Class<?>, TypeAdapter<?>> entry : customTypeAdaptersMap.entrySet()) {
            gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
        }

        this.gson = gsonBuilder.create();
        this.simpleStoreHelpers = new SimpleStoreHelpers(gson);

        this.keyValueStore = new EncryptedDataFileKeyValueStore(
                dataFile,
                encryption,
                reporter
        );
        this.reporter = reporter;
        this.cache = cache;
        this.loginProviderWriter = loginProviderWriter;

        if (cache.isEmpty()) {
            try {
                // A decryption or read failure is only logged, leaving the cache empty rather than
                // failing construction.
                cache.setMap(keyValueStore.obtainDataMap());
            } catch (SimpleStoreException e) {
                Log.e(TAG, "ATK Encryption Error: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void storeObject(String key, @Nullable Object object) throws SimpleStoreException {
        // A null object is treated as a request to delete the key.
        if (object != null) {
            checkIsAcceptableType(object.getClass());
            writeValueToCache(key, object);
            // The entire cache map is persisted, not just the entry that changed.
            keyValueStore.persistDataMap(cache.getMap());

        } else {
            deleteEntry(key);
        }
    }

    /**
     * AccessToken, RefreshToken, UserCore, IDToken and ComscoreHashedUserID go through their toDto
     * helpers. Any other accepted type, such as RefreshTokenClientId or TokenRefreshTimestamp, is
     * serialised directly, using its custom adapter where one is registered.
     */
    private void writeValueToCache(String key, Object object) {
        Object dto = null;

        if (object instanceof AccessToken) {
            dto = AccessTokenHelpersKt.toDto((AccessToken) object);
        } else if (object instanceof RefreshToken) {
            dto = RefreshTokenHelpersKt.toDto((RefreshToken) object);
        } else if (object instanceof UserCore) {
            dto = UserCoreHelpersKt.toDto((UserCore) object);
        } else if (object instanceof IDToken) {
            dto = IDTokenHelpersKt.toDto((IDToken) object);
        } else if (object instanceof ComscoreHashedUserID) {
            dto = ComscoreHashedUserIDHelpersKt.toDto((ComscoreHashedUserID) object);
        }

        if (dto != null) {
            cache.put(key, gson.toJson(dto));
        } else {
            cache.put(key, gson.toJson(object));
        }
    }

    @Override
    public void storeObjects(Map<String, Object> objects) throws SimpleStoreException {
        // this function doesn't write any of the objects until they're all checked to be acceptable
        for (Object object : objects.values()) {
            // Null values skip the check because they only mean removal.
            if (object != null) {
                checkIsAcceptableType(object.getClass());
            }
        }

        // this code doesn't actually replace the whole store with this new map
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            String key = entry.getKey();
            Object object = entry.getValue();

            if (object != null) {
                writeValueToCache(key, object);
            } else {
                // Removal here touches only the cache; the single persist after the loop writes
                // all changes together.
                cache.remove(key);
            }
        }

        keyValueStore.persistDataMap(cache.getMap());
    }

    private void checkIsAcceptableType(Class<?> keyClass) throws SimpleStoreException {
        if (!classesWhichCanBeStoredUsingReflection.contains(keyClass) && !customTypeAdaptersMap.containsKey(keyClass)) {
            // The error is reported without a throwable before the exception is raised.
            reporter.reportError(ErrorCode.STORAGE_FAILURE, null);
            throw new SimpleStoreException("Cannot store object of class " + keyClass);
        }
    }

    @Nullable
    @Override
    public <T> T retrieveObjectForClass(String key, Class<T> classOfT) throws SimpleStoreException {
        // Reads are type-checked too, so an unsupported class fails here before any cache lookup.
        checkIsAcceptableType(classOfT);
        String classKey;

        String encodedString = cache.get(key);

        // Lookup order: the given key, then the class's canonical name, then a legacy key chosen
        // by the given key. For example, "ACCESS_TOKEN" with AccessToken.class tries
        // "ACCESS_TOKEN", then AccessToken's canonical name, then
        // IPLAYER_RADIO_ACCESS_TOKEN_PROGUARD.
        if (encodedString == null) {
            classKey = classOfT.getCanonicalName();
            encodedString = cache.get(classKey);

            if (encodedString == null) {
                // fall back to keys written by older obfuscated builds
                switch (key) {
                    case "ACCESS_TOKEN":
                        encodedString = cache.get(IPLAYER_RADIO_ACCESS_TOKEN_PROGUARD);
                        break;
                    case "ID_TOKEN":
                        encodedString = cache.get(IPLAYER_RADIO_ID_TOKEN_PROGUARD);
                        break;
                    case "REFRESH_TOKEN":
                        encodedString = cache.get(IPLAYER_RADIO_REFRESH_TOKEN_PROGUARD);
                        break;
                    case "USER_CORE":
                        encodedString = cache.get(IPLAYER_RADIO_USERCORE_PROGUARD);
                        break;
                    case "COMSCORE_HASHED_USER_ID":
                        encodedString = cache.get(IPLAYER_RADIO_COMSCORE_PROGUARD);
                        break;
                    default:
                        // An unrecognised key is only logged; the method then returns null.
                        Log.e(TAG, "Unknown key: " + key);
                }
            }
        }

        if (encodedString != null) {
            // Deserialises with helpers built on the same Gson instance, so custom adapters apply
            // on reads as well.
            return simpleStoreHelpers.fromJson(encodedString, classOfT);
        }

        return null;
    }

    @Override
    public void deleteEntry(String key) throws SimpleStoreException {
        cache.remove(key);
        // Persisting right after the removal keeps the file in step with the cache.
        keyValueStore.persistDataMap(cache.getMap());
    }

    @Override
    public void deleteEntries(Collection<String> keys) throws SimpleStoreException {
        for (String key : keys) {
            cache.remove(key);
        }

        // All removals are persisted with one write.
        keyValueStore.persistDataMap(cache.getMap());
    }

    @Override
    public void clearStore(Boolean isGlobalSignOut) {
        this.keyValueStore.clearStore();
        this.cache.clearCache();
    }

    @Override
    public void shareSignIn(@NotNull AutoSignInOption autoSignInOption) throws SimpleStoreException {
        // Defaults stay empty when the option is not ENABLE or no refresh token is stored. The
        // pseudonym and timestamp are still read and shared in every case.
        String refreshTokenValue = "";
        String refreshTokenClientId = "";
        if(autoSignInOption == AutoSignInOption.ENABLE) {
            RefreshTokenWithClientId refreshTokenWithClientId = this.getRefreshToken();
            if(refreshTokenWithClientId != null){
                refreshTokenValue = refreshTokenWithClientId.getRefreshToken().getTokenValue();
                // A stored token without a client id shares an empty client id.
                refreshTokenClientId = refreshTokenWithClientId.getClientId() != null ? refreshTokenWithClientId.getClientId().getValue() : "";
            }
        }
        String pseudonym = this.getUserPseudonym();
        Long tokenRefreshTimestamp = this.getTokenRefreshTimeStamp();
        // The timestamp is 0 when none is stored, as returned by getTokenRefreshTimeStamp.
        AutoSignInUserDataDTO autoSignInUserDataDTO = new AutoSignInUserDataDTO(refreshTokenValue != null ? refreshTokenValue : "", tokenRefreshTimestamp, pseudonym, autoSignInOption, false, refreshTokenClientId);
        String autoSignInUserDataJson = gson.toJson(autoSignInUserDataDTO);
        contentValues.put("refreshToken", autoSignInUserDataJson);
        // The DTO travels as a single JSON string under the "refreshToken" column of the shared
        // ContentValues.
        this.loginProviderWriter.insert(contentValues);
    }

    @Nullable
    private String getUserPseudonym() throws SimpleStoreException {
        // Reads under "USER_CORE", so the canonical-name and legacy-key fallbacks apply.
        UserCore userCore = retrieveObjectForClass("USER_CORE", UserCore.class);
        if(userCore != null){
            return userCore.pseudonym();
        }else{
            return null;
        }
    }

    private Long getTokenRefreshTimeStamp() throws SimpleStoreException {
        TokenRefreshTimestamp tokenRefreshTimestamp = retrieveObjectForClass("TOKEN_REFRESH_TIMESTAMP", TokenRefreshTimestamp.class);
        // Falls back to 0 rather than null when no timestamp is stored.
        return tokenRefreshTimestamp != null ? tokenRefreshTimestamp.getValue() : 0L;
    }

    @Nullable
    private RefreshTokenWithClientId getRefreshToken() throws SimpleStoreException {
        RefreshToken refreshToken = retrieveObjectForClass("REFRESH_TOKEN", RefreshToken.class);
        RefreshTokenClientId refreshTokenClientId = retrieveObjectForClass("REFRESH_TOKEN_CLIENT_ID", RefreshTokenClientId.class);
        // A refresh token is required to build the pair, while its client id may be null.
        return refreshToken != null ? new RefreshTokenWithClientId(refreshToken, refreshTokenClientId) : null;
    }
}
