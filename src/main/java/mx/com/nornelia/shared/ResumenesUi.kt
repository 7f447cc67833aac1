package mx.com.nornelia.shared

object ResumenesUi {
    data class Opcion(val key: String, val label: String)

    val opciones = listOf(Opcion("resumen", "Resumen del filtro"), Opcion("ventas", "Ventas"), Opcion("pagos", "Pagos"),
        Opcion("entradas", "Entradas"), Opcion("salidas", "Salidas"))

    fun config(text: String): Map<String, Any?> {
        val activas = text.split(',').map { it.trim() }.toSet()
        return opciones.associate { it.key to (it.key in activas) }
    }

    fun compacta(map: Map<String, Any?>) = opciones.filter { map.bool(it.key) }.joinToString(",") { it.key }

    private fun tabla(rows: List<Map<String, Any?>>) = Ui.table(rows, rows.firstOrNull()?.keys?.map { it to it }.orEmpty())

    fun documento(opciones: Map<String, Any?>, secciones: Map<String, List<Map<String, Any?>>>, resumen: String, fecha: String) =
        Ui.document("Resumen de movimientos", Ui.note(if (opciones.bool("resumen")) "$fecha\n$resumen" else fecha) +
            this.opciones.filter { it.key in secciones }.joinToString("") { Ui.title(it.label) + tabla(secciones.getValue(it.key)) })

    fun series(series: List<Map<String, Any?>>, pagos: List<Map<String, Any?>>, filtroHtml: String, resumen: String, actualizado: String) =
        filtroHtml + Ui.note("$resumen\n$actualizado") + Ui.card(Ui.title("Ventas por serie") + tabla(series)) +
            Ui.card(Ui.title("Pagos por serie") + tabla(pagos))

    fun movimientos(opciones: Map<String, Any?>, filtroHtml: String, resumen: String) = filtroHtml + Ui.note(resumen) +
        Ui.card(Ui.form("movimientosReporte", this.opciones.joinToString("") { Ui.sw(it.key, it.label, opciones.bool(it.key)) } +
            Ui.submit("Compartir", "movimientosCompartir"), "Ver resumen"))
}
