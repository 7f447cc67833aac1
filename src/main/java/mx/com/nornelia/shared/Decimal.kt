/*
 * Holds amounts as a Long count of ten-thousandths. Addition and subtraction work on units
 * exactly, while times goes through BigDecimal and rounds half up back to four decimals. sql()
 * gives the plain four-decimal text and money() the display form.
 */
package mx.com.nornelia.shared

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Cantidad con cuatro decimales fijos: units = valor × 10000. */
class Decimal(val units: Long) : Comparable<Decimal> {
    operator fun plus(other: Decimal) = Decimal(units + other.units)
    operator fun minus(other: Decimal) = Decimal(units - other.units)

    /** Redondea a cuatro decimales, mitad hacia arriba: 9.99 × 1.15 = 11.4885. */
    operator fun times(other: Decimal) = Decimal(
        value().multiply(other.value()).setScale(4, RoundingMode.HALF_UP).unscaledValue().toLong()
    )

    /**
     * Equality and ordering use units only, so Decimal.parse("1.5") equals Decimal.parse("1.50").
     */
    override fun compareTo(other: Decimal) = units.compareTo(other.units)
    override fun equals(other: Any?) = other is Decimal && other.units == units
    override fun hashCode() = units.hashCode()
    /**
     * toString is the SQL form, so string templates print four decimals, such as "3.0000".
     */
    override fun toString() = sql()

    /**
     * Scale 4 turns 15000 units into 1.5000.
     */
    private fun value() = BigDecimal.valueOf(units, 4)

    /** Siempre con cuatro decimales: "3.0000". */
    fun sql(): String = value().toPlainString()

    /** "$1,234.50" */
    fun money(): String = (if (units < 0) "-$" else "$") +
        DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).apply { roundingMode = RoundingMode.HALF_UP }.format(value().abs())

    companion object {
        val ZERO = Decimal(0)

        /** Un texto que no es número lanza NumberFormatException. */
        fun parse(text: String) = Decimal(BigDecimal(text.trim()).setScale(4, RoundingMode.HALF_UP).unscaledValue().toLong())
    }
}
