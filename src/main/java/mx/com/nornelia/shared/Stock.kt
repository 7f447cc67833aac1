package mx.com.nornelia.shared

/** Movements live in movimientosinventario; inventariod1 (the "D1" inventory) holds their sum per product and bodega. */
class Stock(private val repo: Repositorio) {
    private val db get() = repo.db

    private fun cantidad(valor: String) = Decimal.parse(valor.ifBlank { "0" }).sql().trimEnd('0').trimEnd('.')

    /**
     * The movements of [codigo] in that bodega summed by concept, plus "total": the D1 figure when [d1], else the
     * sum of the movements (both agree after regenerar()).
     */
    fun detalle(codigo: String, empresa: Int, bodega: Int, d1: Boolean = true): Map<String, String> {
        val conceptos = db.query(
            "SELECT concepto,CAST(SUM(cantidad) AS CHAR) cantidad FROM movimientosinventario WHERE codigo=%s AND idempresa=%s AND idbodega=%s GROUP BY concepto ORDER BY concepto",
            codigo, empresa, bodega,
        ).associate { it.text("concepto") to cantidad(it.text("cantidad")) }
        val total = if (d1) db.query(
            "SELECT CAST(existencia AS CHAR) existencia FROM inventariod1 WHERE codigo=%s AND idempresa=%s AND idbodega=%s",
            codigo, empresa, bodega,
        ).firstOrNull()?.text("existencia").orEmpty()
        else conceptos.values.fold(Decimal.ZERO) { t, v -> t + Decimal.parse(v) }.sql()
        return conceptos + mapOf("total" to cantidad(total))
    }

    /** Records encontrado − esperado as an AJUSTE movement and in D1, and marks the product inventariado. */
    fun ajustar(codigo: String, encontrado: String, esperado: String, clave: String, empresa: Int = repo.terminal.empresa, bodega: Int = repo.terminal.bodega) {
        repo.autorizar(45, clave)
        val diferencia = (Decimal.parse(encontrado) - Decimal.parse(esperado)).sql()
        db.execute(
            "INSERT INTO movimientosinventario(fecha,codigo,idempresa,idbodega,concepto,cantidad,idempleado) VALUES(NOW(),%s,%s,%s,'AJUSTE',%s,%s)",
            codigo, empresa, bodega, diferencia, repo.empleado?.id ?: 0,
        )
        db.execute(
            "INSERT INTO inventariod1(codigo,idempresa,idbodega,existencia) VALUES(%s,%s,%s,%s) ON DUPLICATE KEY UPDATE existencia=existencia+VALUES(existencia)",
            codigo, empresa, bodega, diferencia,
        )
        db.execute("UPDATE almacen SET inventariado=1 WHERE codigo=%s", codigo)
    }

    /** Rebuilds D1 from the recorded movements. */
    fun regenerar() {
        db.execute("DELETE FROM inventariod1")
        db.execute(
            "INSERT INTO inventariod1(codigo,idempresa,idbodega,existencia) SELECT codigo,idempresa,idbodega,SUM(cantidad) FROM movimientosinventario GROUP BY codigo,idempresa,idbodega"
        )
    }

    fun listo() = db.query("SELECT 1 FROM inventariod1 LIMIT 1").isNotEmpty()

    /** Stock of [codigo] per bodega; with [todas] also the bodegas that have no D1 row. */
    fun sucursales(codigo: String, todas: Boolean) = db.query(
        "SELECT g.idempresa empresa,g.idbodega bodega,g.nombrebodega nombre,CAST(COALESCE(i.existencia,0) AS CHAR) stock," +
            "COALESCE(a.kgmpza,'') compuesta FROM generalesbodega g " +
            "LEFT JOIN inventariod1 i ON i.codigo=%s AND i.idempresa=g.idempresa AND i.idbodega=g.idbodega " +
            "LEFT JOIN almacen a ON a.codigo=%s WHERE %s OR i.codigo IS NOT NULL ORDER BY g.idempresa,g.idbodega",
        codigo, codigo, todas,
    ).map { val s = cantidad(it.text("stock")); it + mapOf("stock" to s, "compuesta" to "$s ${it.text("compuesta")}") }

    fun sucursalesProducto(codigo: String) = sucursales(codigo, true)

    /** Marks [codigo] inventariado with this bodega's current stock, and logs it. */
    fun auditar(codigo: String, clave: String) {
        repo.autorizar(45, clave)
        val total = detalle(codigo, repo.terminal.empresa, repo.terminal.bodega).getValue("total")
        db.execute("UPDATE almacen SET inventariado=1 WHERE codigo=%s", codigo)
        repo.bitacora("AUDITAR INVENTARIO MOVIL", "$codigo existencia $total")
    }
}
