package mx.com.nornelia.shared

// This excerpt is part three of six of the AppEngine class. It covers the startup update,
// the connection, the product sheet and photo flow, the movement options and the report filter summary.
// Members used here but declared in other parts:
//   private fun call(op: String, p: Map<String, Any?>): String
//   private fun get(key: String): String
//   private fun set(key: String, value: String)
//   private fun today(): String
//   private fun open(to: String, args: Map<String, Any?> = ..., push: Boolean = ...)
//   private fun cargarFichaProducto(codigo: String, push: Boolean)
//   private fun render(): String
//   private class ReportData
class AppEngine(
    private val repo: Repositorio
) {
    private val gestionProductos: GestionProductos = GestionProductos(repo)
    private var active = ""
    private var update: Map<String, Any?> = emptyMap()
    private val history = mutableListOf<Pair<String, Map<String, Any?>>>()
    private var mensaje: String? = null
    private var productoDraft: Map<String, Any?> = emptyMap()
    private var filter: Map<String, Any?> = emptyMap()
    private val reportCache = linkedMapOf<String, ReportData>()
    private var productoFoto: String? = null
    private var fotoProductoDestino: Map<String, Any?> = emptyMap()
    private var imagenResultados: List<Map<String, Any?>> = emptyList()
    private var imagenBuscando = false
    private var imagenBusqueda: String = ""
    private var imagenSeleccionada: String? = null
    private var movimientosOpciones: Map<String, Any?> = emptyMap()

    fun recibirActualizacionInicio(texto: String): String? {
        val remota = Json.obj(texto)
        // Valida antes de guardar; una respuesta corrupta no debe volverse estado persistente.
        val versionRemota = text(remota, "version")
        val versionValida = versionRemota.isNotBlank()
        // A blank version throws here, before `update` or the cache change, so the previous update
        // data stays in effect.
        require(versionValida)
        Actualizaciones.comparar(text(remota, "version"), "1.0.1")
        update = remota
        set("update_cache", Json.stringify(remota))
        // Only a mandatory update opens its screen, without a history entry, and returns the
        // rendered view; otherwise the caller gets null.
        return if (Actualizaciones.obligatoria(update)) { open("actualizacion", update, false); render() } else null
    }


    private fun connect(cfg: Map<String, Any?>, comprobar: Boolean = false, permitirOffline: Boolean = false) {
        // The remote call runs before any state is cleared, so if it throws, the previous
        // session's history, cache and profile stay intact.
        val conexion = Json.obj(call("iniciar", cfg + mapOf("comprobar" to comprobar)))
        // Screens and cached reports from the previous profile must not carry over to the new one.
        history.clear()
        reportCache.clear()
        repo.cerrarSesion()
        active = text(cfg, "id")
        set("active", active)
        repo.empleado = null
        repo.mesa = null
        // The saved terminal is restored only when this profile has one stored.
        val localText = get("terminal_$active").takeIf { it.isNotBlank() }
        if (localText != null) {
            val local = Json.obj(localText)
            repo.terminal = Terminal(
                int(local, "empresa", 1), int(local, "bodega", 1), int(local, "caja", 1),
                int(local, "serie", 1)
            )
        }
        // When offline is not allowed, connect stops here, before login, so the stored key is not
        // tried.
        if (bool(conexion, "fuera_linea") && !permitirOffline) {
            open("continuarOffline", cfg, false)
            return
        }
        // Login is opened first, so a failed automatic entry leaves the user on the login screen.
        open("login", push = false)
        val acceso = get("acceso_$active").takeIf { it.isNotBlank() }?.let(Json::obj)
        if (acceso != null) {
            // Intenta entrar de nuevo con la clave guardada para este perfil.
            val entrado = runCatching {
                repo.entrar(text(acceso, "pin"))
                call(
                    "rutaEmpleadoActual",
                    mapOf("id" to checkNotNull(repo.empleado).id)
                )
                open("menu", push = false)
            }
            // Any failure, including no employee after entering, discards the stored key; the
            // blank value makes the next connect skip automatic entry.
            if (entrado.isFailure) {
                set("acceso_$active", "")
                mensaje = "La clave anterior cambió o ya no está activa. Inicia sesión nuevamente."
            }
        }
    }

    private fun guardarFichaProducto(autorizacion: String) {
        try {
            cargarFichaProducto(gestionProductos.guardar(productoDraft, autorizacion), false)
            mensaje = "Producto guardado correctamente."
        } catch (e: IllegalStateException) {
            // Sin clave, pide la autorización en lugar de fallar.
            if (autorizacion.isBlank() && e.message?.startsWith("Esta operación requiere autorización") == true) {
                open(
                    "productoAutorizar",
                    mapOf(
                        "accion" to "guardar",
                        "titulo" to if (bool(productoDraft, "nuevo")) "Nuevo producto" else "Editar producto"
                    )
                )
                return
            }
            throw e
        }
    }

    private fun iniciarFotoProducto(autorizacion: String) {
        try {
            repo.autorizar(47, autorizacion)
        } catch (e: IllegalStateException) {
            // Sin clave, pide la autorización en lugar de fallar.
            if (autorizacion.isBlank() && e.message?.startsWith("Esta operación requiere autorización") == true) {
                open("productoAutorizar", mapOf("accion" to "foto", "titulo" to "Cambiar imagen"))
                return
            }
            throw e
        }
        val empleado = checkNotNull(repo.empleado)
        // This snapshot lets the later save check that the profile, employee and product are still
        // the same ones.
        fotoProductoDestino = mapOf(
            "codigo" to text(productoDraft, "codigo"),
            "perfil" to active,
            "empleado" to empleado.id
        )
        require(text(fotoProductoDestino, "codigo").isNotBlank())
        // The picker starts from the current photo, with no results left from an earlier search.
        imagenSeleccionada = productoFoto
        imagenResultados = emptyList()
        imagenBuscando = false
        open("productoImagen")
    }

    private fun validarDestinoImagen() {
        if (text(fotoProductoDestino, "perfil") == active &&
            long(fotoProductoDestino, "empleado") == checkNotNull(repo.empleado).id
        ) {
            require(text(fotoProductoDestino, "codigo") == text(productoDraft, "codigo")) { "Selecciona nuevamente el producto" }
            return
        }
        // Rechaza la imagen si cambió el perfil o el empleado desde que se eligió el producto.
        throw IllegalArgumentException("La sesión cambió. Selecciona nuevamente el producto y su imagen")
    }

    private fun guardarImagenProducto(imagen: String) {
        validarDestinoImagen()
        require(Imagenes.uri(imagen).isNotBlank()) { "Imagen no compatible" }
        val codigo = text(fotoProductoDestino, "codigo")
        // In MySQL, an UPDATE can report zero affected rows when the stored photo is identical, so
        // existence is checked before inserting to keep one row per code.
        if (int(repo.db.execute("UPDATE fotosmercancia SET foto=FROM_BASE64(%s) WHERE codigo=%s", imagen, codigo),
                "filas") == 0 &&
            repo.db.query("SELECT codigo FROM fotosmercancia WHERE codigo=%s LIMIT 1", codigo).isEmpty()
        ) {
            repo.db.execute("INSERT INTO fotosmercancia(codigo,foto) VALUES(%s,FROM_BASE64(%s))", codigo, imagen)
        }
        repo.bitacora("CAMBIAR FOTO PRODUCTO MOVIL", codigo)
        // Clearing the destination ends this photo flow.
        fotoProductoDestino = emptyMap()
        productoFoto = repo.foto(codigo)
        open("producto", productoDraft, false)
    }

    private fun buscarImagenProducto() {
        if (imagenBusqueda.isBlank()) throw IllegalArgumentException("Escribe qué imagen buscar")

        val resultado = Json.obj(
            call("http", mapOf("url" to ProductoImagenUi.url(imagenBusqueda)))
        )
        // Any error key fails the search, even if items came back.
        if (resultado["error"] != null) throw IllegalArgumentException("No se pudo buscar imágenes en Google. Intenta de nuevo.")
        imagenResultados = rows(resultado["items"])
        // This marks that a search ran, even if it returned no results.
        imagenBuscando = true
    }

    private fun cargarOpcionesMovimientos() {
        val terminal = repo.terminal
        // A missing row gives an empty config; only a failed query falls back to the profile's
        // local copy.
        val compartida = runCatching { repo.db.query(
            "SELECT IFNULL(configconcentradolib,'') AS config FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
            terminal.empresa, terminal.bodega, terminal.caja
        ).firstOrNull()?.let { text(it, "config") } ?: "" }.getOrElse { get("concentrado_$active") }
        movimientosOpciones = ResumenesUi.config(compartida)
    }

    private fun guardarOpcionesMovimientos() {
        val configuracion = ResumenesUi.compacta(movimientosOpciones)
        set("concentrado_$active", configuracion)
        val terminal = repo.terminal
        repo.db.execute(
            "UPDATE generalescaja SET configconcentradolib=%s WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
            configuracion, terminal.empresa, terminal.bodega, terminal.caja
        )
    }

    private fun resumenFiltro(detallado: Boolean): String {
        // A missing "fechas" key means a date range; only an explicit false shows all dates.
        val todasLasFechas = filter.containsKey("fechas") && !bool(filter, "fechas")
        val fechas = if (todasLasFechas) "Todas las fechas" else
            "${text(filter, "desde").ifBlank { today() }} — ${text(filter, "hasta").ifBlank { today() }}"
        val horas = if (bool(filter, "horas"))
            " · ${text(filter, "horaDesde")} — ${text(filter, "horaHasta")}" else ""
        val fuente = if (bool(filter, "archivo")) "Archivo" else "Actual"
        // The detailed view always lists identifiers; the short one lists them only if one of the
        // first four is above zero. For example, empresa=2 gives " · Empresa: 2 · Bodega: Todas ·
        // Caja: Todas · Serie: Todas · Corte: Todas".
        val hayIdentificador = detallado || listOf("empresa", "bodega", "caja", "serie")
            .any { int(filter, it) > 0 }
        val identificadores = if (!hayIdentificador) "" else (if (detallado) "\n" else " · ") + listOf("empresa", "bodega", "caja", "serie", "corte")
            .joinToString(" · ") { clave ->
            "${clave.replaceFirstChar { it.uppercase() }}: ${int(filter, clave).takeIf { it != 0 } ?: "Todas"}"
        }
        return "$fechas$horas · $fuente$identificadores"
    }

}
