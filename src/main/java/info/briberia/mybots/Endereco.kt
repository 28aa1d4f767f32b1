package info.briberia.mybots

/**
 * Regras de qual endereço pertence ao próprio aplicativo.
 */
object Endereco {

    const val INICIO = "https://www.painel.example/mybots"

    /**
     * Verdadeiro se o host é o domínio do aplicativo ou qualquer subdomínio dele; falso para
     * qualquer outra origem, host vazio ou contendo '@'.
     */
    fun hostInterno(host: String?): Boolean {
        // Trailing dots are stripped, so "painel.example." also matches.
        val h = host?.lowercase()?.trim()?.trimEnd('.') ?: return false
        if (h.isEmpty() || '@' in h) return false
        // The leading dot in the suffix rejects hosts such as "xpainel.example".
        return h == "painel.example" || h.endsWith(".painel.example")
    }
}
