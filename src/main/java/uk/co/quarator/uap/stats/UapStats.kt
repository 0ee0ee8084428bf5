/*
 * Exposes analytics calls to the web layer as a Capacitor plugin. init builds the shared
 * EchoClient through EchoManager. Every other method fetches that client and rejects when it is
 * missing, so init must succeed first. Web-side labels arrive as JSON objects, and parseLabels
 * flattens them into string maps before they are forwarded.
 */
package uk.co.quarator.uap.stats

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Stats")
class UapStats : Plugin() {
  /**
   * This is a shared singleton, so every plugin instance sees the same client.
   */
  private val echoManager = EchoManager.getInstance()

  @PluginMethod
  fun init(call: PluginCall) {
    val appName = call.getString("appName")
    val destination = call.getString("destination")
    val debug = call.getBoolean("debug")
    val echoKey = call.getString("echoKey")

    // All four options are required; a missing debug flag rejects the call just like a missing
    // string.
    if (appName == null || destination == null || debug == null || echoKey == null) {
      call.reject("Must provide all Stats options")
    } else {
      // Once a client exists, this returns it even when the options differ. A null here means the
      // destination matched no Destination id.
      val echo = echoManager.initializeEcho(appName, context, destination, debug, activity, echoKey)

      if (echo == null) {
        call.reject("Invalid Stats options provided")
      } else {
        call.resolve()
      }
    }
  }

  @PluginMethod
  fun getDeviceId(call: PluginCall) {
    val echo = echoManager.getEcho()

    if (echo != null) {
      call.resolve(JSObject().put("deviceId", echo.deviceId))
    } else {
      call.reject("Echo not initialized")
    }
  }

  @PluginMethod
  fun setCounterName(call: PluginCall) {
    val counterName = call.getString("counterName")
    val labels = call.getObject("labels")

    // labels must be present, though an empty object is accepted and yields an empty map.
    if (counterName == null || labels == null) {
      call.reject("Required parameters were not supplied")
    } else {
      val echo = echoManager.getEcho()

      if (echo != null) {
        echo.viewEvent(
          counterName,
          parseLabels(labels)
        )

        call.resolve()
      } else {
        call.reject("You must initialise Stats before using it")
      }
    }
  }

  @PluginMethod
  fun setProperties(call: PluginCall) {
    val labels = call.getObject("labels")

    if (labels == null) {
      call.reject("Required parameters were not supplied")
    } else {
      val echo = echoManager.getEcho()

      if (echo != null) {
        echo.addProperties(
          parseLabels(labels)
        )

        call.resolve()
      } else {
        call.reject("You must initialise Stats before using it")
      }
    }
  }

  @PluginMethod
  fun removeProperties(call: PluginCall) {
    val labelKeys = call.getArray("labelKeys")

    // labelKeys is a JSON array of property names to remove.
    if (labelKeys == null) {
      call.reject("Required parameters were not supplied")
    } else {
      val echo = echoManager.getEcho()

      if (echo != null) {
        echo.removeProperties(
          parseLabelKeys(labelKeys)
        )

        call.resolve()
      } else {
        call.reject("You must initialise Stats before using it")
      }
    }
  }

  @PluginMethod
  fun sendUserAction(call: PluginCall) {
    val type = call.getString("type")
    val name = call.getString("name")
    val labels = call.getObject("labels")

    if (name == null || type == null || labels == null) {
      call.reject("Required parameters were not supplied")
    } else {
      val echo = echoManager.getEcho()

      if (echo != null) {
        val labelsWithEvent = parseLabels(labels)
        // This is set after parsing, so it replaces any is_background value the caller sent.
        labelsWithEvent["is_background"] = "false"

        echo.userActionEvent(
          type,
          name,
          labelsWithEvent
        )

        call.resolve()
      } else {
        call.reject("You must initialise Stats before using it")
      }
    }
  }

  @PluginMethod
  fun setReferrerUrl(call: PluginCall) {
    val referrerUrl = call.getString("referrerUrl")

    if (referrerUrl == null) {
      call.reject("Must provide referrerUrl")
    } else {
      val echo = echoManager.getEcho()

      if (echo != null) {
        // The referrer is sent through addProperties as a one-entry map, the same path that
        // setProperties uses.
        val productionLabels = HashMap<String, String>()
        productionLabels["bbc_referrer_url"] = referrerUrl

        echo.addProperties(productionLabels)
        call.resolve()
      } else {
        call.reject("You must initialise Stats before using it")
      }
    }
  }

  companion object {
    fun parseLabelKeys(labelKeys: JSArray): HashSet<String> {
      // Duplicate keys collapse into a single set entry.
      return labelKeys.toList<String>().toHashSet()
    }

    fun parseLabels(labels: JSObject): HashMap<String, String> {
      // optString turns non-string values into text; for example, {"count": 5} gives "count"
      // mapped to "5".
      return labels.keys().asSequence().map {
        it to labels.optString(it)
      }.toMap(HashMap())
    }
  }
}
