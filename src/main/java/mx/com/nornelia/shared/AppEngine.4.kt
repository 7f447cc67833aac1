package mx.com.nornelia.shared

class AppEngine(
    private val repo: Repositorio,
    private val stock: Stock,
    private val gestionProductos: GestionProductos
) {
    private var route = "inicio"
    private var active = "catalogos"
    private var data: Map<String, Any?> = emptyMap()
    private var filter: Map<String, Any?> = emptyMap()
    private var lastRows: List<Map<String, Any?>> = emptyList()
    private var lastTitle = ""
    private var lastColumns: List<Pair<String, String>> = emptyList()
    private val chatLog = mutableListOf<String>()
    private val reportCache = linkedMapOf<String, ReportData>()
    private var productoDraft: Map<String, Any?> = emptyMap()
    private var productoFoto = ""
    private var productoStock: List<Map<String, Any?>> = emptyList()
    private var productoStockError = ""

    private fun empresaProducto(): Int = int(filter, "empresa").takeIf { it > 0 } ?: repo.terminal.empresa
    private fun bodegaProducto(): Int {
        val seleccionada = int(filter, "bodega").takeIf { it > 0 }
        // Precedence: a selected bodega; otherwise the terminal's bodega when the empresa is the
        // terminal's own; otherwise the first bodega of that empresa. If that empresa has no
        // bodega, this throws.
        return seleccionada ?: if (empresaProducto() == repo.terminal.empresa) repo.terminal.bodega else
            int(repo.bodegas().firstOrNull { int(it, "idempresa") == empresaProducto() }
                ?: error("Selecciona una bodega de esa empresa"), "idbodega")
    }
    private fun guardarBorradorProducto(p: Map<String, Any?>) {
        val d = p["productoDraft"] as? Map<String, Any?> ?: return
        // The draft is merged only when its codigo matches the loaded product, so a form sent for
        // another product is ignored. Incoming keys win.
        if (text(d, "codigo") == text(productoDraft, "codigo")) productoDraft = productoDraft + d
    }
    private fun cargarFichaProducto(codigo: String, push: Boolean = true) {
        productoDraft = gestionProductos.obtener(codigo, empresaProducto(), bodegaProducto())
        productoFoto = repo.foto(text(productoDraft, "codigo"))
        // Cleared before the query so a failure never leaves the previous product's stock on
        // screen. On failure the stock stays empty and the error text is shown instead.
        productoStock = emptyList()
        productoStockError = ""
        try {
            productoStock = stock.sucursalesProducto(text(productoDraft, "codigo"))
        } catch (e: Exception) {
            productoStockError = e.message
                ?: "No se pudo consultar el inventario. No se mostrará un cero como existencia."
        }
        open("producto", productoDraft, push)
    }

    private fun list(title: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, action: String = "", key: String = ""): String {
        lastTitle = title
        lastRows = rows
        lastColumns = columns
        // Same screen, title and record id give the same key, so a rerun replaces its entry.
        val cacheKey = "$active:$route:$title:${text(data, "id")}"
        // Financial routes render as cards without totals or buttons, and only their cache entry
        // keeps the route.
        val financiero = route in setOf("credito", "monedero", "nota")
        reportCache[cacheKey] = ReportData(title, rows, columns, if (financiero) route else "")
        if (financiero) {
            return ReportesTarjetasUi.render(route, title, rows, columns, action, key, cacheKey, "")
        }
        val params = mapOf("reportKey" to cacheKey)
        val cols = columns.map { it.first }
        // Totales de las columnas numéricas conocidas; las que no se pueden sumar se omiten
        val totalesCols = cols.filter { it.lowercase() in setOf("importe", "vendido", "saldo", "compras", "pagos", "ingresos", "egresos", "cantidad") }
        // Blank cells count as zero. A column with any value that fails to parse is dropped by
        // runCatching instead of failing the report. For cantidad, trailing zeros and the point
        // are trimmed, so 12.50 becomes 12.5 and 3.00 becomes 3.
        val totales = totalesCols.mapNotNull { col ->
            runCatching { col to rows.fold(Decimal.ZERO) { acc, row -> acc.plus(Decimal.parse(text(row, col).ifBlank { "0" })) }.let { if (col == "cantidad") it.sql().trimEnd('0').trimEnd('.') else it.money() } }.getOrNull()
        }.joinToString(" · ") { "${it.first}: ${it.second}" }
        return "<div data-report-key='${Ui.esc(cacheKey)}'>" + Ui.title(title) +
            Ui.button("↻ Actualizar", "filtrar", filter, true) +
            Ui.button("⤓ CSV", "exportar", params, true) +
            Ui.button("Compartir HTML", "compartirReporte", params, true) +
            Ui.button("🖨 Imprimir / PDF", "imprimir", params, true) + Ui.note(totales) +
            Ui.table(rows, columns, action, key, true) + "</div>"
    }

    private fun logChat(texto: String) {
        chatLog.add("${today()} · $texto")
        // Keeps the newest 100 entries by dropping the oldest.
        while (chatLog.size > 100) chatLog.removeAt(0)
    }

    private fun filasReporte(report: ReportData, search: String): List<Map<String, Any?>> {
        var rows = report.rows
        if (search.isNotBlank()) rows = rows.filter { row -> row.values.any { searchKey("$it").contains(searchKey(search)) } }
        return rows
    }
    private fun tarjetas(title: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, action: String = "", key: String = ""): String {
        lastTitle = title; lastRows = rows; lastColumns = columns
        val cacheKey = "$active:$route:$title:${text(data, "id")}"
        reportCache[cacheKey] = ReportData(title, rows, columns, route)
        return ReportesTarjetasUi.render(route, title, rows, columns, action, key, cacheKey, filtroHtml())
    }
    private fun filtroHtml(): String {
        val fichaProducto = route in setOf("productos", "producto", "productoEditar")
        return FiltrosOperativos.panel(
            filter, repo.terminal, today(), repo.empresas(), repo.bodegas(),
            if (fichaProducto) emptyList() else repo.db.query(
                "SELECT DISTINCT idempresa,idbodega,nocaja FROM generalescaja ORDER BY idempresa,idbodega,nocaja"
            ),
            if (fichaProducto) emptyList() else repo.series(), fichaProducto,
            route in setOf("creditos", "monederos"), true
        )
    }
    /**
     * Missing dates default to today, hours to the whole day, and fechas to true when absent.
     */
    private fun filtro(): Filtro {
        repo.terminal
        return Filtro(
            text(filter, "desde").ifEmpty { today() }, text(filter, "hasta").ifEmpty { today() },
            int(filter, "empresa"), int(filter, "bodega"), int(filter, "caja"), int(filter, "serie"),
            bool(filter, "horas"), text(filter, "horaDesde").ifEmpty { "00:00:00" },
            text(filter, "horaHasta").ifEmpty { "23:59:59" }, bool(filter, "archivo"), int(filter, "corte"),
            if (filter.containsKey("fechas")) bool(filter, "fechas") else true, bool(filter, "corteFinal")
        )
    }
}
