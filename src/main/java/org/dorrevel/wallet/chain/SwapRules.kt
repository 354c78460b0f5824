package org.dorrevel.wallet.chain

import java.math.BigDecimal

object SwapRules {

    /** Impacto ≥ 3 % → aviso amarillo. */
    private val NOTICE = BigDecimal("0.03")

    /** Impacto ≥ 5 % → aviso rojo… */
    private val HIGH = BigDecimal("0.05")
    /** …y ≥ 15 % → bloqueo requiriendo la palabra de confirmación. */
    private val BLOCK = BigDecimal("0.15")

    /** Slippage por defecto: 1 %. */
    const val DEFAULT_SLIPPAGE_BPS = 100

    /** Umbral de aviso de slippage: 5 %. */
    const val WARN_SLIPPAGE_BPS = 500

    /** Tope duro: si el usuario pide más slippage que esto, se rechaza. */
    const val MAX_SLIPPAGE_BPS = 1500

    /** Palabra que el usuario debe teclear para vencer el bloqueo ≥ 15 %. */
    const val OVERRIDE_WORD = "confirm"

    /** Deadline del swap: 20 minutos. */
    const val DEADLINE_SECONDS = 20 * 60L

    /**
     * Impact is a fraction (0.05 means 5 %). Thresholds are checked from highest down and each is
     * inclusive, so 0.15 gives BLOCKED rather than HIGH.
     */
    fun impactLevel(impact: BigDecimal): ImpactLevel = when {
        impact >= BLOCK -> ImpactLevel.BLOCKED
        impact >= HIGH -> ImpactLevel.HIGH
        impact >= NOTICE -> ImpactLevel.NOTICE
        else -> ImpactLevel.OK
    }

    /**
     * Un slippage porcentual ("0.5") a basis points (50).
     * Tolera coma decimal (DA/ES/FR). Devuelve null si no es un porcentaje sano.
     */
    fun parseSlippage(percent: String): Int? {
        val bd = percent.trim().replace(',', '.').toBigDecimalOrNull() ?: return null
        val bps = bd.movePointRight(2)
        // The range is zero exclusive to 1500 inclusive, so "15" passes and "15.01" does not.
        if (bps.signum() <= 0 || bps > BigDecimal(MAX_SLIPPAGE_BPS)) return null
        // Only whole basis points pass: "0.125" gives 12.5 and is rejected, while "0.50" gives 50.
        if (bps.stripTrailingZeros().scale() > 0) return null
        return bps.toInt()
    }

    /**
     * False cuando hay que bloquear y la palabra no coincide. Los niveles distintos
     * a BLOCKED nunca bloquean: el usuario solo recibe el aviso y decide.
     */
    fun mayProceed(level: ImpactLevel, overrideText: String): Boolean {
        if (level != ImpactLevel.BLOCKED) return true
        return overrideText.trim().equals(OVERRIDE_WORD, ignoreCase = true)
    }
}
