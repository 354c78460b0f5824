package org.dorrevel.wallet.chain

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import kotlin.text.Regex

/**
 * Conversión entre importes humanos y base units sin pasar por Double.
 *
 * Todo se mueve como BigInteger y como BigDecimal exacto.
 */
object Units {

    /** "1.500" con 18 decimales → átomos. Null si no es un importe válido. */
    fun parse(input: String, decimals: Int): BigInteger? {
        val human = input.trim().replace(',', '.')
        // Digits with at most one point and no sign or exponent, so "5." and ".5" pass. A lone "."
        // is rejected below.
        if (human.isEmpty() || !human.matches(Regex("\\d*\\.?\\d*"))) return null
        if (human == ".") return null
        val value = BigDecimal(human)
        if (value.signum() <= 0) return null
        // No aceptamos más decimales de los que el token admite.
        if (value.stripTrailingZeros().scale() > decimals) return null
        // This cannot throw, because the scale check leaves an integer: "1.5" with 18 decimals
        // gives 1500000000000000000.
        return value.movePointRight(decimals).toBigIntegerExact()
    }

    /** Átomos → importe real, sin perder precisión. */
    fun toDecimal(amount: BigInteger, decimals: Int): BigDecimal =
        BigDecimal(amount, decimals)

    /** Átomos → texto legible con `maxFraction` decimales como mucho. */
    fun format(amount: BigInteger, decimals: Int, maxFraction: Int = 6): String =
        formatDecimal(toDecimal(amount, decimals), maxFraction)

    /**
     * Un BigDecimal en texto con miles y decimales acotados.
     * Trunca (no redondea).
     */
    fun formatDecimal(value: BigDecimal, maxFraction: Int = 6): String {
        val scaled = value.setScale(maxFraction, RoundingMode.DOWN).stripTrailingZeros()
        val plain = if (scaled.signum() == 0) "0" else scaled.toPlainString()
        val parts = plain.split('.')
        // Grouping works on the reversed digits: "1234567" gives "1,234,567", and "-123" would
        // give "-,123" without the replace.
        val ints = parts[0].reversed().chunked(3).joinToString(",").reversed()
        // Al agrupar un negativo queda una coma tras el signo; se quita.
            .replace("-,", "-")
        return if (parts.size > 1) "$ints.${parts[1]}" else ints
    }

    /**
     * El precio de intercambio entre dos tokens.
     * Por debajo de uno, 4 cifras significativas; nunca notación científica.
     */
    fun formatPrice(value: BigDecimal): String {
        if (value.signum() == 0) return "0"
        return if (value.compareTo(BigDecimal.ONE) >= 0) {
            // A partir de uno se truncan a 4 decimales, con separador de miles.
            formatDecimal(value, 4)
        } else {
            // Rounds half up to 4 significant digits, unlike the truncation above one: 0.000123456
            // becomes "0.0001235", never "1.235E-4".
            value.round(MathContext(4)).stripTrailingZeros().toPlainString()
        }
    }
}
