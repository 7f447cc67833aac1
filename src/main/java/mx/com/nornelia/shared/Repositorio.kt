package mx.com.nornelia.shared

class Repositorio(val db: Database) {
    var terminal = Terminal(1, 1, 1, 1)
    var empleado: Empleado? = null
    var mesa: Int? = null
    var comensal = 1
        private set

    fun entrar(pin: String) {
        val e = db.query("SELECT id,nombre FROM empleados WHERE clave=%s AND activo=1 LIMIT 1", pin).firstOrNull()
            ?: error("Clave de empleado no válida o inactiva")
        empleado = Empleado(e.long("id"), e.text("nombre"))
    }

    fun cerrarSesion() {
        empleado = null
        mesa = null
        comensal = 1
    }

    fun empresas() = db.query("SELECT id idempresa,empresa FROM generales ORDER BY id")

    fun bodegas() = db.query("SELECT idempresa,idbodega,nombrebodega FROM generalesbodega ORDER BY idempresa,idbodega")

    fun series() = db.query("SELECT serie,descripcion FROM series ORDER BY serie")

    fun producto(codigo: String): Row = db.query("SELECT * FROM almacen WHERE codigo=%s LIMIT 1", codigo).firstOrNull()
        ?: error("No se encontró el producto $codigo")

    fun foto(codigo: String) =
        db.query("SELECT TO_BASE64(foto) foto FROM fotosmercancia WHERE codigo=%s LIMIT 1", codigo).firstOrNull()?.text("foto").orEmpty()

    /** Passes when the logged employee, or the active employee whose key is [clave], holds [permiso]. */
    fun autorizar(permiso: Int, clave: String = "") {
        if (db.query(
                "SELECT 1 FROM permisos p JOIN empleados e ON e.id=p.idempleado WHERE p.permiso=%s AND e.activo=1 AND (e.id=%s OR (e.clave=%s AND e.clave<>'')) LIMIT 1",
                permiso, empleado?.id ?: 0, clave,
            ).isNotEmpty()) return
        check(clave.isNotBlank()) { "Esta operación requiere autorización (permiso $permiso)" }
        error("La clave no tiene el permiso $permiso")
    }

    fun bitacora(resumen: String, detalle: String) {
        db.execute(
            "INSERT INTO bitacora(fecha,hora,autorizo,empresa,bodega,caja,resumen,detalle) VALUES(CURDATE(),CURTIME(),%s,%s,%s,%s,%s,%s)",
            empleado?.id ?: 0, terminal.empresa, terminal.bodega, terminal.caja, resumen, detalle,
        )
    }

    fun datosEmpresa(): Row = db.query("SELECT id,empresa FROM generales WHERE id=%s LIMIT 1", terminal.empresa)
        .firstOrNull() ?: emptyMap()

    fun codigoLibre() = db.query(
        "SELECT COALESCE(MAX(CAST(codigo AS UNSIGNED)),0)+1 codigo FROM almacen WHERE codigo REGEXP '^[0-9]+$'"
    ).single().text("codigo").padStart(5, '0')

    fun mesas() = db.query(
        "SELECT m.numeromesa,m.nombre,m.reservada,m.mesa_logica,m.comensales,e.nombre nombre_mesero,COUNT(v.id)=0 libre," +
            "COALESCE(TIMESTAMPDIFF(MINUTE,MIN(TIMESTAMP(v.fecha,v.hora)),NOW()),0) minutos,COUNT(v.id) platillos," +
            "CAST(COALESCE(SUM(v.importe),0) AS CHAR) total,COALESCE(SUM(v.servido=0),0) por_servir,COALESCE(SUM(v.comandado=0),0) por_imprimir " +
            "FROM mesas m LEFT JOIN empleados e ON e.id=m.idmesero LEFT JOIN ventastemp v ON v.mesaocupada=m.mesa_logica " +
            "AND v.idempresa=m.idempresa AND v.numeroalmacen=m.idbodega AND v.folioespera=0 " +
            "WHERE m.idempresa=%s AND m.idbodega=%s GROUP BY m.numeromesa ORDER BY m.numeromesa",
        terminal.empresa, terminal.bodega,
    )

    fun seleccionarMesa(numero: Int) {
        mesa = numero
        comensal = 1
    }

    fun seleccionarComensal(numero: Int) {
        comensal = numero
    }

    /** The open lines of the selected table; table 0 is the bar of this till. */
    fun carrito() = db.query(
        "SELECT id i,codigo,descripcion,numeroclientemesa cliente,CAST(cantidad AS CHAR) cantidad,CAST(preciovendido AS CHAR) precio," +
            "CAST(importe AS CHAR) importe,notaderestaurant nota,comandado,servido FROM ventastemp WHERE idempresa=%s AND numeroalmacen=%s " +
            "AND mesaocupada=%s AND folioespera=0 AND (mesaocupada>0 OR nocaja=%s) ORDER BY id",
        terminal.empresa, terminal.bodega, mesa ?: 0, terminal.caja,
    )

