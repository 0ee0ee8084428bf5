/*
 * Hosts the account management screen and routes its back navigation. On creation it checks that
 * the dependencies have been registered with the provider and closes itself if they have not. It
 * then shows an AccountManagementFragment, as a dialog on tablets and as full-screen content
 * otherwise. After that it observes navigation events from the shared view model for as long as
 * the activity lives. When a profile creation is confirmed, it notifies the active-user listener
 * and closes. Going back from create-profile or settings either pops the back stack or swaps in a
 * fresh account fragment.
 */
package uk.co.quarator.authtoolkit.profiles

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.authtoolkit.profiles.view.AccountManagementFragment
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileFragment
import uk.co.quarator.authtoolkit.profiles.view.NavEvent
import uk.co.quarator.authtoolkit.profiles.view.SharedViewModel
import uk.co.quarator.authtoolkitlibrary.R

internal class AccountManagementActivity : AppCompatActivity() {

    /**
     * The dependencies are read from the provider on every access rather than cached. An unset
     * provider throws IllegalStateException, so the bare access in onCreate works as a probe.
     */
    private val dependencies: ProfileDependencies
        get() = AccountManagementDependencyProvider.dependencies ?: throw IllegalStateException("Not initialised")

    private val sharedProfileViewModel: SharedViewModel by viewModels()
    private var isTablet: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.WHITE, darkScrim = Color.TRANSPARENT
            )
        )
        // This resource flag picks dialog versus full-screen presentation and also decides how
        // going back from create-profile is handled.
        isTablet = resources.getBoolean(R.bool.authtoolkit_isTablet)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Close the screen when the dependencies have not been set up
        try {
            dependencies
        } catch (e: Exception) {
            finish()
        }
        // The fragment is added only on first creation or when the view model asks for a forced
        // restart. Otherwise the fragment manager restores the existing fragments after a
        // configuration change.
        if (savedInstanceState == null || sharedProfileViewModel.forceRestart) {
            showFragment()
        }
        onBackHandler()
    }


    private fun onBackHandler() {

        sharedProfileViewModel.navigationEvent.observe(this
        ) { navEvent ->
            val fragmentList = supportFragmentManager.fragments
            // The most recently added fragment is the one the navigation events act on.
            val fragment = fragmentList.last()

            when (navEvent) {
                is NavEvent.BackFromCreateConfirmation -> {
                    dependencies.activeUserChangedListener.onActiveUserChanged()
                    finish()
                }

                is NavEvent.BackFromCreateProfile -> {
                    // The event is ignored while the create fragment is still loading, so going
                    // back mid-load does nothing.
                    if (fragment is CreateProfileFragment && !fragment.isLoading) {
                        backFromCreateFragment(fragment)
                    }
                }

                is NavEvent.BackFromSettings -> {
                    // The flag is stored in the activity-scoped view model, which outlives the
                    // fragment about to be replaced.
                    sharedProfileViewModel.backFromSettings = true
                    reloadFragment(fragment)
                }
            }
        }
    }

    private fun backFromCreateFragment(fragment: Fragment) {
        if (isTablet) {
            reloadFragment(fragment)
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * The fragment is removed and the back stack popped, leaving the fragment list empty. That
     * lets the emptiness guard in showFragment add a fresh AccountManagementFragment.
     * popBackStackImmediate runs pending transactions first, so the removal is applied before the
     * check.
     */
    private fun reloadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(fragment)
        transaction.commit()
        supportFragmentManager.popBackStackImmediate()
        showFragment()
    }

    private fun showFragment() {
        // The emptiness guard keeps a second account fragment from being stacked on top of an
        // existing one.
        if (supportFragmentManager.fragments.isEmpty()) {
            if (isTablet) {
                val fragment = AccountManagementFragment()
                // The fragment is shown as a dialog with no tag, rather than being placed in the
                // content view.
                fragment.show(supportFragmentManager, null)
            } else {
                with(supportFragmentManager.beginTransaction()) {
                    add(android.R.id.content, AccountManagementFragment())
                    commit()
                }
            }
        }
    }
}
