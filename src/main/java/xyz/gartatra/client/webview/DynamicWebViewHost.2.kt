package xyz.gartatra.client.webview

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/** The `window.dynamicBridge` channel name. */
private const val BRIDGE_INTERFACE_NAME = "dynamicBridge"

/** Name prefix of the ProfileStore profiles created for WebView hosts. */
const val PROFILE_NAME_PREFIX = "dynamic-waas-"

private const val USER_INFO_STATUS_CODE_KEY = "DynamicWebViewStatusCode"
private const val USER_INFO_UNDERLYING_KEY = "DynamicWebViewUnderlying"

/**
 * Native `postMessage` shim + `MessageEvent` delivery.
 *
 * Overrides `window.postMessage` to forward JSON through `window.dynamicBridge`, and routes
 * messages from native back in as a real `message` MessageEvent via `dispatchEvent`.
 */
const val BRIDGE_USER_SCRIPT = """
(function () {
  if (window.__dynamicBridgeInstalled) { return; }
  window.__dynamicBridgeInstalled = true;

  var post = function (data) {
    try {
      var json = typeof data === 'string' ? data : JSON.stringify(data);
      // Injected by the native WebMessageListener for the pinned origin; present
      // by the time the page posts.
      window.dynamicBridge.postMessage(json);
    } catch (e) {}
  };

  try {
    Object.defineProperty(window, 'postMessage', {
      configurable: true,
      writable: true,
      value: function (data, targetOrigin, transfer) { post(data); }
    });
  } catch (e) {
    try { window.postMessage = function (d) { post(d); }; } catch (_) {}
  }

  var deliver = function (event) {
    try {
      var payload = JSON.parse(event.data);
      window.dispatchEvent(new MessageEvent('message', {
        data: payload,
        origin: window.location.origin,
        source: window
      }));
    } catch (e) {}
  };

  // window.dynamicBridge is normally present at document start; retry briefly if
  // the listener object has not been injected yet.
  var wire = function () {
    if (!window.dynamicBridge) { return false; }
    window.dynamicBridge.onmessage = deliver;
    return true;
  };
  if (!wire()) {
    var tries = 0;
    var timer = setInterval(function () {
      if (wire() || ++tries > 50) { clearInterval(timer); }
    }, 10);
  }
})();
"""

/**
 * Canonical `scheme://host[:port]` origin of [uri], eliding the default https port 443.
 */
fun originOf(uri: Uri): String {
  val scheme = uri.scheme?.lowercase()
  val port = uri.port
  val authority = if (port != -1 && !(scheme == "https" && port == 443)) "${uri.host}:$port" else uri.host
  return "$scheme://$authority"
}

/**
 * Parse a bridge payload into a structured map/array (JSON object/array), else the raw
 * string. Falls back to the raw string when the JSON is malformed.
 */
internal fun parseBridgePayload(payload: String): Any =
  runCatching {
    // Only the first non-blank character picks the parse; a JSON string, number or boolean payload
    // is returned unchanged as a raw string.
    val trimmed = payload.trim()
    when {
      // A malformed object or array throws here, and getOrDefault then returns the original
      // untrimmed payload.
      trimmed.startsWith("{") -> jsonObjectToWritableMap(JSONObject(trimmed))
      trimmed.startsWith("[") -> jsonArrayToWritableArray(JSONArray(trimmed))
      else -> payload
    }
  }.getOrDefault(payload)

/** Serialize a structured bridge payload back to a JSON wire string for postMessage. */
internal fun readableMapToJsonString(map: ReadableMap): String =
  (mapToJson(map.toHashMap()) as JSONObject).toString()

/** Recursive plain-Map → JSON that preserves nulls (`JSONObject.NULL`), unlike the
 * collection constructors which silently drop null values. Non-collections pass through. */
private fun mapToJson(value: Any?): Any =
  when (value) {
    // Null maps to JSONObject.NULL so the key survives as JSON null instead of vanishing from the
    // output.
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply { for ((k, v) in value) put(k.toString(), mapToJson(v)) }
    is List<*> -> JSONArray().apply { for (v in value) put(mapToJson(v)) }
    else -> value
  }

private fun jsonObjectToWritableMap(obj: JSONObject): WritableMap {
  val map = Arguments.createMap()
  val keys = obj.keys()
  while (keys.hasNext()) {
    val key = keys.next()
    // Longs become doubles, so integers above 2^53 lose precision. Values of any other type are
    // skipped, which leaves the key absent from the map.
    when (val value = obj.opt(key)) {
      null, JSONObject.NULL -> map.putNull(key)
      is JSONObject -> map.putMap(key, jsonObjectToWritableMap(value))
      is JSONArray -> map.putArray(key, jsonArrayToWritableArray(value))
      is Boolean -> map.putBoolean(key, value)
      is Int -> map.putInt(key, value)
      is Long -> map.putDouble(key, value.toDouble()) // numbers come through as double
      is Double -> map.putDouble(key, value)
      is String -> map.putString(key, value)
      else -> {}
    }
  }
  return map
}

private fun jsonArrayToWritableArray(arr: JSONArray): WritableArray {
  val array = Arguments.createArray()
  for (i in 0 until arr.length()) {
    // Unsupported element types push nothing, so later elements shift to lower indexes rather than
    // leaving a null gap.
    when (val value = arr.opt(i)) {
      null, JSONObject.NULL -> array.pushNull()
      is JSONObject -> array.pushMap(jsonObjectToWritableMap(value))
      is JSONArray -> array.pushArray(jsonArrayToWritableArray(value))
      is Boolean -> array.pushBoolean(value)
      is Int -> array.pushInt(value)
      is Long -> array.pushDouble(value.toDouble())
      is Double -> array.pushDouble(value)
      is String -> array.pushString(value)
      else -> {}
    }
  }
  return array
}
