package xyz.gartatra.client.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewFeature

/**
 * WebViewClient for the hidden WaaS WebView. Enforces the same-origin rule,
 * installs the `window.postMessage -> window.dynamicBridge` shim at page start
 * when DOCUMENT_START_SCRIPT is unavailable, reports HTTP >= 400, and lets the
 * host resolve/reject the open promise.
 */
internal class DynamicWebViewClient(
    private val host: DynamicWebViewHost,
) : WebViewClient() {

    // Block cross-origin main-frame navigation (single-origin allowlist).
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        request ?: return false
        // Subframe navigations are never blocked here; only the top-level document is pinned to
        // the origin.
        if (!request.isForMainFrame) return false
        // Until open() records an origin, every navigation is allowed.
        val expected = host.expectedOrigin ?: return false
        val requestOrigin = originOf(request.url)
        return requestOrigin != expected // true blocks the cross-origin load
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Fallback for Android WebViews lacking DOCUMENT_START_SCRIPT: install the
        // same bridge shim as soon as the page starts.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Runs after the page has started, so the page's own early scripts can run before this
            // shim exists. The __dynamicBridgeInstalled guard keeps a second injection into the
            // same document from wiring twice. If dynamicBridge is missing, wiring is retried
            // every 10 ms up to 50 times (about half a second), then given up silently.
            view?.evaluateJavascript(
                BRIDGE_USER_SCRIPT,
                null,
            )
        }
    }

    // First paint: lets the host resolve the pending open promise.
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        host.onCommitVisible()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Subresource failures are ignored; only a main-frame failure settles the open promise.
        if (request != null && request.isForMainFrame) {
            host.onNavigationFailed(error?.description?.toString())
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (request != null && request.isForMainFrame && errorResponse != null) {
            val statusCode = errorResponse.statusCode
            // Codes below 400 are not treated as failures.
            if (statusCode >= 400) {
                host.onHttpError(statusCode)
            }
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        host.onRenderProcessGone()
        // Returning true tells the WebView the app handled the crash, so the app process is not
        // killed; the host must then drop this WebView, which it does in teardown.
        return true
    }
}
