/*
 * Wakes a suspended fetch of the experiment data file by decoding the response bytes as UTF-8,
 * parsing them and resuming the coroutine with the model.
 */
package uk.co.quarator.authtoolkitexperimentation

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentConfigDataModel
import uk.co.quarator.authtoolkitexperimentation.data.parseExperimentConfigDataModel
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpResponse

internal class FetchDataFileTask<in RESPONSE_TYPE>(private val continuation: CancellableContinuation<ExperimentConfigDataModel?>) :
    BBCHttpClient.SuccessCallback<ByteArray> {

    override fun success(response: BBCHttpResponse<ByteArray>) {
        // Any decode or parse exception resumes the coroutine with null, so the caller still wakes
        // up.
        try {
            val responseBody = String(response.responseData, Charsets.UTF_8)
            val experimentConfigDataModel = parseExperimentConfigDataModel(responseBody)
            continuation.resume(experimentConfigDataModel)
        } catch (e: Exception) {
            continuation.resume(null)
        }
    }
}
