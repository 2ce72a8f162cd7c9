/*
 * Narrows ML Kit OCR output of a screenshot to the text of the offer card. fromVision flattens
 * recognized lines, or whole blocks when no line qualifies, into Block records. extract finds
 * blocks matching the card patterns and builds a vertical band from the topmost match down to the
 * buttons or an estimated bottom. It pads that band horizontally and keeps the blocks whose
 * centers fall inside. The kept text is joined top to bottom, then left to right.
 */
package app.zenvono

import com.google.mlkit.vision.text.Text

/**
 * Pós-processamento da captura de tela da oferta.
 *
 * Recebe a [Text] devolvida pela ML Kit (linhas com bounding box) e descarta a
 * área do mapa / áreas laterais, ficando apenas com a região do card de oferta
 * (âncora em texto; sem âncora, todo o texto é devolvido).
 */
object OfferCardOcr {

    /** Linha lida na tela com posição. */
    data class Block(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        /**
         * Integer division truncates, so left 10 and right 15 give 12; region membership tests
         * these centers, not whole boxes.
         */
        val centerX get() = (left + right) / 2
        val centerY get() = (top + bottom) / 2
    }

    // Botões e textos do card de oferta (UberX / Interesse).
    private val SEED = Regex(
        """(?i)selecionar|aceitar|recusar|rejeitar|tenho\s+interesse|interesse|uberx|exclusivo|R\s*\$\s*\d|/\s*km|est\.?\s*de|\d+\s*min(?:utos)?""",
    )
    // Botões de ação.
    private val ACTION = Regex(
        """(?i)\b(?:selecionar|aceitar|recusar|rejeitar|tenho\s+interesse|interesse)\b""",
    )
    private val HEADER = Regex("""(?i)\b(?:uberx|uber\s*x|exclusivo|99\s*pop)\b""")
    private val FARE = Regex("""R\s*\$\s*\d""")
    /**
     * When no action button is found, the lowest LEG match plus 220 px sets the card's bottom
     * edge.
     */
    private val LEG = Regex("""(?i)\d+\s*min(?:utos)?|\d+[.,]\d+\s*km|/\s*km|est\.?\s*de""")

    fun fromVision(vision: Text): String {
        val blocks = ArrayList<Block>()
        for (block in vision.textBlocks) {
            for (line in block.lines) {
                // Lines without a box are skipped because every Block needs coordinates for the
                // region test.
                val box = line.boundingBox ?: continue
                val t = line.text.trim()
                if (t.isEmpty()) continue
                blocks.add(Block(t, box.left, box.top, box.right, box.bottom))
            }
        }
        // Block-level entries are used only when not one line survived, so line granularity wins
        // whenever possible.
        if (blocks.isEmpty()) {
            val fallback = ArrayList<Block>()
            for (block in vision.textBlocks) {
                val box = block.boundingBox ?: continue
                val t = block.text.trim()
                if (t.isEmpty()) continue
                fallback.add(Block(t, box.left, box.top, box.right, box.bottom))
            }
            return extract(fallback)
        }
        return extract(blocks)
    }

    /** Devolve texto ancorado no card de oferta atual; sem âncora, todo o texto ordenado. */
    fun extract(blocks: List<Block>): String {
        if (blocks.isEmpty()) return ""
        val anchors = blocks.filter { SEED.containsMatchIn(it.text) }
        if (anchors.isEmpty()) return join(blocks)
        val buttons = blocks.filter { ACTION.containsMatchIn(it.text) }
        val farePills = blocks.filter { FARE.containsMatchIn(it.text) }
        val offerHeaders = blocks.filter { HEADER.containsMatchIn(it.text) }
        val legs = blocks.filter { LEG.containsMatchIn(it.text) }
        // Each category contributes its own topmost edge and the smallest one starts the card;
        // anchors is non-empty here, so at least one value exists.
        val tops = listOf(
            offerHeaders.minOfOrNull { it.top },
            farePills.minOfOrNull { it.top },
            legs.minOfOrNull { it.top },
            anchors.minOfOrNull { it.top }
        ).filterNotNull()
        val minTop = tops.minOrNull()
        if (minTop != null) {
            // Bottom edge priority is buttons, then legs plus 220, then anchors plus 160; for
            // example, legs ending at 900 with no buttons give 1120.
            val maxBottom = if (buttons.isNotEmpty()) {
                buttons.maxOf { it.bottom }
            } else if (legs.isNotEmpty()) {
                legs.maxOf { it.bottom } + 220
            } else {
                anchors.maxOf { it.bottom } + 160
            }

            val band = buttons + farePills + offerHeaders + legs
            val basisBand = if (band.isEmpty()) anchors else band
            val bandX0 = basisBand.minOf { it.left }
            val bandX1 = basisBand.maxOf { it.right }
            // Horizontal margin is 18% of the band width, clamped: width 600 gives 108, 100 gives
            // 24 (from 18), and 1000 gives 120.
            val pad = ((bandX1 - bandX0) * 0.18).toInt().coerceIn(24, 120)
            val x0 = bandX0 - pad
            val x1 = bandX1 + pad

            val vertPad = 12
            val top = minTop - vertPad
            // Without buttons the bottom is only an estimate, so it gets a wider 100 px margin
            // instead of 36.
            val hardBottom = maxBottom + (if (buttons.isEmpty()) 100 else 36)

            val inRegion = blocks.filter { b ->
                b.centerY in top..hardBottom && b.centerX in x0..x1
            }.filterNot { looksLikeMapOnly(it.text) }
            // Under four hits, it retries 40 px wider without the map filter; if that is empty
            // too, only the anchors are returned.
            val selected = if (inRegion.size >= 4) inRegion else blocks.filter { b ->
                b.centerY in top..hardBottom && b.centerX in (x0 - 40)..(x1 + 40)
            }.ifEmpty { anchors }
            return join(selected)
        }
        return join(blocks)
    }

    private fun looksLikeMapOnly(text: String): Boolean {
        val t = text.trim()
        if (SEED.containsMatchIn(t)) return false
        // The lookbehind lets abbreviations ending in '.' match, where a trailing \b would fail
        // before a space.
        val looksLikeStreet = Regex("""(?i)\b(?:rua|r\.|av\.|avenida|alameda|travessa|p[cç]\.|pra[cç]a)(?:\b|(?<=\.))""")
        if (looksLikeStreet.containsMatchIn(t)) return false
        // Short labels with no comma or digit, such as a lone neighbourhood name, count as map
        // text.
        if (t.length <= 22 && !t.contains(',') && !t.contains(Regex("""\d"""))) return true
        val looksLikePlace = Regex(
            """(?i)juventude|fuad\s*cury|vicentina|paranha|nagumo|cobasi|supermercado|hospital|arena|football|society|quadra|candeias|itabaiana|dutra|br-?116"""
        )
        return looksLikePlace.containsMatchIn(t) && !Regex("""(?i)\b(?:rua|av\.|avenida)\b""").containsMatchIn(t)
    }

    /**
     * Sorting by top, then left, rebuilds reading order regardless of OCR block order.
     */
    private fun join(blocks: List<Block>): String =
        blocks.sortedWith(compareBy({ it.top }, { it.left })).joinToString("\n") { it.text }
}
