/*
 * Carries navigation events from the profile fragments to their activity through LiveData, and
 * holds two flags shared by the activity and its fragments.
 */
package uk.co.quarator.authtoolkit.profiles.view

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

sealed class NavEvent {
    object BackFromCreateConfirmation : NavEvent()
    object BackFromCreateProfile : NavEvent()
    object BackFromSettings : NavEvent()
}

/**
 * Shared by a profile activity and its fragments: navigation requests from the fragments to the
 * activity, and flags that outlive a fragment being reloaded.
 */
class SharedViewModel : ViewModel() {
    /**
     * Plain fields rather than LiveData, so no observer is told when they change; readers must
     * check them.
     */
    var forceRestart: Boolean = false
    var backFromSettings: Boolean = false

    private val navigationEventLiveData = MutableLiveData<NavEvent>()
    val navigationEvent: LiveData<NavEvent> = navigationEventLiveData

    /**
     * postValue delivers later on the main thread, and if two posts arrive before delivery, only
     * the last one is kept.
     */
    fun backFromSettings() = navigationEventLiveData.postValue(NavEvent.BackFromSettings)

    fun backFromCreateProfile() = navigationEventLiveData.postValue(NavEvent.BackFromCreateProfile)

    fun backFromCreateConfirmation() = navigationEventLiveData.postValue(NavEvent.BackFromCreateConfirmation)
}
