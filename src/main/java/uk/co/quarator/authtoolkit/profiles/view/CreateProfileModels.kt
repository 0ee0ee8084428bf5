/*
 * The messages the create-profile view model sends to its page, with UI changes and errors as
 * separate types, plus the builder of the page's stat reporter.
 */
package uk.co.quarator.authtoolkit.profiles.view

import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.authtoolkit.profiles.reporting.CreateProfileStatReporter

sealed class CreateProfileUIModel {
    object ShowLoading : CreateProfileUIModel()
    object ShowConfirm : CreateProfileUIModel()
    object ClearDobError : CreateProfileUIModel()
    data class UpdateDobDisplay(val displayDate: String) : CreateProfileUIModel()
}

sealed class CreateProfileErrorEvent {
    object DateOfBirthEmptyError : CreateProfileErrorEvent()
    object DateOfBirthTooOldError : CreateProfileErrorEvent()
    object DisplayNameEmptyError : CreateProfileErrorEvent()
    object UnrecoverableFailure : CreateProfileErrorEvent()
    data class DateOfBirthValidationError(val message: String) : CreateProfileErrorEvent()
    data class DisplayNameValidationError(val message: String) : CreateProfileErrorEvent()
    data class ServerFailureError(val message: String) : CreateProfileErrorEvent()
}

/**
 * The consumer is read once, when the reporter is built, so a consumer set later never reaches
 * that reporter.
 */
internal fun createStatReporter(dependencies: ProfileDependencies) =
    CreateProfileStatReporter(dependencies.eventConsumerProvider.getEventConsumer())
