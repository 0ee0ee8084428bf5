/*
 * Builds an EchoClient from loose string options. The destination string is matched to a
 * Destination enum and turned into a config map with the debug and key settings. The map is then
 * passed to the client along with an empty fallback user. If no destination matches, the result is
 * null and no client is built.
 */
package uk.co.quarator.uap.stats

import android.app.Activity
import android.content.Context
import uk.co.quarator.echo.BBCUser
import uk.co.quarator.echo.EchoClient
import uk.co.quarator.echo.enumerations.ApplicationType
import uk.co.quarator.echo.enumerations.Destination

class EchoFactory {
  companion object {
    fun toEchoConfig(destination: Destination, debug: Boolean, echoKey: String): HashMap<String, String> {
      val config = HashMap<String, String>()

      config["destination"] = destination.toString()
      config["comscore.enabled"] = "false"

      if (debug) {
        config["debug"] = "info"
      }

      // Only an empty echoKey adds ukom.enabled=false; any other key leaves the map unchanged.
      if(echoKey == "")
      {
        config["ukom.enabled"] = "false"
      }

      return config
    }

    fun emptyUser(): BBCUser {
      return BBCUser(false, null, null, null, null)
    }

    fun toDestinationEnum(destination: String): Destination? {
      // Matches on the enum's id rather than its name; the first match wins, and no match gives
      // null.
      return Destination.values().firstOrNull {
        it.id == destination
      }
    }
  }

  fun create(appName: String, context: Context, destination: String, debug: Boolean, activity: Activity, echoKey: String, bbcUser: BBCUser? = null): EchoClient? {
    val echoDestination = toDestinationEnum(destination) ?: return null
    val echoConfig = toEchoConfig(echoDestination, debug, echoKey)

    return EchoClient(
      appName,
      ApplicationType.MOBILE_APP,
      "",
      context,
      echoConfig,
      bbcUser ?: emptyUser(),
      activity.application,
    )
  }
}
