/*
 * Exposes an Expo native module that passes each JavaScript call straight to the shared
 * EmbeddedWebViewController and sends the controller's events back to JavaScript. On create it
 * registers an event sender with the controller and keeps the returned token. On destroy it hands
 * that token back.
 */
package xyz.gartatra.embeddedwebview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID

class EmbeddedWebViewModule : Module() {
  /**
   * Null before OnCreate and after OnDestroy, so detach runs only once per attach.
   */
  private var emitterToken: UUID? = null

  override fun definition() = ModuleDefinition {
    Name("EmbeddedWebView")

    // Expo delivers only the event names declared here, so any name the controller sends must be
    // listed.
    Events(
      "onMessage",
      "onShouldStartLoad",
      "onLoadError",
      "onLoadStart",
      "onLoad",
      "onLoadEnd"
    )

    OnCreate {
      emitterToken = EmbeddedWebViewController.attach(appContext) { eventName, payload ->
        sendEvent(eventName, payload)
      }
    }

    OnDestroy {
      emitterToken?.let(EmbeddedWebViewController::detach)
      // Clearing the token stops a second destroy from detaching again.
      emitterToken = null
    }

    AsyncFunction("setUrl") { url: String ->
      EmbeddedWebViewController.setUrl(url)
    }

    AsyncFunction("setVisible") { visible: Boolean ->
      EmbeddedWebViewController.setVisible(visible)
    }

    AsyncFunction("setDebuggingEnabled") { enabled: Boolean ->
      EmbeddedWebViewController.setDebuggingEnabled(enabled)
    }

    AsyncFunction("destroy") {
      EmbeddedWebViewController.destroy()
    }

    AsyncFunction("postMessage") { data: String ->
      EmbeddedWebViewController.postMessage(data)
    }

    AsyncFunction("respondToShouldStartLoad") { requestId: String, shouldStart: Boolean ->
      EmbeddedWebViewController.respondToShouldStartLoad(requestId, shouldStart)
    }
  }
}
