/*
 * Groups the report filter values in one immutable data class: date and hour ranges, numeric
 * selectors and boolean switches.
 */
package mx.com.nornelia.shared

data class Filtro(
    val desde: String, val hasta: String, val empresa: Int, val bodega: Int, val caja: Int, val serie: Int,
    val horas: Boolean, val horaDesde: String, val horaHasta: String, val archivo: Boolean, val corte: Int,
    val fechas: Boolean, val corteFinal: Boolean
)
