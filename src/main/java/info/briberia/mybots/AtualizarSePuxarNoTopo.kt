package info.briberia.mybots

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * SwipeRefreshLayout que só intercepta o gesto de "puxar para atualizar" quando o toque começa
 * na faixa superior do layout (56dp); gestos iniciados abaixo dela ficam livres para o conteúdo.
 */
class AtualizarSePuxarNoTopo @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var comecouNoTopo: Boolean = false

    private val faixaSuperiorPx: Float = 56f * resources.displayMetrics.density

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture on ACTION_DOWN; later MOVE and UP events reuse this value.
            comecouNoTopo = ev.y <= faixaSuperiorPx
        }
        // Returning false without calling super leaves the whole gesture to the child views, so no
        // refresh starts.
        if (!comecouNoTopo) return false
        return super.onInterceptTouchEvent(ev)
    }
}
