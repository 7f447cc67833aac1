package mx.com.nornelia.shared

class GestionProductos(private val repo: Repositorio) {
    fun buscar(texto: String) = repo.db.query(
        "SELECT codigo,nombre FROM almacen WHERE COALESCE(codigodesactivado,0)=0 AND (codigo LIKE %s OR nombre LIKE %s) ORDER BY nombre LIMIT 10",
        "%$texto%", "%$texto%",
    )

    /** The code when [texto] is an existing product's code, else null. */
    fun confirmar(texto: String) =
        repo.db.query("SELECT codigo FROM almacen WHERE codigo=%s LIMIT 1", codigo(texto)).firstOrNull()?.text("codigo")

    /** The product with its price in that bodega (local price when the bodega uses one); codigoOriginal marks it as loaded. */
    fun obtener(codigo: String, empresa: Int, bodega: Int): Row = repo.db.query(
        "SELECT a.*,a.codigo codigoOriginal,CAST(IF(COALESCE(g.usapreciolocal,0)=1 AND p.precio>0,p.precio,a.precio) AS CHAR) preciobodega,%s empresa,%s bodega " +
            "FROM almacen a LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s " +
            "LEFT JOIN precios p ON p.codigo=a.codigo AND p.idempresa=%s AND p.idbodega=%s WHERE a.codigo=%s LIMIT 1",
        empresa, bodega, empresa, bodega, empresa, bodega, codigo(codigo),
    ).firstOrNull() ?: error("No se encontró el producto $codigo")

    fun nuevo(codigo: String): Row {
        val c = codigo(codigo)
        require(confirmar(c) == null) { "El código $c ya existe" }
        return mapOf("codigo" to c, "nombre" to "", "descripcion" to "", "precio" to "0", "nuevo" to true)
    }

    /** Inserts or updates the product from [draft] with permission [EDITAR]; answers its code. */
    fun guardar(draft: Map<String, Any?>, autorizacion: String): String {
        repo.autorizar(EDITAR, autorizacion)
        val c = codigo(draft.text("codigo"))
        repo.db.execute(
            "INSERT INTO almacen(codigo,nombre,descripcion,precio,linea,modelo,clavedeunidadsat,claveproductosat,productofraccionario) " +
                "VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s) ON DUPLICATE KEY UPDATE nombre=VALUES(nombre),descripcion=VALUES(descripcion)," +
                "precio=VALUES(precio),linea=VALUES(linea),modelo=VALUES(modelo),clavedeunidadsat=VALUES(clavedeunidadsat)," +
                "claveproductosat=VALUES(claveproductosat),productofraccionario=VALUES(productofraccionario)",
            c, draft.text("nombre"), draft.text("descripcion").ifBlank { draft.text("nombre") }, decimal(draft.text("precio")).sql(),
            draft.int("linea"), draft.int("modelo"), draft.text("clavedeunidadsat"), draft.text("claveproductosat"),
            draft.bool("productofraccionario"),
        )
        repo.bitacora(if (draft.bool("nuevo")) "ALTA PRODUCTO MOVIL" else "EDITAR PRODUCTO MOVIL", c)
        return c
    }

    companion object {
        const val EDITAR = 47

        /** Trimmed; short numeric codes are padded with zeros to five digits ("42" → "00042"). */
        fun codigo(texto: String) = texto.trim().let { if (it.length in 1..4 && it.all(Char::isDigit)) it.padStart(5, '0') else it }

        /** A blank quantity counts as zero. */
        fun decimal(texto: String) = Decimal.parse(texto.trim().ifBlank { "0" })
    }
}
