/*
 * A single shared slot, so only one set of dependencies exists at a time, and a second launch
 * overwrites the first.
 */
package uk.co.quarator.authtoolkitnativeauthui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Holds the dependencies between the coordinator launching the screen and the activity creating
 * its view model.
 */
object NativeSignInDependencyProvider {
    var nativeSignInDependencies: NativeSignInDependencies? = null

    /**
     * Throws IllegalStateException when nothing was set, so the activity can close itself.
     */
    fun getViewModel(owner: ViewModelStoreOwner): ViewModel {
        val dependencies = nativeSignInDependencies ?: throw IllegalStateException("Not initialised")
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = NativeSignInViewModel(dependencies) as T
        }
        // ViewModelProvider keeps one model per owner, so after rotation the existing model is
        // returned and the factory does not run again.
        return ViewModelProvider(owner, factory)[NativeSignInViewModel::class.java]
    }
}
