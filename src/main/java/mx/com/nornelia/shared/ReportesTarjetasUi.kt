package mx.com.nornelia.shared

object ReportesTarjetasUi {
    private fun tarjetas(tipo: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, action: String, key: String) =
        "<div class='cards $tipo'>" + rows.joinToString("") { row ->
            Ui.card(Ui.note(columns.joinToString("\n") { (c, l) -> if (l.isBlank()) row.text(c) else "$l: ${row.text(c)}" }) +
                if (action.isBlank()) "" else Ui.button("Ver", action, mapOf("id" to row[key]), true))
        } + "</div>"

    fun render(route: String, title: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, action: String, key: String, cacheKey: String, filtroHtml: String) =
        filtroHtml + "<div data-report-key='${Ui.esc(cacheKey)}'>" + Ui.title(title) +
            (if (filtroHtml.isBlank()) "" else Ui.button("Ver documento", "reporteHtml", mapOf("reportKey" to cacheKey), true)) +
            tarjetas(route, rows, columns, action, key) + "</div>"

    fun documento(tipo: String, title: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, datosEmpresa: Map<String, Any?>, resumen: String, fecha: String) =
        Ui.document(title, Ui.note(datosEmpresa.keys.map { datosEmpresa.text(it) }.filter { it.isNotBlank() }.joinToString("\n")) +
            Ui.title(title) + Ui.note("$resumen\n$fecha") + tarjetas(tipo, rows, columns, "", ""))
}
