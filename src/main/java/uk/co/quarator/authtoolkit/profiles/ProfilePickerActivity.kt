/*
 * Hosts the profile picker and handles its back navigation. Like the account screen, it checks for
 * registered dependencies on creation and closes if none are set. It then adds a
 * ProfilePickerFragment as full-screen content and observes navigation events from the shared view
 * model. A confirmed creation notifies the active-user listener and closes. Going back from
 * create-profile pops the back stack. Any other event gives the picker fragment its own back
 * handling before the activity closes.
 */
package uk.co.quarator.authtoolkit.profiles

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import uk.co.quarator.authtoolkit.profiles.domain.PickerDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.authtoolkit.profiles.view.NavEvent
import uk.co.quarator.authtoolkit.profiles.view.ProfilePickerFragment
import uk.co.quarator.authtoolkit.profiles.view.SharedViewModel

internal class ProfilePickerActivity : AppCompatActivity() {

    /**
     * The dependencies are looked up on each access and throw when the picker provider has not
     * been set.
     */
    private val dependencies: ProfileDependencies
        get() = PickerDependencyProvider.dependencies ?: throw IllegalStateException("Not initialised")

    private val sharedProfileViewModel: SharedViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.WHITE, darkScrim = Color.TRANSPARENT
            )
        )

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        // Close the screen when the dependencies have not been set up
        try {
            dependencies
        } catch (e: IllegalStateException) {
            finish()
        }

        // The picker is added only on a fresh start or a forced restart. After a configuration
        // change the fragment manager restores the existing one.
        if (savedInstanceState == null || sharedProfileViewModel.forceRestart) {
            showFragment()
        }
        onBackHandler()
    }

    private fun onBackHandler() {

        sharedProfileViewModel.navigationEvent.observe(this
        ) { navEvent ->
            val fragmentList = supportFragmentManager.fragments
            // The topmost fragment is checked below before the picker's own back handling is
            // called.
            val fragment = fragmentList.last()

            when (navEvent) {
                is NavEvent.BackFromCreateConfirmation -> {
                    dependencies.activeUserChangedListener.onActiveUserChanged()
                    finish()
                }

                is NavEvent.BackFromCreateProfile -> {
                    // Popping the back stack returns to the fragment that was under
                    // create-profile.
                    supportFragmentManager.popBackStackImmediate()
                }

                else -> {
                    // Any event not matched above, such as BackFromSettings, ends up here. The
                    // picker fragment handles back only if it is on top, and the activity closes
                    // either way.
                    if (fragment is ProfilePickerFragment) {
                        fragment.onBackPressed()
                    }

                    finish()
                }
            }
        }
    }

    /**
     * Unlike the account screen, there is no emptiness check here. Duplicates are avoided only by
     * the condition in onCreate.
     */
    private fun showFragment() {
        supportFragmentManager.beginTransaction().apply {
            add(android.R.id.content, ProfilePickerFragment())
            commit()
        }
    }
}
