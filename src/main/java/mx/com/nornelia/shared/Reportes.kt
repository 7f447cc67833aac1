package mx.com.nornelia.shared

class Reportes(private val db: Database) {
    // The archive keeps the same tables with a "2" suffix.
    private fun tabla(nombre: String, archivo: Boolean) = if (archivo) "${nombre}2" else nombre

    // Dates and hours filter when fechas / horas are on; a zero empresa, bodega, caja, serie or corte takes all.
    private fun filtrar(sql: String, f: Filtro, vararg antes: Any?, fecha: String = "fecha", hora: String = "hora", empresa: String = "empresa", fin: String = "") =
        db.query(
            "$sql (%s=0 OR $fecha BETWEEN %s AND %s) AND (%s=0 OR $hora BETWEEN %s AND %s) AND (%s=0 OR $empresa=%s) AND (%s=0 OR bodega=%s) AND (%s=0 OR caja=%s) AND (%s=0 OR serie=%s) AND (%s=0 OR corte=%s) $fin",
            *antes, f.fechas, f.desde, f.hasta, f.horas, f.horaDesde, f.horaHasta, f.empresa, f.empresa,
            f.bodega, f.bodega, f.caja, f.caja, f.serie, f.serie, f.corte, f.corte
        )

    fun movimientos(filtro: Filtro, clave: String): List<Row> =
        filtrar("SELECT * FROM ${tabla("movimientos", filtro.archivo)} WHERE tipo=%s AND", filtro, clave, fin = "ORDER BY fecha, hora")

    fun series(filtro: Filtro): List<Row> = filtrar(
        "SELECT serie, COUNT(DISTINCT foliounico) notas, SUM(cantidad*vendido) importe FROM ${tabla("ventas", filtro.archivo)} WHERE",
        filtro, fin = "GROUP BY serie ORDER BY serie"
    )

    fun pagosSeries(filtro: Filtro): List<Row> = filtrar(
        "SELECT serie, movimiento, SUM(importe) importe FROM ${tabla("pagos", filtro.archivo)} WHERE",
        filtro, fin = "GROUP BY serie, movimiento ORDER BY serie, movimiento"
    )

    fun bitacora(filtro: Filtro): List<Row> = filtrar("SELECT * FROM bitacora WHERE", filtro, fin = "ORDER BY fecha, hora")

    fun facturas(filtro: Filtro): List<Row> = filtrar(
        "SELECT * FROM ${tabla("documentos", filtro.archivo)} WHERE", filtro,
        fecha = "DATE(timbrado)", hora = "TIME(timbrado)", empresa = "idempresa", fin = "ORDER BY timbrado"
    )

    fun creditos(soloSaldo: Boolean): List<Row> = db.query(
        "SELECT cliente, SUM(cargo) cargos, SUM(abono) abonos, SUM(cargo-abono) saldo, DATEDIFF(CURDATE(),MIN(fecha)) diferencia_dias, " +
            "MIN(IF(cargo>0,fecha,NULL)) primer_cargo, MAX(IF(cargo>0,fecha,NULL)) ultimo_cargo, MIN(IF(abono>0,fecha,NULL)) primer_abono, " +
            "MAX(IF(abono>0,fecha,NULL)) ultimo_abono FROM creditos WHERE cancelado=0 GROUP BY cliente HAVING %s=0 OR saldo<>0 ORDER BY cliente",
        soloSaldo
    )

    fun credito(cliente: Int): List<Row> = db.query("SELECT * FROM creditos WHERE cliente=%s ORDER BY fecha, hora", cliente)

    // monedero rows are tipo 'I' (ingreso) or 'E' (egreso).
    fun monederos(soloSaldo: Boolean): List<Row> = db.query(
        "SELECT cliente, foliounicomonedero, SUM(IF(tipo='I',importe,0)) ingreso, SUM(IF(tipo='E',importe,0)) egreso, " +
            "SUM(IF(tipo='E',-importe,importe)) saldo FROM monedero GROUP BY cliente, foliounicomonedero HAVING %s=0 OR saldo<>0 ORDER BY cliente",
        soloSaldo
    )

    fun monedero(folio: String, egresos: Boolean): List<Row> =
        db.query("SELECT * FROM monedero WHERE foliounicomonedero=%s AND tipo=%s ORDER BY fecha", folio, if (egresos) "E" else "I")

    fun nota(folio: String, archivo: Boolean): List<Row> = db.query(
        "SELECT codigo, descripcion, cantidad, vendido, cantidad*vendido importe FROM ${tabla("ventas", archivo)} WHERE foliounico=%s", folio
    )

    fun pagosNota(folio: String, archivo: Boolean): List<Row> =
        db.query("SELECT fecha, documento, movimiento, importe FROM ${tabla("pagos", archivo)} WHERE foliounico=%s ORDER BY fecha", folio)

    fun xml(id: Int, archivo: Boolean): String = db.query("SELECT xml FROM ${tabla("documentos", archivo)} WHERE id=%s", id).single().text("xml")
}
