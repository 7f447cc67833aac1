/*
 * Builds the filter form for operational screens and merges the submitted values back. panel
 * prefills selects, dates and switches from the current filter map, and the form sends
 * "filtrosAplicar". aplicar overlays the submitted values and fills blank dates with today.
 */
package mx.com.nornelia.shared

object FiltrosOperativos {
    fun panel(filter: Map<String, Any?>, terminal: Terminal, today: String, empresas: List<Map<String, Any?>>, bodegas: List<Map<String, Any?>>,
              cajas: List<Map<String, Any?>>, series: List<Map<String, Any?>>, fichaProducto: Boolean, saldo: Boolean, fechas: Boolean): String {
        val todas = listOf("0" to "Todas")
        // In product-sheet mode there is no "Todas" option, and a blank value defaults to the
        // terminal's own id; otherwise it defaults to "0". For example, a blank empresa with
        // terminal.empresa 2 selects "2".
        fun sel(name: String, label: String, options: List<Pair<String, String>>, propio: Int) =
            Ui.select(name, label, (if (fichaProducto) emptyList() else todas) + options, filter.text(name).ifBlank { if (fichaProducto) "$propio" else "0" })
        var campos = sel("empresa", "Empresa", empresas.map { it.text("idempresa") to "${it.text("idempresa")} ${it.text("empresa")}" }, terminal.empresa) +
            sel("bodega", "Bodega", bodegas.map { it.text("idbodega") to "${it.text("idempresa")} / ${it.text("idbodega")} ${it.text("nombrebodega")}" }, terminal.bodega)
        if (!fichaProducto) {
            // The "fechas" switch starts on when the filter has no such key, so a fresh filter is
            // limited to dates.
            if (fechas) campos += Ui.sw("fechas", "Por fechas", !filter.containsKey("fechas") || filter.bool("fechas")) +
                Ui.input("desde", "Desde", filter.text("desde").ifBlank { today }, "date") + Ui.input("hasta", "Hasta", filter.text("hasta").ifBlank { today }, "date") +
                Ui.sw("horas", "Por horas", filter.bool("horas")) + Ui.input("horaDesde", "Hora desde", filter.text("horaDesde"), "time") +
                Ui.input("horaHasta", "Hora hasta", filter.text("horaHasta"), "time")
            // distinct collapses repeated nocaja values so each register number appears once.
            campos += sel("caja", "Caja", cajas.map { it.text("nocaja") }.distinct().map { it to it }, terminal.caja) +
                sel("serie", "Serie", series.map { it.text("serie") to "${it.text("serie")} ${it.text("descripcion")}" }, terminal.serie) +
                Ui.input("corte", "Corte", filter.text("corte"), "number") + Ui.sw("corteFinal", "Corte final", filter.bool("corteFinal")) +
                Ui.sw("archivo", "Archivo", filter.bool("archivo"))
        }
        // The saldo switch is added in both modes.
        if (saldo) campos += Ui.sw("soloSaldo", "Solo con saldo", filter.bool("soloSaldo"))
        return Ui.card(Ui.form("filtrosAplicar", campos, "Aplicar filtros"))
    }

    fun aplicar(filter: Map<String, Any?>, value: Map<String, Any?>, today: String): Map<String, Any?> {
        // Submitted keys override the old filter, and keys not submitted keep their old values.
        val r = filter + value
        // A blank desde or hasta becomes today, while a filled one is kept.
        return r + listOf("desde", "hasta").associateWith { r.text(it).ifBlank { today } }
    }
}
