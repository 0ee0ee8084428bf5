/*
 * Decides whether this app may sign the user in silently with a refresh token shared by other
 * apps, and if so does it. isAutoSignInEnabled gates everything on the device OS version and on
 * the app's client id appearing in the remote config. autoSignIn then reads shared tokens from the
 * configured packages, picks the newest one and hands it to the refresh coordinator. The chosen
 * token's sign-in option is kept in _mostRecentAutoSignInOption for mostRecentAutoSignInOption to
 * report. autoSignInHasHappened becomes true only after a successful refresh.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import android.os.Build
import kotlinx.coroutines.runBlocking

import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.AutoSignInPerformer
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderReader
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.OsVersionProvider
import uk.co.quarator.authtoolkitshared.AutoSignInOption
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.refresh.RefreshCoordinator
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.usercore.UserCore

class DefaultAutoSignInPerformer(
    private val configRepo: ConfigRepo,
    private val simpleStore: SimpleStore,
    private val authConfig: AuthConfig,
    private val loginProviderReader: LoginProviderReader,
    private val tokenRefreshCoordinator: RefreshCoordinator,
    private val androidOsVersionProvider: OsVersionProvider,
) : AutoSignInPerformer {

    override var autoSignInHasHappened = false

    override val isAutoSignInEnabled: Boolean
        get() {
            // Only Android 13 (API 33, TIRAMISU) and later qualify, and the client id must match
            // an enabled entry, ignoring case.
            if(androidOsVersionProvider.deviceOsVersion >= Build.VERSION_CODES.TIRAMISU) {
                val clientId = authConfig.clientId
                val enabledApps = configRepo.lastKnownConfig.autoSignInEnabledApps
                enabledApps.forEach {
                    if(it.equals(clientId, ignoreCase = true)) {
                        return true
                    }
                }
            }
            return false
        }

    override fun autoSignInIfTokensAvailable() {
        if (isAutoSignInEnabled) autoSignIn()
    }

    private fun autoSignIn() {
        val packageList = configRepo.lastKnownConfig.autoSignInPackageList
        val sharedTokens = loginProviderReader.readTokens(packageList)
        // Grouping by pseudonym shows whether all connected apps hold data for the same user.
        val groupedByUserPseudo = sharedTokens.groupBy { it.userPseudonym }
        if (groupedByUserPseudo.isEmpty()) {
            _mostRecentAutoSignInOption = AutoSignInOption.ENABLE
            return
        }
        // Pick the most recently stored token across all connected apps
        var mostRecentToken = sharedTokens.first()
        sharedTokens.forEach {
            // The strict comparison keeps the earliest entry when timestamps are equal.
            if (mostRecentToken.tokenStoredTimestamp < it.tokenStoredTimestamp) {
                mostRecentToken = it
            }
        }
        // When every app holds data for one user, refresh with the newest token unless that token
        // is empty.
        if (groupedByUserPseudo.size == 1) {
            if (mostRecentToken.token.isNotEmpty()) performTokenRefresh(mostRecentToken.token, mostRecentToken.clientId)
            _mostRecentAutoSignInOption = mostRecentToken.autoSignInOption
            return
        }
        for (key in groupedByUserPseudo.keys) {
            if (key.isEmpty()) continue
            if (groupedByUserPseudo.size > 1) {
                // Example: entries (u1, ts 100, token t1) and (empty pseudonym, ts 50, empty
                // token) form two groups. The second group is a lone empty-token entry, so t1 is
                // refreshed under u1's client id.
                val emptyTokenForSameUser = groupedByUserPseudo.values.any {
                    it.size == 1 && it[0].token.isEmpty()
                }
                if (emptyTokenForSameUser && mostRecentToken.token.isNotEmpty()) performTokenRefresh(mostRecentToken.token, mostRecentToken.clientId)
                _mostRecentAutoSignInOption = mostRecentToken.autoSignInOption
                return
            }
            _mostRecentAutoSignInOption = AutoSignInOption.ENABLE
            return
        }
        _mostRecentAutoSignInOption = mostRecentToken.autoSignInOption
    }

    override fun getGlobalSignOutOption(): Boolean {
        if(!isAutoSignInEnabled) {return false}
        // Compares the stored USER_CORE pseudonym with the one attached to the shared global
        // sign-out record; returns true only if both match and the flag is set.
        val userCore = simpleStore.retrieveObjectForClass("USER_CORE", UserCore::class.java)
        val currentUserPseudonym = userCore.pseudonym()
        val globalSignOutToken = loginProviderReader.readGlobalSignOut()
        return if (globalSignOutToken != null) {
            globalSignOutToken.globalSignOutCalled && (currentUserPseudonym == globalSignOutToken.userPseudonym)
        } else {
            false
        }
    }

    private fun performTokenRefresh(refreshToken: String, refreshTokenClientId: String) {
        // runBlocking holds the calling thread until the refresh coordinator finishes.
        runBlocking {
            val signInResult = tokenRefreshCoordinator.signInAndSaveRefreshToken(
                AdminStorage(simpleStore),
                RefreshToken(refreshToken),
                simpleStore,
                refreshTokenClientId,
            )
            if (signInResult) {
                autoSignInHasHappened = true
            }
        }
    }

    /**
     * Stays ENABLE until autoSignIn runs, and is set back to ENABLE when no shared tokens are
     * found.
     */
    private var _mostRecentAutoSignInOption: AutoSignInOption = AutoSignInOption.ENABLE

    override val mostRecentAutoSignInOption: AutoSignInOption
        get() = _mostRecentAutoSignInOption
}
