/*
 * Tests profile picking, child creation and sign-out in account management without a full sign-in.
 * setUp seeds the toolkit's stores so an adult account holder is already signed in, and its config
 * points the profile list, creation, token and sign-out URLs at a MockWebServer. The server
 * answers from children, which creation grows, so later list and token answers include new
 * children. setUp then polls until the plugin reports a signed-in user and registers page
 * listeners. tearDown destroys the activity so the next test starts fresh.
 */
package uk.co.quarator.uap.uap_auth

import android.content.Context
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.quarator.authtoolkit.AndroidStorage
import uk.co.quarator.authtoolkit.AppKey
import uk.co.quarator.authtoolkit.appkey.AppKeyFactory
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness
import uk.co.quarator.cbeebiesgoexplore.ScreenDriver
import uk.co.quarator.cbeebiesgoexplore.Screens
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreFactory
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * The profile jobs from the page through the UapAuth plugin: the account
 * holder Sam (o18) is signed in, and the IDCTA config of an earlier launch points the profiles
 * list, profile creation and token refresh at a local server that answers from its children.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Child profiles served by the server, keyed by id; creation adds the id c followed by the
     * map's size plus one.
     */
    private val children = mutableMapOf("c1" to "Kid")
    /**
     * The last profile-creation request, kept so the test can read its headers.
     */
    private var creation: RecordedRequest? = null
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Builds the toolkit's store on the app key, with a reporter that ignores errors, so tokens
     * can be written before the app starts.
     */
    private val store = run {
        AppKey.setAppKey(AppKeyFactory().getAppKey(app))
        val reporter = object : Reporter {
            override fun reportError(code: ErrorCode, message: String?) {}
        }
        SimpleStoreFactory.buildSimpleStoreWithReporter(app, reporter, AndroidStorage(app, AndroidStorage.SharedPreferenceName.AUTO_SIGN_IN_STORAGE))
    }
    private lateinit var harness: BridgeHarness
    private lateinit var screens: ScreenDriver

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Routes by path. The profiles list holds the account holder and the current children.
            // Creation stores the posted displayName under the next id, so with only c1 present a
            // new child becomes c2. Tokens are for profileId's child, or for the account holder
            // when the id is missing or unknown, and only the holder's age bracket is o18.
            // Sign-out answers {}, and any other path gets 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/session/profiles" -> MockResponse().setBody(JSONObject().put("profileAdmin", JSONObject().put("displayName", "Sam"))
                    .put("profiles", JSONArray(children.entries.map { JSONObject().put("id", it.key).put("displayName", it.value) })).toString())
                "/api/v4/profile" -> JSONObject(request.also { creation = it }.body.readUtf8()).getString("displayName").let { name ->
                    "c${children.size + 1}".also { children[it] = name }.let { MockResponse().setBody("""{"childProfileId":"$it"}""") }
                }
                "/session/tokens" -> (request.requestUrl!!.queryParameter("profileId")?.let { children[it] } ?: "Sam").let { name ->
                    MockResponse().setBody("""{"tokens":{"access_token":"at-$name","id_token":"id","refresh_token":"rt","expires_in":"3600"},""" +
                        """"userAttributes":{"displayName":"$name","ageBracket":"${if (name == "Sam") "o18" else "u13"}","pseudonym":"p"}}""")
                }
                "/session/nma-signout" -> MockResponse().setBody("{}")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Config stored as if by an earlier launch, so the toolkit finds it when it starts.
        app.getSharedPreferences("authtoolkit_config_repo", Context.MODE_PRIVATE).edit()
            .putString("REMOTE_CONFIG_VERSION", "25.9.0").putString("REMOTE_CONFIG", """{"scope":"openid"}""").commit()
        val idcta = JSONObject()
            .put("nma", JSONObject().put("refreshUrl", server.url("/session/tokens")).put("signOutUrl", server.url("/session/nma-signout")).put("profileCreationUrl", server.url("/api/v4/profile")))
            .put("profiles", JSONObject().put("profilesListUrl", server.url("/session/profiles")))
            .put("flagpoles", JSONObject().put("signIn", "GREEN").put("tokenRefresh", "GREEN").put("profileCreation", "GREEN"))
        // All three flagpoles are GREEN, so sign-in, token refresh and profile creation are
        // allowed.
        app.getSharedPreferences("authtoolkit_idcta_config_repo", Context.MODE_PRIVATE).edit().putString("IDCTA_CONFIG", idcta.toString()).commit()
        // Writes the account holder's tokens with access expiry 0 and refresh timestamp 1000.
        // getValueOrThrow makes setUp fail if the store rejects them.
        AdminStorage(store).storeAuthenticationTokensForResult(AuthenticationTokens(
            AccessToken("at-Sam", expiryTime = 0), IDToken("id", 0), RefreshToken("rt"), TokenRefreshTimestamp(1_000),
            UserCore(displayName = "Sam", ageBracket = "o18", pseudonym = "p", enablePersonalisation = true), null, null
        )).getValueOrThrow()
        harness = BridgeHarness()
        screens = ScreenDriver(harness, Screens(harness))
        // The profile screens need the started toolkit (they do not wait for it): the page waits until it reports Sam
        val end = System.currentTimeMillis() + 30_000
        // Busy-polls isUserSignedIn for up to 30 seconds, and check throws if the seeded user is
        // never reported.
        while (!BridgeHarness.result(harness.call("UapAuth", "isUserSignedIn", "{}")).getJSONObject("data").getBoolean("value")) {
            check(System.currentTimeMillis() < end) { "the toolkit did not start" }
        }
        // The callback ids switched, signedOut and userChanged are the ones awaitEvent looks for.
        harness.post(BridgeHarness.message("switched", "UapAuth", "addListener", """{"eventName":"onProfilesSwitched"}"""))
        harness.post(BridgeHarness.message("signedOut", "UapAuth", "addListener", """{"eventName":"onSignedOut"}"""))
        harness.post(BridgeHarness.message("userChanged", "UapAuth", "addListener", """{"eventName":"onSignInUserChanged"}"""))
    }

    /** Closes the app as Android does, which resets the toolkit for the next start. */
    @After
    fun tearDown() {
        harness.controller.pause().stop().destroy()
        server.shutdown()
    }

    private fun awaitScreen(text: String): String = screens.await(text, 10_000)

    /**
     * Waits ten seconds for an entry after index from that carries callbackId, and fails if none
     * comes.
     */
    private fun awaitEvent(callbackId: String, from: Int) = assertNotNull(harness.await("\"callbackId\":\"$callbackId\"", from, 10_000))

    private fun signedInUser() = BridgeHarness.result(harness.call("UapAuth", "signedInUser", "{}")).getJSONObject("data")

    @Test
    fun thePickerListsTheProfilesAndChoosingAChildMakesItActive() {
        harness.call("UapAuth", "showProfilePicker", "{}")
        // The description lists the title and then every profile in order, with the account holder
        // first and the add entry last.
        assertTrue(awaitScreen("Kid").startsWith("ProfilePickerActivity: Who's watching? | Sam | Kid | Add child"))
        // The index is taken before the press, so only the switch's own event counts.
        val from = harness.evaluated.size

        screens.press("Kid")

        // The first switch to an under-13 profile in a run is reported as a change of the signed-in user.
        awaitEvent("userChanged", from)
        assertEquals("Kid", signedInUser().getString("displayName"))
        assertEquals("PROFILE", signedInUser().getString("userType"))
        // takeRequest returns requests in the order they arrived: first the profiles list, then a
        // token request naming c1, the chosen child.
        assertTrue(server.takeRequest().path!!.startsWith("/session/profiles"))
        assertTrue(server.takeRequest().path!!.contains("&profileId=c1&"))
    }

    @Test
    fun addingAChildCreatesTheProfileAndSwitchesToIt() {
        harness.call("UapAuth", "showAccountManagement", "{}")
        awaitScreen("Add child")

        // Fills the creation form: the name, then a birth date through the date picker, then
        // submit and the confirmation.
        screens.press("Add child")
        screens.type("display_name_input", "Pip")
        screens.press("dob_display")
        screens.date("2020-05-01")
        screens.press("create_profile_submit")
        awaitScreen("The profile has been created")
        screens.press("Done")

        assertTrue(screens.top() is uk.co.quarator.cbeebiesgoexplore.MainActivity)
        // Creation is authorised with the access token from the seeded store. The new child is
        // stored as c2 because c1 already existed, and it becomes the active user.
        assertEquals("bearer at-Sam", creation?.getHeader("Authorization"))
        assertEquals("Pip", children["c2"])
        assertEquals("Pip", signedInUser().getString("displayName"))
    }

    @Test
    fun signingOutInAccountManagementAsksFirst() {
        harness.call("UapAuth", "showAccountManagement", "{}")
        awaitScreen("Sign out")
        val from = harness.evaluated.size

        // The first press opens a confirmation dialog, and the second presses that dialog's Sign
        // out button.
        screens.press("Sign out")
        assertTrue(awaitScreen("(dialog)").contains("Are you sure you want to sign out? | Cancel | Sign out"))
        screens.press("Sign out")

        awaitEvent("signedOut", from)
        // After the event the plugin reports that nobody is signed in.
        assertEquals(false, BridgeHarness.result(harness.call("UapAuth", "isUserSignedIn", "{}")).getJSONObject("data").getBoolean("value"))
    }
}
