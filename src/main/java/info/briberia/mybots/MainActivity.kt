/*
 * Hosts one WebView that shows the start page, keeps http/https navigation to internal hosts
 * inside the app, and hands other links to external apps. The WebViewClient and WebChromeClient
 * switch between the page and an error view, and they share the `falhou` flag so that a main-frame
 * error can still show the error view when the load finishes. Downloads go from the WebView's
 * download listener to baixar, which may hold the request in downloadPendente until the storage
 * permission answer arrives, and then to enfileirar, which queues it with DownloadManager.
 * File-chooser callbacks wait in seletorArquivo until the activity result comes back. The
 * lifecycle overrides forward pause and resume, save state and destroy the WebView, which can be
 * swapped for a new instance when its render process dies.
 */
package info.briberia.mybots

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var atualizar: SwipeRefreshLayout
    private lateinit var erro: View

    /**
     * Set to true only by main-frame errors and cleared on page start, reload and back navigation;
     * onPageFinished reads it, because a finish event can follow a failed load.
     */
    private var falhou = false

    // Callback do seletor de arquivos usado em <input type="file"> dentro da página.
    private var seletorArquivo: ValueCallback<Array<Uri>>? = null

    // Download pendente aguardando a permissão de armazenamento (Android 9 e anteriores).
    private var downloadPendente: PedidoDownload? = null

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. The callback is cleared before it is invoked, so it is
     * answered at most once; parseResult gives null when the chooser is cancelled.
     */
    private val pedirArquivo = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { resultado ->
        val callback = seletorArquivo
        seletorArquivo = null
        callback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(resultado.resultCode, resultado.data),
        )
    }

    /**
     * The pending request is taken and cleared before the result is checked; if no download is
     * waiting, the answer is ignored, and a denial only shows a toast.
     */
    private val pedirArmazenamento = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concedida ->
        val pendente = downloadPendente
        downloadPendente = null
        if (pendente == null) return@registerForActivityResult
        if (concedida) enfileirar(pendente) else avisar(R.string.sem_permissao_arquivo)
    }

    private val pedirNotificacao = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* o download já foi enfileirado; o resultado não muda nada */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars; the inset listener on the root below adds the padding
        // back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        // Ícones claros na barra de status e de navegação.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // Pads the root by the union of system bars, display cutout and keyboard insets. For
        // example, a 24px status bar and an 800px open keyboard give a top padding of 24 and a
        // bottom padding of 800. Returning CONSUMED stops child views from applying the same
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { v, insets ->
            val s = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime(),
            )
            v.setPadding(s.left, s.top, s.right, s.bottom)
            WindowInsetsCompat.CONSUMED
        }

        // Only the reload item is handled; returning false leaves other menu items to default
        // handling.
        findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_recarregar) {
                recarregar()
                true
            } else {
                false
            }
        }

        webView = findViewById(R.id.webview)
        atualizar = findViewById(R.id.atualizar)
        atualizar.setColorSchemeColors(getColor(R.color.acento))
        atualizar.setProgressBackgroundColorSchemeColor(getColor(R.color.barra))
        atualizar.setOnRefreshListener { recarregar() }

        erro = findViewById(R.id.erro)
        findViewById<View>(R.id.tentar).setOnClickListener { recarregar() }

        configurarWebView(webView)

        // Voltar navega a história da própria página; só sai do app na raiz.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The error view is hidden and the flag reset before going back, so the
                    // previous page is visible again even if the current load had failed.
                    if (::webView.isInitialized && webView.canGoBack()) {
                        erro.visibility = View.GONE
                        webView.visibility = View.VISIBLE
                        falhou = false
                        webView.goBack()
                    } else {
                        // The callback is disabled while dispatching again, so the default back
                        // handling closes the activity instead of calling this callback again; it is
                        // enabled afterwards, as Android 12+ only moves the root task to the back.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            },
        )

        if (savedInstanceState != null) {
            // If restoring gives no URL (for example, on first launch or after an empty restore),
            // the check below loads Endereco.INICIO.
            webView.restoreState(savedInstanceState)
        }
        // Sem página restaurada, carrega a inicial.
        if (webView.url.isNullOrBlank()) {
            webView.loadUrl(Endereco.INICIO)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurarWebView(vista: WebView) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(vista, true)
        }

        // Remote debugging of web contents is switched on only when the app is built debuggable.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        vista.setBackgroundColor(getColor(R.color.fundo))
        vista.overScrollMode = View.OVER_SCROLL_NEVER

        // setSupportMultipleWindows together with javaScriptCanOpenWindowsAutomatically makes the
        // WebView call onCreateWindow for target _blank and window.open, instead of loading those
        // links in the same view.
        vista.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        vista.webViewClient = cliente
        vista.webChromeClient = chrome
        vista.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            baixar(url, userAgent, contentDisposition, mimeType)
        }
    }

    private val cliente = object : WebViewClient() {

        // Returning false lets the WebView load the URL itself; subframe navigations always take
        // that path.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Só a navegação do quadro principal pode ser levada para fora do app.
            if (!request.isForMainFrame) return false
            return abrirSeForFora(request.url)
        }

        // Each new page start clears any earlier error state, so a successful navigation hides the
        // error view.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            falhou = false
            erro.visibility = View.GONE
            view.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            runCatching { CookieManager.getInstance().flush() } // grava os cookies em disco
            pararAtualizacao()
            if (falhou) mostrarErro()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Subresource and iframe errors are ignored, so a broken image does not replace the
            // whole page.
            if (!request.isForMainFrame) return
            val descricao = error.description?.toString().orEmpty()
            // ERR_ABORTED não é tratado como falha.
            if (descricao.contains("ERR_ABORTED", ignoreCase = true)) return
            falhou = true
            mostrarErro()
        }

        // Returning true tells the WebView that the app handled the crash. The dead view is
        // removed and destroyed in recriarWebView, and the new view starts blank, so "tentar"
        // later goes through recarregar, which loads INICIO.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // O processo de renderização da WebView morreu. Recriar a WebView
            // evita que o app inteiro feche junto.
            recriarWebView()
            mostrarErro()
            return true
        }
    }

    private val chrome = object : WebChromeClient() {

        override fun onShowFileChooser(
            view: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams,
        ): Boolean {
            // A chooser that is still open is answered with null first, so the WebView is not left
            // waiting on two callbacks.
            seletorArquivo?.onReceiveValue(null)
            seletorArquivo = filePathCallback
            return try {
                pedirArquivo.launch(fileChooserParams.createIntent())
                true
            } catch (e: ActivityNotFoundException) {
                // On failure the callback is dropped and false is returned, so the WebView handles
                // the cancelled chooser itself.
                seletorArquivo = null
                avisar(R.string.sem_seletor)
                false
            }
        }

        // The popup WebView is never shown; it only catches the first URL it tries to load. That
        // URL goes to the main webView (for internal hosts) or to another app, and then the popup
        // is destroyed.
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            // Janelas novas (alvo _blank): hosts internos abrem nesta WebView, os demais fora do app.
            val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
            val janela = WebView(this@MainActivity)
            janela.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    popup: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val uri = request.url
                    if (uri != null && Endereco.hostInterno(uri.host)) {
                        webView.loadUrl(uri.toString())
                    } else if (uri != null) {
                        abrirFora(uri)
                    }
                    popup.destroy()
                    return true
                }
            }
            transport.webView = janela
            resultMsg.sendToTarget()
            return true
        }
    }

    /** Retorna true quando a WebView deve ignorar o link; links externos são entregues a outro app. */
    private fun abrirSeForFora(uri: Uri?): Boolean {
        // A null URI is blocked. Example: https on an internal host returns false and loads in
        // place; mailto: or an https link to any other host goes to abrirFora and returns true.
        if (uri == null) return true
        val scheme = uri.scheme?.lowercase()
        val web = scheme == "http" || scheme == "https"
        if (web && Endereco.hostInterno(uri.host)) return false
        abrirFora(uri)
        return true
    }

    /**
     * If no app can handle the URI, the user sees a toast instead of a crash.
     */
    private fun abrirFora(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            avisar(R.string.sem_app)
        }
    }

    /**
     * With no URL or only about:blank there is nothing useful to reload, so the start page is
     * loaded instead; otherwise the current page is reloaded.
     */
    private fun recarregar() {
        falhou = false
        erro.visibility = View.GONE
        webView.visibility = View.VISIBLE
        if (::atualizar.isInitialized) atualizar.isRefreshing = true
        val atual = webView.url
        if (atual.isNullOrBlank() || atual == "about:blank") {
            webView.loadUrl(Endereco.INICIO)
        } else {
            webView.reload()
        }
    }

    /**
     * Also stops the swipe spinner, so a failed pull-to-refresh does not keep spinning over the
     * error view.
     */
    private fun mostrarErro() {
        pararAtualizacao()
        webView.visibility = View.GONE
        erro.visibility = View.VISIBLE
    }

    private fun pararAtualizacao() {
        if (::atualizar.isInitialized) atualizar.isRefreshing = false
    }

    /**
     * Only http and https are handed to DownloadManager; a blob: or data: URL, or one that fails
     * to parse, shows download_falhou. The host is kept so enfileirar can decide whether to send
     * cookies.
     */
    private fun baixar(url: String, userAgent: String, contentDisposition: String?, mimeType: String?) {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        if (uri == null || (scheme != "http" && scheme != "https")) {
            avisar(R.string.download_falhou)
            return
        }
        val pedido = PedidoDownload(url, userAgent, contentDisposition, mimeType, uri.host)
        // Até o Android 9, gravar em Downloads exige a permissão de armazenamento.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            downloadPendente = pedido
            pedirArmazenamento.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            enfileirar(pedido)
        }
    }

    /**
     * The WebView's User-Agent and, for internal hosts only, its cookies are copied onto the
     * request, so the download runs with the same session as the page. Any exception from enqueue
     * ends in the failure toast.
     */
    private fun enfileirar(pedido: PedidoDownload) {
        val nome = nomeArquivo(pedido.url, pedido.contentDisposition, pedido.mimeType)
        val solicitacao = DownloadManager.Request(Uri.parse(pedido.url)).apply {
            setMimeType(pedido.mimeType)
            addRequestHeader("User-Agent", pedido.userAgent)
            // Os cookies da sessão só vão para hosts internos.
            if (Endereco.hostInterno(pedido.host)) {
                CookieManager.getInstance().getCookie(pedido.url)?.let {
                    if (it.isNotEmpty()) addRequestHeader("Cookie", it)
                }
            }
            setTitle(nome)
            setDescription(getString(R.string.baixando))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }
        try {
            getSystemService(DownloadManager::class.java).enqueue(solicitacao)
            avisar(R.string.download_iniciado)
            // On Android 13 and later the notification permission is asked for only after queuing,
            // so the completion notification can appear; the download goes ahead whatever the
            // answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                pedirNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } catch (e: Exception) {
            avisar(R.string.download_falhou)
        }
    }

    /**
     * Characters not allowed in file names are replaced, and the name is trimmed of spaces and
     * dots. For example, "a:b.pdf" becomes "a_b.pdf", and ".." becomes empty and falls back to
     * "arquivo". take(120) can cut off the extension of long names.
     */
    private fun nomeArquivo(url: String, contentDisposition: String?, mimeType: String?): String {
        val sugerido = URLUtil.guessFileName(url, contentDisposition, mimeType)
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .trim()
            .trim('.')
        return sugerido.ifBlank { "arquivo" }.take(120)
    }

    /**
     * The new view is put back at the same child index with the old layout params and id, so the
     * layout stays the same. It is then configured again, but it starts without the old history.
     */
    private fun recriarWebView() {
        val vistaAntiga = webView
        val pai = vistaAntiga.parent as? ViewGroup ?: return // sem pai, não há onde recolocar
        val posicao = pai.indexOfChild(vistaAntiga)
        val params = vistaAntiga.layoutParams
        pai.removeView(vistaAntiga)
        vistaAntiga.destroy()

        val nova = WebView(this).apply { id = R.id.webview }
        pai.addView(nova, posicao.coerceAtLeast(0), params)
        webView = nova
        configurarWebView(nova)
    }

    private fun avisar(mensagem: Int) {
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show()
    }

    /**
     * Holds everything needed to queue a download later, once the storage permission answer
     * arrives.
     */
    private data class PedidoDownload(
        val url: String,
        val userAgent: String,
        val contentDisposition: String?,
        val mimeType: String?,
        val host: String?,
    )

    override fun onPause() {
        /**
         * Writes cookies to disk before the app may be stopped; runCatching keeps a flush failure
         * from breaking onPause.
         */
        runCatching { CookieManager.getInstance().flush() }
        if (::webView.isInitialized) webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) webView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward list into the bundle that onCreate later passes to
        // restoreState.
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onDestroy() {
        // A chooser that is still waiting is answered with null, so the WebView is not left
        // holding a callback. The WebView is detached from its parent before destroy().
        seletorArquivo?.onReceiveValue(null)
        seletorArquivo = null
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }
}
