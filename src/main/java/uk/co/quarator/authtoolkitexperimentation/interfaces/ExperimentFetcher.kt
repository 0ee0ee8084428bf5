/*
 * Fetches the experiment datafile as a single suspend call that returns the parsed model.
 */
package uk.co.quarator.authtoolkitexperimentation.interfaces

import uk.co.quarator.authtoolkitexperimentation.data.ExperimentConfigDataModel

interface ExperimentFetcher {
    /** Null when the datafile could not be fetched or read. */
    suspend fun fetchDataFile(): ExperimentConfigDataModel?
}
