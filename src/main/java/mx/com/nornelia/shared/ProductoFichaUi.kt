/*
 * Renders the product screens: the search box, the product sheet and the new-code form. Their
 * buttons send the current draft as event data, so the engine can rebuild the sheet from it.
 */
package mx.com.nornelia.shared

object ProductoFichaUi {
    fun buscador(texto: String) = Ui.card(
        Ui.form("productoBuscar", Ui.input("buscar", "Código o nombre", texto), "Buscar") +
            Ui.button("Nuevo producto", "productoNuevo", null, true)
    )

    fun ficha(draft: Map<String, Any?>, foto: String, stock: List<Map<String, Any?>>, stockError: String, empresa: Int, bodega: Int): String {
        // Without a code the sheet shows only a hint.
        if (draft.text("codigo").isBlank()) return Ui.note("Busca un producto por código o nombre.")
        // codigoOriginal, nuevo and nested maps or lists are left out. Each Boolean becomes a
        // switch and every other value a text input labelled with its key.
        val campos = draft.filterKeys { it !in setOf("codigoOriginal", "nuevo") }.filterValues { it !is Map<*, *> && it !is List<*> }
            .entries.joinToString("") { (k, v) -> if (v is Boolean) Ui.sw(k, k, v) else Ui.input(k, k, v) }
        // The stock buttons carry the code, empresa, bodega and the whole draft.
        val destino = mapOf("codigo" to draft.text("codigo"), "empresa" to empresa, "bodega" to bodega, "productoDraft" to draft)
        // Imagenes.uri answers "" for an empty or unrecognised photo, and then no image is shown.
        val imagen = Imagenes.uri(foto).let { if (it.isEmpty()) "" else "<img class='photo' src='${Ui.esc(it)}'>" }
        return Ui.card(imagen + Ui.button("Cambiar foto", "foto", mapOf("productoDraft" to draft), true)) +
            Ui.card(Ui.form("productoGuardar", campos + Ui.submit("Calcular", "productoCalcular"))) +
            Ui.card(Ui.title("Existencias") + Ui.note("Empresa $empresa · Bodega $bodega") +
                (if (stockError.isNotEmpty()) Ui.note(stockError) else Ui.table(stock, stock.firstOrNull()?.keys?.map { it to it }.orEmpty())) +
                Ui.button("Ajustar", "productoStockAjustar", destino, true) + Ui.button("Auditar", "productoStockAuditar", destino, true) +
                Ui.button("Regenerar inventario", "productoStockRegenerar", mapOf("productoDraft" to draft), true))
    }

    /**
     * The code field is marked required, and the extra buttons offer a suggested code or a scan.
     */
    fun codigoNuevo(codigo: String) = Ui.card(
        Ui.form("productoNuevoAceptar", Ui.input("codigo", "Código del producto nuevo", codigo, "text", true), "Continuar") +
            Ui.button("Sugerir código", "productoCodigoSugerido", null, true) + Ui.button("Escanear", "productoNuevoEscanear", null, true)
    )

    fun pagina(title: String, info: String, body: String) = Ui.page(title, info, "<div class='product-page'>$body</div>")
}
