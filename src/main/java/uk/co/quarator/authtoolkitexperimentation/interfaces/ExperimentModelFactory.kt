/*
 * Builds the experiment model for a feature flag and user, optionally forcing a variant; it may
 * return null.
 */
package uk.co.quarator.authtoolkitexperimentation.interfaces

import uk.co.quarator.authtoolkitexperimentation.data.ExperimentModel
import java.util.UUID

interface ExperimentModelFactory {
    fun create(featureFlagKey: String, userId: UUID, forcedVariant: String?): ExperimentModel?
}