    fun agregar(codigo: String, cantidad: String, nota: String, comensal: Int) {
        val e = checkNotNull(empleado) { "Inicia sesión" }
        val c = Decimal.parse(cantidad).sql()
        check(int(db.execute(
            "INSERT INTO ventastemp(fecha,hora,idempresa,numeroalmacen,nocaja,serieticket,mesaocupada,numeroclientemesa,clavevendedor,clavecajero," +
                "codigo,descripcion,unidad,linea,cantidad,precio,preciovendido,importe,notaderestaurant,folioespera,formulario) " +
                "SELECT CURDATE(),CURTIME(),%s,%s,%s,%s,%s,%s,%s,%s,codigo,descripcion,kgmpza,linea,%s,precio,precio,precio*%s,%s,0,0 FROM almacen WHERE codigo=%s",
            terminal.empresa, terminal.bodega, terminal.caja, terminal.serie, mesa ?: 0, comensal, e.id, e.id, c, c, nota, codigo,
        ), "filas") == 1) { "No se encontró el producto $codigo" }
    }

    /** Lowering a line already sent to the kitchen needs permission [CANCELAR] and is logged with its reason. */
    fun cambiarPartida(i: Long, cantidad: String, clave: String = "", motivo: String = "") {
        val p = carrito().firstOrNull { it.long("i") == i } ?: error("Partida no encontrada")
        val nueva = Decimal.parse(cantidad)
        if (p.bool("comandado") && nueva < Decimal.parse(p.text("cantidad"))) {
            autorizar(CANCELAR, clave)
            bitacora("CANCELAR PARTIDA MOVIL", "${p.text("codigo")} ${p.text("cantidad")} -> ${nueva.sql()} $motivo")
        }
        if (nueva == Decimal.ZERO) db.execute("DELETE FROM ventastemp WHERE id=%s", i)
        else db.execute("UPDATE ventastemp SET cantidad=%s,importe=preciovendido*%s WHERE id=%s", nueva.sql(), nueva.sql(), i)
    }

    fun editarNota(i: Long, nota: String) {
        db.execute("UPDATE ventastemp SET notaderestaurant=%s WHERE id=%s", nota, i)
    }

    fun marcarServido(i: Long, servido: Boolean) {
        db.execute("UPDATE ventastemp SET servido=%s WHERE id=%s", servido, i)
    }

    fun destinoCocina() = db.query(
        "SELECT impresoracocina FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
        terminal.empresa, terminal.bodega, terminal.caja,
    ).firstOrNull()?.text("impresoracocina").orEmpty().ifBlank { error("Esta caja no tiene impresora de cocina") }

    /** Confirms the logged employee is still active and, when [clave] is given, that it is theirs. */
    fun confirmarClaveActual(clave: String) {
        val e = checkNotNull(empleado) { "Inicia sesión" }
        check(db.query("SELECT 1 FROM empleados WHERE id=%s AND activo=1 AND (%s='' OR clave=%s)", e.id, clave, clave).isNotEmpty()) {
            "La clave anterior cambió o ya no está activa. Inicia sesión nuevamente."
        }
    }

    /** Builds the kitchen order for [modo] (pendientes, todo, enviadas), signs it with [firma] and marks its lines sent. */
    fun solicitarComanda(id: String, destino: String, servicio: String, modo: String, firma: (String) -> String): Map<String, Any?> {
        val partidas = carrito().filter { modo == "todo" || it.bool("comandado") == (modo == "enviadas") }
        require(partidas.isNotEmpty()) { "No hay productos para imprimir" }
        val cuerpo = mapOf(
            "id" to id, "destino" to destino, "servicio" to servicio, "mesa" to (mesa ?: 0), "caja" to terminal.caja,
            "mesero" to empleado?.nombre.orEmpty(), "partidas" to partidas,
        )
        partidas.forEach { db.execute("UPDATE ventastemp SET comandado=1 WHERE id=%s", it.long("i")) }
        return cuerpo + mapOf("firma" to firma(Json.stringify(cuerpo)))
    }

    fun lineas(fotos: Boolean) = db.query(
        "SELECT CAST(numero AS CHAR) codigo,descripcion nombre,IF(%s,TO_BASE64(foto),'') foto FROM lineas ORDER BY descripcion", fotos,
    )

    fun modelos(linea: Int, fotos: Boolean) = db.query(
        "SELECT CAST(numero AS CHAR) codigo,descripcion nombre,IF(%s,TO_BASE64(foto),'') foto FROM modelos WHERE linea=%s ORDER BY descripcion",
        fotos, linea,
    )

    fun productos(linea: Int, modelo: Int, buscar: String, pagina: Int, fotos: Boolean) = db.query(
        "SELECT a.codigo,a.nombre,CAST(a.precio AS CHAR) precio,IF(%s,TO_BASE64(f.foto),'') foto FROM almacen a " +
            "LEFT JOIN fotosmercancia f ON f.codigo=a.codigo WHERE COALESCE(a.codigodesactivado,0)=0 AND (%s=0 OR a.linea=%s) " +
            "AND (%s=0 OR a.modelo=%s) AND (a.codigo=%s OR a.nombre LIKE %s) ORDER BY a.nombre LIMIT 30 OFFSET ${(maxOf(pagina, 1) - 1) * 30}",
        fotos, linea, linea, modelo, modelo, buscar, "%$buscar%",
    )

    companion object {
        const val CANCELAR = 40
    }
}
