/*
 * Fetches the experiment data file from a fixed URL through DefaultExperimentFetcher, suspending
 * the caller; the result may be null.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkitexperimentation.DefaultExperimentFetcher
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentConfigDataModel
import uk.co.quarator.httpclient.BBCHttpClient

suspend fun getExpDatFile(httpClient: BBCHttpClient, datafileUrl: String): ExperimentConfigDataModel? = DefaultExperimentFetcher(httpClient, { datafileUrl }).fetchDataFile()
