/*
 * Drives MainActivity under Robolectric and checks, through the WebView's shadow, what the
 * activity installs on it: link routing, pop-up windows, reload, the error screen, recovery from a
 * dead renderer, the file chooser, downloads, back navigation, recreation, lifecycle and window
 * insets. Each test gets a fresh activity from the field initializers. The view getters look the
 * views up again on every access because one test replaces the WebView partway through. Requests,
 * errors and chooser params are built as anonymous objects, so the client callbacks can be called
 * directly without a real page load.
 */
package info.briberia.mybots

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() runs the activity through to resumed, so every test starts there; a test that needs
     * an earlier state builds its own controller, as pausaRetomaEDestroiAWebView does.
     */
    private val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val tela = controle.get()
    /**
     * Kept as a getter rather than a stored value: after onRenderProcessGone, a new WebView sits
     * under the same id, and a cached reference would still point at the destroyed one.
     */
    private val webView get() = tela.findViewById<WebView>(R.id.webview)
    private val cliente get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val erro get() = tela.findViewById<View>(R.id.erro)
    private val toolbar get() = tela.findViewById<MaterialToolbar>(R.id.toolbar)
    /**
     * The shadow records what the activity enqueues, so getRequest(n) and requestCount show the
     * queued downloads in order.
     */
    private val downloads get() = shadowOf(tela.getSystemService(DownloadManager::class.java))
    private val ultimoAviso get() = ShadowToast.getTextOfLatestToast()

    /**
     * Only the URL and the main-frame flag vary. With principal = false the request stands for a
     * subframe or subresource, which the tests expect routing and the error screen to ignore.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The code is ERROR_HOST_LOOKUP in every case, so in erroDoQuadroPrincipalMostraATelaDeErro
     * the different outcomes for ERR_ABORTED and ERR_NAME_NOT_RESOLVED rest on the description
     * alone.
     */
    private fun falha(descricao: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = descricao
    }

    /**
     * Calls the listener the activity registered, as the WebView would, with user agent "UA", type
     * application/pdf and length 1.
     */
    private fun baixar(url: String, contentDisposition: String? = null) =
        shadowOf(webView).downloadListener.onDownloadStart(url, "UA", contentDisposition, "application/pdf", 1)

    /**
     * With checking on, the shadow application makes startActivity fail when no activity resolves
     * the intent; this is how the tests reach the "no app" and "no chooser" messages.
     */
    private fun checarApps(checar: Boolean) = shadowOf(RuntimeEnvironment.getApplication()).checkActivities(checar)

    @Test
    fun iniciaNaPaginaInicial() {
        assertTrue(RuntimeEnvironment.getApplication() is MyBotsApp)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(toolbar.menu.findItem(R.id.action_recarregar).isVisible)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(Endereco.INICIO, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun hostInterno() {
        // Accepted: any case, a trailing root dot, and any subdomain. Rejected: null, empty, a
        // name that merely ends in the same letters without a dot boundary, the domain used as a
        // non-final label, and a name containing '@'.
        for (host in listOf("painel.example", "WWW.Painel.Example", "painel.example.", "a.b.painel.example")) {
            assertTrue(host, Endereco.hostInterno(host))
        }
        for (host in listOf(null, "", "xpainel.example", "painel.example.outro.example", "a@b.painel.example")) {
            assertFalse("$host", Endereco.hostInterno(host))
        }
    }

    @Test
    fun linksDoAppFicamOsOutrosVaoParaOutroApp() {
        // A main-frame internal link and a subframe request to an outside host both return false,
        // stay in the WebView and start no activity.
        assertFalse(cliente.shouldOverrideUrlLoading(webView, pedido("https://app.painel.example/x")))
        assertFalse(cliente.shouldOverrideUrlLoading(webView, pedido("https://outro.example/", principal = false)))
        assertNull(shadowOf(tela).nextStartedActivity)
        // An outside https page, a mailto link, and even ftp on the internal host are taken over
        // (true) and handed out as ACTION_VIEW with the same URL.
        for (url in listOf("https://outro.example/", "mailto:bots@painel.example", "ftp://painel.example/a")) {
            assertTrue(cliente.shouldOverrideUrlLoading(webView, pedido(url)))
            val intent = shadowOf(tela).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        checarApps(true)
        // With no handler for tel:, the link still counts as handled and the sem_app toast is
        // shown.
        assertTrue(cliente.shouldOverrideUrlLoading(webView, pedido("tel:123")))
        assertEquals(tela.getString(R.string.sem_app), ultimoAviso)
    }

    @Test
    fun novaJanelaCarregaAquiOuForaESeDestroi() {
        // The loop order matters. In the outside case, the main WebView's last URL is still the
        // one the internal case loaded in the previous pass.
        for ((url, interno) in listOf("https://painel.example/novo" to true, "https://outro.example/" to false)) {
            val transporte = webView.WebViewTransport()
            // The message targets the main looper and carries the transport. A true return means
            // the client accepted the window and put a WebView in the transport, which is read
            // back next.
            assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transporte)))
            val janela = transporte.webView
            assertTrue(shadowOf(janela).webViewClient.shouldOverrideUrlLoading(janela, pedido(url)))
            assertEquals(if (interno) url else "https://painel.example/novo", shadowOf(webView).lastLoadedUrl)
            assertEquals(if (interno) null else url, shadowOf(tela).nextStartedActivity?.dataString)
            assertTrue(shadowOf(janela).wasDestroyCalled())
        }
    }

    @Test
    fun recarregaPelaBarraPeloGestoNoTopoEPeloBotao() {
        val atualizar = tela.findViewById<AtualizarSePuxarNoTopo>(R.id.atualizar)
        // The toolbar action reloads once and shows the refresh spinner; onPageFinished then
        // clears it.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_recarregar, 0))
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(atualizar.isRefreshing)
        cliente.onPageFinished(webView, Endereco.INICIO)
        assertFalse(atualizar.isRefreshing)

        // Presses at y, then moves 200 px lower; the answer to the move tells whether the layout
        // takes the pull. The test expects a pull starting at y 10 to be taken and one starting at
        // y 100 not to be.
        fun puxar(y: Float): Boolean {
            atualizar.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
            return atualizar.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f, y + 200, 0))
        }
        assertTrue(puxar(10f))
        assertFalse(puxar(100f))

        // Loads something else first, so the reload of INICIO by the tentar button shows up as a
        // change in lastLoadedUrl.
        webView.loadUrl("about:blank")
        tela.findViewById<View>(R.id.tentar).performClick()
        assertEquals(Endereco.INICIO, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun erroDoQuadroPrincipalMostraATelaDeErro() {
        // A failed subresource and an aborted main-frame load keep the error screen hidden. A
        // failed name lookup shows it, as checked after onPageFinished, and the WebView is hidden.
        // The next onPageStarted swaps them back.
        cliente.onReceivedError(webView, pedido("https://painel.example/a.png", principal = false), falha("net::ERR_FAILED"))
        cliente.onReceivedError(webView, pedido(Endereco.INICIO), falha("net::ERR_ABORTED"))
        assertEquals(View.GONE, erro.visibility)
        cliente.onReceivedError(webView, pedido(Endereco.INICIO), falha("net::ERR_NAME_NOT_RESOLVED"))
        cliente.onPageFinished(webView, Endereco.INICIO)
        assertEquals(View.VISIBLE, erro.visibility)
        assertEquals(View.GONE, webView.visibility)
        cliente.onPageStarted(webView, Endereco.INICIO, null)
        assertEquals(View.GONE, erro.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun rendererQueCaiuDaLugarAUmaWebViewNova() {
        // The old WebView is captured first, because the webView getter returns the replacement
        // after the crash.
        val antiga = webView
        val pai = antiga.parent as ViewGroup
        val detalhe = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        val posicao = pai.indexOfChild(antiga)
        // Returning true reports the dead renderer as handled. The test expects the new WebView at
        // the same index, the old one destroyed, the same client reused, and the error screen
        // shown until tentar loads INICIO.
        assertTrue(cliente.onRenderProcessGone(antiga, detalhe))
        val nova = webView
        assertNotSame(antiga, nova)
        assertEquals(posicao, pai.indexOfChild(nova))
        assertTrue(shadowOf(antiga).wasDestroyCalled())
        assertSame(shadowOf(antiga).webViewClient, shadowOf(nova).webViewClient)
        assertEquals(View.VISIBLE, erro.visibility)
        tela.findViewById<View>(R.id.tentar).performClick()
        assertEquals(Endereco.INICIO, shadowOf(nova).lastLoadedUrl)
    }

    /**
     * Each callback value is stored as a List, because arrays compare by identity and assertEquals
     * would fail on equal contents.
     */
    private val respostas = mutableListOf<List<Uri>?>()

    private fun escolherArquivo() = chrome.onShowFileChooser(
        webView,
        { respostas.add(it?.toList()) },
        object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        },
    )

    /**
     * Answers the latest startActivityForResult by feeding its own intent back with the given
     * result code and data.
     */
    private fun responderSeletor(resultado: Int, dados: Intent?) =
        shadowOf(tela).receiveResult(shadowOf(tela).nextStartedActivityForResult.intent, resultado, dados)

    @Test
    fun arquivoEscolhidoChegaAPaginaUmaVez() {
        assertTrue(escolherArquivo())
        val arquivo = Uri.parse("content://docs/relatorio.pdf")
        responderSeletor(Activity.RESULT_OK, Intent().setData(arquivo))
        // Destroying after the answer must not call the callback again, so exactly one list,
        // holding the file, is recorded.
        controle.pause().stop().destroy()
        assertEquals(listOf(listOf(arquivo)), respostas)
    }

    @Test
    fun seletorSemArquivoRespondeNull() {
        // When no app resolves the chooser intent, onShowFileChooser returns false and the
        // callback gets nothing. The final list holds only the three later answers.
        checarApps(true)
        assertFalse(escolherArquivo())
        assertEquals(tela.getString(R.string.sem_seletor), ultimoAviso)
        checarApps(false)
        escolherArquivo()
        responderSeletor(Activity.RESULT_CANCELED, null)
        escolherArquivo()
        escolherArquivo()
        controle.pause().stop().destroy()
        // Cancelled, replaced by a second chooser, and left waiting at destroy: null each time.
        assertEquals(listOf(null, null, null), respostas)
    }

    @Test
    fun downloadEntraNaFilaComCookieSoParaOApp() {
        // Two hosts get cookies, but only the internal one's cookie is sent, and only with its own
        // download; the outside download carries just User-Agent.
        CookieManager.getInstance().setCookie("https://painel.example/", "sessao=abc")
        CookieManager.getInstance().setCookie("https://outro.example/", "outra=1")
        // The colon in the filename becomes an underscore in both the title and the destination,
        // which lies under the Download folder.
        baixar("https://painel.example/r.pdf", "attachment; filename=\"a:b.pdf\"")
        val pedido = shadowOf(downloads.getRequest(0))
        assertEquals("application/pdf", pedido.mimeType)
        assertEquals(listOf("User-Agent" to "UA", "Cookie" to "sessao=abc"), pedido.requestHeaders.map { it.first to it.second })
        assertEquals("a_b.pdf", pedido.title)
        assertEquals(tela.getString(R.string.baixando), pedido.description)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, pedido.notificationVisibility)
        assertTrue(pedido.destination.toString().endsWith("/Download/a_b.pdf"))
        assertEquals(tela.getString(R.string.download_iniciado), ultimoAviso)
        // The download is already queued before any answer, while POST_NOTIFICATIONS is the one
        // permission requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(tela).lastRequestedPermission.requestedPermissions.single())

        baixar("https://outro.example/b.pdf")
        assertEquals(listOf("User-Agent"), shadowOf(downloads.getRequest(1)).requestHeaders.map { it.first })

        // An unsupported scheme and an empty URL are refused with download_falhou and queue
        // nothing, so the count stays at 2.
        for (url in listOf("ftp://painel.example/c.pdf", "")) {
            baixar(url)
            assertEquals(tela.getString(R.string.download_falhou), ultimoAviso)
        }
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun noAndroid9ODownloadEsperaAPermissao() {
        // Forces Android 9 (P) by reflection; the finally block puts VANILLA_ICE_CREAM back.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // Queued downloads once the permission is answered; none before that.
            fun baixarEResponder(resposta: Int): Int {
                val antes = downloads.requestCount
                baixar("https://painel.example/a.pdf")
                val pedido = shadowOf(tela).lastRequestedPermission
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, pedido.requestedPermissions.single())
                assertEquals(antes, downloads.requestCount)
                // Answers as the system would, with the same request code and permissions and one
                // grant result.
                tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(resposta))
                return downloads.requestCount - antes
            }
            assertEquals(1, baixarEResponder(PackageManager.PERMISSION_GRANTED))
            // Denied: nothing is queued and sem_permissao_arquivo is shown.
            assertEquals(0, baixarEResponder(PackageManager.PERMISSION_DENIED))
            assertEquals(tela.getString(R.string.sem_permissao_arquivo), ultimoAviso)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun voltarNavegaAHistoriaEFechaNaPrimeiraPagina() {
        shadowOf(webView).pushEntryToHistory("https://painel.example/a")
        shadowOf(webView).pushEntryToHistory("https://painel.example/b")
        // The error on page b shows the error screen. The first back goes back in history once and
        // hides it without finishing; the second, with no history left, finishes.
        cliente.onReceivedError(webView, pedido("https://painel.example/b"), falha("net::ERR_FAILED"))
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(View.GONE, erro.visibility)
        assertFalse(tela.isFinishing)
        tela.onBackPressedDispatcher.onBackPressed()
        assertTrue(tela.isFinishing)
        // Android 12+ only moves the root to the back: on return, back still walks the history.
        shadowOf(webView).pushEntryToHistory("https://painel.example/c")
        tela.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun recriadaAchaAPaginaQueTinha() {
        shadowOf(webView).pushEntryToHistory("https://painel.example/pagina")
        // After recreation, the new WebView loads the page from the old one's history rather than
        // INICIO.
        val nova = controle.recreate().get().findViewById<WebView>(R.id.webview)
        assertEquals("https://painel.example/pagina", shadowOf(nova).lastLoadedUrl)
    }

    @Test
    fun pausaRetomaEDestroiAWebView() {
        // Stops at started, without resume, so the WebView's onResume can be checked as not yet
        // called.
        val outra = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val vista = shadowOf(outra.get().findViewById<WebView>(R.id.webview))
        assertFalse(vista.wasOnResumeCalled())
        outra.resume()
        assertTrue(vista.wasOnResumeCalled())
        outra.pause()
        assertTrue(vista.wasOnPauseCalled())
        outra.stop().destroy()
        assertTrue(vista.wasDestroyCalled())
    }

    @Test
    fun raizRecebeBarrasRecorteETecladoComoPadding() {
        val raiz = tela.findViewById<View>(R.id.root)
        // Per side, the larger inset wins: left 30 comes from the cutout, top 24 from the bars,
        // and bottom 300 from the keyboard over the bars' 48. The insets are then consumed.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        assertTrue(ViewCompat.dispatchApplyWindowInsets(raiz, insets).isConsumed)
        assertEquals(listOf(30, 24, 0, 300), listOf(raiz.paddingLeft, raiz.paddingTop, raiz.paddingRight, raiz.paddingBottom))
    }
}
