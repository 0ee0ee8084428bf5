/*
 * A process-wide holder that keeps the first EchoClient created successfully and hands it to every
 * later caller.
 */
package uk.co.quarator.uap.stats

import android.app.Activity
import android.content.Context
import uk.co.quarator.echo.BBCUser
import uk.co.quarator.echo.EchoClient

class EchoManager private constructor() {
  companion object {
    @Volatile
    private var instance: EchoManager? = null

    /**
     * The second null check inside synchronized stops two threads from each creating a manager.
     */
    fun getInstance() =
      instance ?: synchronized(this) {
        instance ?: EchoManager().also { instance = it }
      }
  }

  private val echoFactory = EchoFactory()
  private var echoInstance: EchoClient? = null

  fun initializeEcho(appName: String, context: Context, destination: String, debug: Boolean, activity: Activity, echoKey: String, bbcUser: BBCUser? = null): EchoClient? {
    // Later calls return the existing client and ignore their arguments. A null result from create
    // leaves the field null, so the next call tries again. The app name gets a suffix, so "news"
    // becomes "news-android".
    if (echoInstance === null) {
      echoInstance = echoFactory.create(
        "$appName-android",
        context,
        destination,
        debug,
        activity,
        echoKey,
        bbcUser,
      )
    }
    return echoInstance
  }

  fun getEcho(): EchoClient? {
    return echoInstance
  }
}
