/*
 * Renders the main menu: company lines, plan and device info, one tile per screen and a close
 * button.
 */
package mx.com.nornelia.shared

object MenuPrincipalUi {
    /**
     * Each pair is the "pantalla" value sent with "ir" and the tile's label; list order is tile
     * order.
     */
    private val pantallas = listOf("venta" to "Venta", "mesas" to "Mesas", "productos" to "Productos", "series" to "Resumen de series",
        "movimientos" to "Resumen de movimientos", "creditos" to "Créditos", "monederos" to "Monederos", "facturas" to "Facturas",
        "bitacora" to "Bitácora", "chat" to "Chat", "terminal" to "Terminal", "conexiones" to "Conexiones", "licencia" to "Licencia")

    /**
     * Company values are shown one per line in the map's order, with blank values skipped.
     */
    fun render(empresa: Map<String, Any?>, license: Map<String, Any?>, deviceId: String) =
        Ui.card(Ui.note(empresa.keys.map { empresa.text(it) }.filter { it.isNotBlank() }.joinToString("\n")) +
            Ui.note("Plan: ${license.text("tipo_plan")} · Vence: ${license.text("vence")}\nDispositivo: $deviceId")) +
            "<div class='tiles'>" + pantallas.joinToString("") { (p, l) -> Ui.button(l, "ir", mapOf("pantalla" to p)) } + "</div>" +
            Ui.button("Cerrar", "cerrarApp", null, true)

    fun pagina(title: String, info: String, body: String) = Ui.page(title, info, "<div class='menu-page'>$body</div>")
}
