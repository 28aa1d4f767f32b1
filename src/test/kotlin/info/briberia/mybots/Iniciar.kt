package info.briberia.mybots

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does, under Robolectric, and prints what the screen holds: `mvn -q test -Dtest=Iniciar`. */
@RunWith(RobolectricTestRunner::class)
class Iniciar {
    @Test
    fun iniciar() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = tela.findViewById<WebView>(R.id.webview)
        println("app: ${tela.getString(R.string.app_name)}")
        println("página: ${shadowOf(webView).lastLoadedUrl}")
        val erro = tela.findViewById<View>(R.id.erro).visibility == View.VISIBLE
        println(if (erro) "mostra: tela de erro" else "mostra: a página")
    }
}
