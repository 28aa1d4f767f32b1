/*
 * Turns on cookie acceptance in the process-wide WebView cookie manager when the application
 * starts.
 */
package info.briberia.mybots

import android.app.Application
import android.webkit.CookieManager

class MyBotsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CookieManager.getInstance().setAcceptCookie(true)
    }
}
