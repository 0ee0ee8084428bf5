/*
 * Creates the profile screens' view models from dependencies that must be supplied first. Each
 * provider object binds one view model class to its constructor. setDependenciesInternal stores
 * the dependencies, and getViewModel then wraps that constructor in a factory and fetches the
 * instance from the activity's store or the fragment's store. Calling getViewModel before
 * setDependenciesInternal fails, so the order of these calls matters.
 */
package uk.co.quarator.authtoolkit.profiles.domain

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.co.quarator.authtoolkit.profiles.view.AccountManagementViewModel
import uk.co.quarator.authtoolkit.profiles.view.ActivityViewModelsDefaultExtras
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileViewModel
import uk.co.quarator.authtoolkit.profiles.view.ProfilePickerViewModel
import uk.co.quarator.authtoolkit.profiles.view.SettingsViewModel

/**
 * Hands the dependencies set by the auth manager to a profile screen's view model. An
 * activity-scoped view model lives in the host activity's store, so it survives the fragment being
 * recreated or reloaded; the create page's starts afresh each time the page is opened.
 */
abstract class ProfileDependencyProvider internal constructor(
    private val viewModelClass: Class<out ViewModel>,
    private val createViewModel: (ProfileDependencies) -> ViewModel,
    private val activityScoped: Boolean = true
) {
    /**
     * Null until setDependenciesInternal runs. A later call replaces the value, but a view model
     * already held in a store keeps the dependencies it was built with, because the factory runs
     * only when the store has no instance.
     */
    var dependencies: ProfileDependencies? = null
        private set

    fun setDependenciesInternal(dependencies: ProfileDependencies) {
        this.dependencies = dependencies
    }

    /**
     * Throws IllegalStateException when no dependencies were set.
     */
    fun getViewModel(fragment: Fragment): ViewModel {
        val dependencies = dependencies ?: throw IllegalStateException("Not initialised")
        val factory = object : ViewModelProvider.Factory {
            // The unchecked cast holds because each provider object pairs viewModelClass with the
            // constructor of that same class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = createViewModel(dependencies) as T
        }
        return if (activityScoped) {
            // Lookup is by viewModelClass, so every fragment of one activity gets the same
            // instance.
            ViewModelProvider(
                fragment.requireActivity().viewModelStore,
                factory,
                ActivityViewModelsDefaultExtras(null, fragment).invoke()
            )[viewModelClass]
        } else {
            // Scoped to the fragment, so the instance is dropped when the fragment is destroyed
            // for good.
            ViewModelProvider(fragment, factory)[viewModelClass]
        }
    }
}

object PickerDependencyProvider : ProfileDependencyProvider(ProfilePickerViewModel::class.java, { ProfilePickerViewModel(it) })

object AccountManagementDependencyProvider : ProfileDependencyProvider(AccountManagementViewModel::class.java, { AccountManagementViewModel(it) })

object SettingsDependencyProvider : ProfileDependencyProvider(SettingsViewModel::class.java, { SettingsViewModel(it) })

/**
 * Unlike the three above, this one passes false, so each opening of the create page gets its own
 * view model.
 */
object CreateProfileDependencyProvider : ProfileDependencyProvider(CreateProfileViewModel::class.java, { CreateProfileViewModel(it) }, false)
