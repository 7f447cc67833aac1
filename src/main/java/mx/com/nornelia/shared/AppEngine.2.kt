package mx.com.nornelia.shared

class AppEngine {
    private var route: String
    private var data = mapOf<String, Any?>()
    private var filter: Map<String, Any?>
    private val history = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val reportCache = linkedMapOf<String, ReportData>()
    private var lastRows: List<Map<String, Any?>> = emptyList()
    private var lastTitle = ""
    private var lastColumns: List<Pair<String, String>> = emptyList()
    private var mensaje = ""
    private var active = ""
    private var invoiceHtml = ""
    private var update = mapOf<String, Any?>()
    private var updateChecked = false
    private val repo: Repositorio
    private val reports: Reportes
    private val stock: Stock
    private val chatLog = mutableListOf<String>()
    private var ventaContext = emptyMap<String, Any?>()
    private val catalogos: Catalogos
    private val gestionProductos: GestionProductos
    private var productoDraft = emptyMap<String, Any?>()
    private var productoFoto = ""
    private var productoStock = emptyList<Map<String, Any?>>()
    private var productoStockError = ""
    private var pendingPrint = ""
    private var imagenBusqueda = ""
    private var imagenResultados: List<Map<String, Any?>> = emptyList()
    private var imagenSeleccionada = ""
    private var imagenBuscando = false
    private var fotoProductoDestino = emptyMap<String, Any?>()
    private var movimientosOpciones = emptyMap<String, Any?>()
    private var movimientosDocumento = ""
    private var reporteDocumento = ""

    // Dispatches a UI action with its JSON payload and returns the rendered screen.
    fun event(action: String, payload: String): String {
        val value = Json.obj(payload)
        if (action.startsWith("simple") || (action == "codigoEscaneado" && route == "menu")) {
            logged()
            paid()
            val forwarded = if (action == "codigoEscaneado") "simpleScan" else action
            return simple.event(forwarded, value)
        }
        if (action == "escanear" && route == "menu") {
            logged()
            paid()
            call("scan")
            return render()
        }
        if (action == "atras" && route == "menu") return simple.event("simpleInicio", emptyMap())
        if (action.startsWith("ruta")) {
            logged()
            if (!setOf("rutaManual", "rutaCerrarJornada", "rutaCerrarJornadaConfirmar", "rutaPausarCerrar", "rutaGps", "rutaGpsDetener").contains(action)) paid()
            return rutaVentas.event(action, value)
        }
        // Outside the route-sales module only connection, license and update actions are accepted.
        if (!setOf(
                "inicio", "atras", "menu", "ir", "conexionNueva", "conexionEditar",
                "conexionGuardar", "conexionUsar", "conexionEliminar", "escanearConexion",
                "conexionQr", "login", "salir",
                "terminalGuardar", "licenciaActualizar", "licenciaPlanes",
                "planElegir", "abrir", "terminalNombre", "licenciaWhatsapp",
                "licenciaCorreo", "usarFotos", "abrirLink", "licenciaCompartir",
                "licenciaNombreGuardar", "actualizar", "actualizarAbrir",
                "cerrarApp", "cerrarAppConfirmado",
                "continuarOfflineAceptar"
            ).contains(action))
            throw IllegalArgumentException("Este módulo solo permite pedidos en ruta, sin mesas ni cobros.")
        if (action == "ir" && !setOf("conexiones", "terminal", "licencia").contains(text(value, "pantalla")))
            throw IllegalArgumentException("Pantalla no disponible en Ventas en ruta")
        if (setOf("conexionGuardar", "conexionUsar", "conexionEliminar", "terminalGuardar", "salir", "cerrarAppConfirmado").contains(action) && bool(Json.obj(call("rutaGpsStatus")), "activo"))
            throw IllegalArgumentException("Termina tu jornada antes de cambiar de conexión, vendedor o terminal.")

        if (action == "atras" && route == "menu") {
            rutaVentas.atras()
            return render()
        }
        if (update.isNotEmpty() && Actualizaciones.obligatoria(update) && !setOf("inicio", "actualizar", "actualizarAbrir", "cerrarApp", "cerrarAppConfirmado", "impresionResultado", "impresionConsultar").contains(action)) {
            open("actualizacion", update, false)
            return render()
        }
        if (action == "comensalElegir") {
            logged(); repo.seleccionarComensal(int(value, "numero")); open("venta", ventaContext); return render()
        }
        if (action == "chatEmojis") { data = data + mapOf("borrador" to text(value, "texto"), "seleccion" to emptyList<Any>()); open("emojis", data); return render() }
        if (action == "chatEnviar") {
            call("chatSend", mapOf("jid" to text(data,"jid"), "texto" to text(value,"texto"))); data = data - "borrador"; val r=render(); return r
        }
        if (action == "chatPerfilFoto") { data = value; call("photo", mapOf("purpose" to "perfil")); return render() }
        if (action == "chatCodigoEscaneado") { if(route!="conversacion") throw IllegalArgumentException("Abre nuevamente la conversación"); data += mapOf("borrador" to text(value,"codigo")); return render() }
        if (action == "verLinea") {
            logged()
            paid()
            open("venta", mapOf("linea" to int(value, "id"), "nivel" to if (get("usarModelos_$active") != "0") "modelos" else "productos"))
            return render()
        }
        if (action == "stockRegenerarConfirmado") { logged(); paid(); stock.regenerar(); open("stock", data); mensaje="Inventario regenerado."; return render() }
        if (action == "productoGuardar") { logged(); paid(); productoDraft = productoDraft + value; guardarFichaProducto(text(value, "clave")); return render() }
        if (action == "productoNuevoAceptar") { logged(); paid(); productoDraft=gestionProductos.nuevo(text(value,"codigo")); productoFoto=""; productoStock=emptyList(); productoStockError=""; open("productoEditar", productoDraft); return render() }
        if (action == "chatPerfilGuardar") { call("chatProfile", value + mapOf("foto" to text(data,"foto"))); open("chat"); return render() }
        if (action == "chatDiagnostico") { open("chatDiagnostico"); return render() }
        if (action == "chatPerfil") { open("chatPerfil", Json.obj(call("chatGetProfile"))); return render() }
        if (action == "conexionGuardar") {
            val id = text(value, "id").ifEmpty { text(Json.obj(call("uuid")), "id") }
            val connection = data.let {
                if (text(it, "tipo") == "NUBE") {
                    it + mapOf(
                        "descripcion" to text(value, "descripcion"),
                        "zonaHoraria" to text(value, "zonaHoraria")
                    )
                } else value
            } + mapOf("id" to id)
            call("iniciar", connection)
            val profiles = profiles().filterNot { text(it, "id") == id } + connection
            set("profiles", Json.stringify(profiles))
            this.connect(connection)
            return render()
        }
        if (action == "codigoEscaneado") {
            logged(); paid()
            if (route in setOf("venta", "partida", "carrito")) open("partida", value)
            else if (route == "productoNuevoCodigo") { open("productoNuevoCodigo", mapOf("codigo" to GestionProductos.codigo(text(value, "codigo")))) }
            else cargarFichaProducto(text(value, "codigo"))
            return render()
        }
        if (action == "escanearConexion") {
            call("scan", mapOf("purpose" to "conexion"))
            return render()
        }
        if (action == "actualizarAbrir") {
            val systemName = text(Json.obj(call("os")), "name")
            val url = text(if (systemName == "ios") data else data, if (systemName == "ios") "ios" else "apk")
            if (!url.startsWith("https://")) throw IllegalArgumentException(if (systemName == "ios") "El canal de iOS no tiene un enlace de App Store configurado." else "No hay un APK publicado válido.")
            call("external", mapOf("url" to url)); return render()
        }
        if (action == "chatQuitar") { open("chatQuitarConfirmar", value); return render() }
        if (action == "verProductoVenta") { logged(); paid(); ventaContext=data; open("partida", mapOf("codigo" to text(value,"codigo"))); return render() }
        if (action == "productoActualizar") {
            logged(); paid(); cargarFichaProducto(text(value, "codigo").ifBlank { text(productoDraft, "codigo") }, false); return render()
        }
        if (action == "chatSolicitud") { call("chatSubscription", value); open("chat"); return render() }
        if (action == "chatSalirConfirmado") { call("chatLogout"); logChat("Cuenta quitada de este dispositivo; historial conservado"); open("chat"); return render() }
        if (action == "chatVaciar") { open("chatVaciarConfirmar", data); return render() }
        if (action == "productoNuevoEscanear") { logged(); paid(); call("scan", mapOf("purpose" to "producto")); return render() }
        if (action == "impresionResultado") {
            if (text(value, "id") == pendingPrint) {
                pendingPrint = ""
                if (route == "impresionEstado") data = value else mensaje = text(value, "mensaje")
            }
            return render()
        }
        if (action == "chatEscanear") { data += mapOf("borrador" to text(value,"texto")); call("scan", mapOf("purpose" to "chat")); return render() }
        if (action == "productoVer") { logged(); paid(); cargarFichaProducto(text(value, "codigo").ifBlank { text(value, "id") }); return render() }
        if (action == "chatLogLimpiar") { chatLog.clear(); return render() }
        if (action == "cerrarApp") { open("cerrarAppConfirmar"); return render() }
        if (action == "chatComando") {
            require(text(value,"texto") in setOf("#mc", "#mc-"))
            call("chatSend", mapOf("jid" to text(data,"jid"), "texto" to text(value,"texto")))
            if(route=="chatComandos") open("conversacion", data)
            return render()
        }
        if (action == "cocina") {
            logged(); paid()
            val state = Json.obj(call("printStatus", mapOf("id" to pendingPrint)))
            if (bool(state, "pendiente")) {
                pendingPrint = text(state, "id")
                open("impresionEstado", state)
            } else {
                pendingPrint = ""
                open("cocina", mapOf("id" to text(Json.obj(call("uuid")), "id")))
            }
            return render()
        }

        if (action == "conexionEliminar") {
            val id = text(value, "id")
            set("profiles", Json.stringify(profiles().filterNot { text(it, "id") == id }))
            if (active == id) { repo.empleado = null; call("detener"); set("active", "") }
            open("conexiones"); return render()
        }
        if (action == "movimientosImprimir") { logged(); paid(); require(movimientosDocumento.isNotBlank()); call("print", mapOf("html" to movimientosDocumento)); return render() }
        if (action == "conexionNueva") { open("conexion", mapOf("puerto" to 3306, "usuario" to "root", "baseDatos" to "nornelia", "zonaHoraria" to "America/Mexico_City", "tipo" to "LOCAL")); return render() }
        if (action == "inicio") {
            if (!updateChecked) {
                updateChecked = true
                runCatching {
                    val cached = get("update_cache")
                    if (cached.isNotBlank()) update = Json.obj(cached)
                }
            }
            active = get("active")
            val list = profiles()
            val profile = list.firstOrNull { text(it, "id") == active } ?: list.firstOrNull()
            profile?.let {
                runCatching { this.connect(it) }.onFailure { mensaje = it.message ?: "" }
            }
            if (update.isNotEmpty() && Actualizaciones.obligatoria(update)) open("actualizacion", update, false)
            return render()
        }
        if (action == "productoStockRegenerarConfirmado") { logged(); paid(); stock.regenerar(); cargarFichaProducto(text(productoDraft, "codigo"), false); mensaje="Inventario global regenerado correctamente."; return render() }
        if (action == "fotoSeleccionada") { logged(); paid(); validarDestinoImagen(); imagenSeleccionada = Imagenes.uri(text(value,"foto")); require(imagenSeleccionada.isNotBlank()) { "Imagen no compatible" }; open("productoImagen", push = false); return render() }
        if (action == "chatHerramientaCancelar") { open("conversacion", data); return render() }
        if (action == "mesaSeleccionar") {
            logged()
            paid()
            repo.seleccionarMesa(int(value, "mesa"))
            open("venta")
            return render()
        }
        if (action == "partidaNotaGuardar") {
            logged(); paid()
            repo.editarNota(long(value, "i"), text(value, "nota"))
            open("carrito"); mensaje = "Nota guardada."; return render()
        }
        if (action == "stockAjustar") { logged(); paid(); open("stockAjustar", data + mapOf("esperado" to text(stock.detalle(text(data,"codigo"), repo.terminal.empresa, repo.terminal.bodega),"total"))); return render() }
        if (action == "chatDesconectar") { call("chatDisconnect"); logChat("Chat desconectado; cuenta guardada"); open("chat"); return render() }
        if (action == "movimientosReporte" || action == "movimientosCompartir") {
            logged(); paid()
            val opciones = ResumenesUi.opciones.associate { it.key to bool(value, it.key) }
            movimientosOpciones = opciones
            require(opciones.values.any { it }) { "Activa al menos un bloque del resumen" }
            guardarOpcionesMovimientos()
            val seleccionadas = ResumenesUi.opciones.filter { it.key != "resumen" && bool(movimientosOpciones, it.key) }
            val secciones = seleccionadas.associate { it.key to reports.movimientos(filtro(), it.key) }
            val fecha = Json.obj(call("now")).let { text(it, "fecha") + " " + text(it, "hora") }
            movimientosDocumento = ResumenesUi.documento(movimientosOpciones, secciones, resumenFiltro(true), fecha)
            if (action == "movimientosCompartir") {
                call("share", mapOf("name" to "ResumenMovimientos.html", "mime" to "text/html", "content" to movimientosDocumento)); return render()
            }
            open("movimientosDocumento"); return render()
        }
        if (action == "filtrar") { logged(); paid(); filter = filter + value; data = data + value; return render() }
        if (action == "cerrarAppConfirmado") { call("finish"); return render() }
        if (action == "actualizar") {
            update = Json.obj(call("http", mapOf("url" to "https://app.example/descargas/version_preventa.json")))
            require(text(update, "version").isNotBlank()) { "No se recibió la versión publicada" }
            open("actualizacion", update); return render()
        }
        if (action == "archivoSeleccionado") {
            require(text(value, "owner") == text(Json.obj(call("chatStatus")), "usuario")) { "La cuenta de chat cambió; selecciona nuevamente el archivo" }
            open("conversacion", (if (text(data, "jid") == text(value, "jid")) data else emptyMap()) + mapOf("jid" to text(value, "jid"), "adjunto" to value))
            return render()
        }
        if (action == "terminalGuardar") {
            val terminal = Terminal(int(value, "empresa"), int(value, "bodega"), int(value, "caja"), int(value, "serie"))
            require(terminal.empresa > 0 && terminal.bodega > 0 && terminal.caja > 0 && terminal.serie > 0)
            repo.terminal = terminal
            repo.mesa = null
            set("terminal_$active", Json.stringify(terminal.json()))
            open("menu")
            return render()
        }
        if (action == "stockAuditar") { logged(); paid(); open("stockAuditar", data); return render() }
        if (action == "licenciaActualizar") { checkLicense(true); open("licencia"); return render() }
        if (action == "productoCalcular") { logged(); paid(); productoDraft = CalculosProducto.calcular(productoDraft + value); data = productoDraft; return render() }
        if (action == "facturaCompartir") {
            logged(); paid(); require(invoiceHtml.isNotEmpty())
            call("share", mapOf("name" to "CFDI-${int(data, "id")}.html", "mime" to "text/html", "content" to invoiceHtml))
            return render()
        }
        if (action == "creditoVer") { logged(); paid(); open("credito", value); return render() }
        if (action == "stockAjusteConfirmar") { logged(); paid(); open("stockAjusteConfirmar", data + value); return render() }
        if (action == "catalogoAgregar") { logged(); paid(); catalogos.agregar(text(data, "tipo"), text(value, "nombre"), text(value, "clave")); return render() }
        if (action == "usarModelos") {
            logged()
            set("usarModelos_$active", if (bool(value, "usar")) "1" else "0")
            val linea = int(data, "linea")
            open("venta", if (linea > 0) mapOf("linea" to linea, "nivel" to if (bool(value, "usar")) "modelos" else "productos") else emptyMap())
            return render()
        }
        if (action == "chatActualizar") { data += mapOf("borrador" to text(value, "borrador")); return render() }
        if (action == "productoAutorizarConfirmar") {
            logged(); paid()
            when (text(data, "accion")) {
                "guardar" -> guardarFichaProducto(text(value, "clave"))
                "foto" -> iniciarFotoProducto(text(value, "clave"))
                else -> throw IllegalStateException("La autorización ya no está activa. Abre nuevamente el producto.")
            }
            return render()
        }
        if (action == "ventaContinuar") { logged(); paid(); open("venta", ventaContext); return render() }

        if (action == "catalogoLinea" || action == "catalogoModelo" || action == "catalogoUnidad" || action == "catalogoSat") { logged(); paid(); productoDraft = productoDraft + value; open("catalogo", mapOf("tipo" to mapOf("catalogoLinea" to "linea","catalogoModelo" to "modelo","catalogoUnidad" to "clavedeunidadsat","catalogoSat" to "claveproductosat").getValue(action))); return render() }
        if (action == "chatComandos" || action == "chatImagenOpciones") { data += mapOf("borrador" to text(value,"texto")); open(if(action=="chatComandos") "chatComandos" else "chatImagenOpciones", data); return render() }
        if (action == "exportar" || action == "imprimir" || action == "compartirReporte") {
            logged()
            paid()
            val cached = reportCache[text(value, "reportKey")] ?: ReportData(lastTitle, lastRows, lastColumns)
            val query = text(value, "search")
            val rows = if (query.isBlank()) cached.rows else cached.rows.filter { row ->
                row.values.any { searchKey(it.toString()).contains(searchKey(query)) }
            }
            if (action == "exportar") {
                val csv = "\uFEFF" + (listOf(cached.columns.map { it.second }) + rows.map { row -> cached.columns.map { text(row, it.first) } })
                    .joinToString("\r\n") { cells -> cells.joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" } }
                call("share", mapOf("name" to "NorneLia.csv", "mime" to "text/csv", "content" to csv))
            } else {
                val html = if (cached.tipo.isBlank()) Ui.document(cached.title, Ui.table(rows, cached.columns))
                    else ReportesTarjetasUi.documento(
                        cached.tipo, cached.title, rows, cached.columns,
                        repo.datosEmpresa(), resumenFiltro(true), today()
                    )
                if (action == "imprimir") call("print", mapOf("html" to html))
                else call("share", mapOf("name" to "ReporteNorneLia.html", "mime" to "text/html", "content" to html))
            }
            return render()
        }
        if (action == "reporteHtml") {
            logged(); paid()
            val cached = reportCache[text(value, "reportKey")] ?: throw IllegalStateException("Actualiza el reporte e intenta nuevamente")
            val rows = filasReporte(cached, text(value, "search"))
            reporteDocumento = ReportesTarjetasUi.documento(cached.tipo, cached.title, rows, cached.columns, repo.datosEmpresa(), resumenFiltro(true), today())
            open("reporteDocumento"); return render()
        }

        if (action == "productoImagenGuardar") { logged(); paid(); validarDestinoImagen(); require(imagenSeleccionada.startsWith("data:image/")) { "Selecciona una imagen antes de guardar" }; guardarImagenProducto(imagenSeleccionada.substringAfter(',')); return render() }
        if (action == "chatEmojiBorrar") { val current=(data["seleccion"] as? List<*>).orEmpty(); data += mapOf("seleccion" to current.dropLast(1)); return render() }
        if (action == "impresionConsultar") {
            val state = Json.obj(call("printStatus", mapOf("id" to text(data, "id"))))
            if (!bool(state, "pendiente")) pendingPrint = ""
            data = state + mapOf("mensaje" to text(state, "mensaje").ifBlank { "No hay una solicitud en proceso. Puedes volver a la cuenta." })
            return render()
        }
        if (action == "chatAdjuntar") {
            data += mapOf("borrador" to text(value,"texto"))
            call("file", mapOf("jid" to text(data,"jid")))
            return render()
        }
        if (action == "cocinaEnviar") {
            logged()
            paid()
            val status = Json.obj(call("printStatus", mapOf("id" to pendingPrint)))
            if (bool(status, "pendiente")) {
                pendingPrint = text(status, "id")
                open("impresionEstado", status)
                return render()
            }
            pendingPrint = ""
            val jobId = text(Json.obj(call("uuid")), "id")
            val destination = repo.destinoCocina()
            val serviceUser = text(Json.obj(call("communicationReady")), "usuario").lowercase()
            require(serviceUser.isNotBlank()) { "No se pudo conectar con el servicio de impresión. Inténtalo de nuevo." }
            val serviceJid = "$serviceUser@app.example"
            repo.confirmarClaveActual("")
            val request = repo.solicitarComanda(jobId, destination, serviceJid, text(value, "modo").ifBlank { "pendientes" }) { left ->
                val digest = text(
                    Json.obj(call("digest", mapOf("algorithm" to "SHA-256", "data" to Base64Codec.encode(left.encodeToByteArray())))),
                    "data"
                )
                Base64Codec.decode(digest).joinToString("") { "${(it.toInt() and 0xFF).toString(16).padStart(2, '0')}" }
            }
            val response = Json.obj(
                call("printRequest", mapOf("id" to jobId, "jid" to destination, "texto" to "#ec-comanda-directa:${Json.stringify(request)}"))
            )
            val finalState = if (bool(response, "pendiente")) {
                pendingPrint = text(response, "id").ifBlank { jobId }
                mapOf("id" to pendingPrint, "pendiente" to true)
            } else response + mapOf("id" to jobId)
            open("impresionEstado", finalState)
            return render()
        }
        if (action == "productoBuscar") {
            logged(); paid()
            val query = text(value, "buscar")
            val code = gestionProductos.confirmar(query)
            if (code != null) cargarFichaProducto(code)
            else {
                open("productos", mapOf("buscar" to query, "resultados" to gestionProductos.buscar(query)))
                mensaje = "Selecciona un producto de la lista o escribe su código."
            }
            return render()
        }
        if (action == "stockAjusteGuardar") { logged(); paid(); stock.ajustar(text(data,"codigo"), text(data,"encontrado"), text(data,"esperado"), text(value,"clave")); open("stock", mapOf("codigo" to text(data,"codigo"))); mensaje="Ajuste registrado."; return render() }
        if (action == "productoCodigo") { logged(); paid(); open("productoNuevoCodigo", mapOf("codigo" to repo.codigoLibre())); return render() }
        if (action == "chatEmojiElegir") {
            val emojiActual = text(value, "emoji")
            require(ChatContenido.emojis.values.any { emojiActual in it.split(' ') })
            val actual = (data["seleccion"] as? List<*>).orEmpty().map { it.toString() }
            data += mapOf("seleccion" to actual + emojiActual)
            val recientes = Json.parse(get("emojis_recientes").ifBlank { "[]" }) as? List<*> ?: emptyList<Any>()
            set("emojis_recientes", Json.stringify((listOf(emojiActual) + recientes.filterNot { it == emojiActual }).take(35)))
            return render()
        }
        if (action == "ir") {
            val target = text(value, "pantalla")
            require(target in setOf("conexiones", "terminal", "licencia", "venta", "mesas", "productos", "series", "movimientos", "creditos", "monederos", "facturas", "bitacora", "chat", "comensales"))
            if (target !in setOf("conexiones", "licencia", "chat")) { logged(); paid() }
            open(target, value)
            if (target == "movimientos") cargarOpcionesMovimientos()
            return render()
        }
        if (action == "productoEditar") {
            logged(); paid()
            val code = text(value, "codigo").ifBlank { text(value, "id") }
            if (code.isNotBlank() && code != text(productoDraft, "codigo")) cargarFichaProducto(code, false)
            open("productoEditar", productoDraft)
            return render()
        }
        if (action == "planElegir") {
            val email = text(value, "email").trim()
            require(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email)) { "Captura un correo válido" }
            val selected = rows(data["planes"]).firstOrNull { text(it, "tipo_plan") == text(value, "tipo_plan") }
                ?: throw IllegalStateException("Plan no disponible")
            val device = text(Json.obj(call("device")), "id")
            val response = Json.obj(
                call(
                    "http",
                    mapOf(
                        "url" to "https://www.app.example/api/tv_crear_suscripcion.php",
                        "method" to "POST",
                        "form" to true,
                        "body" to mapOf(
                            "id_dispositivo" to device,
                            "tipo_plan" to text(selected, "tipo_plan"),
                            "email_cliente" to email
                        )
                    )
                )
            )
            require(bool(response, "ok")) {
                text(response, "mensaje").ifBlank { "No se pudo crear la suscripción" }
            }
            val paymentLink = text(response, "init_point")
            require(paymentLink.startsWith("https://")) { "No se recibió un enlace de pago válido" }
            set("email", email)
            set("plan_elegido", Json.stringify(selected + mapOf("link_pago" to paymentLink)))
            runCatching {
                call(
                    "http",
                    mapOf(
                        "url" to "https://www.app.example/api/tv_guardar_plan_elegido.php",
                        "method" to "POST",
                        "form" to true,
                        "body" to mapOf(
                            "id_dispositivo" to device,
                            "tipo_plan" to text(selected, "tipo_plan"),
                            "precio" to text(selected, "precio"),
                            "moneda" to text(selected, "moneda"),
                            "periodo_dias" to text(selected, "periodo_dias"),
                            "link_pago" to paymentLink
                        )
                    )
                )
            }
            open("licencia")
            mensaje = "Se generó el enlace de suscripción del plan ${text(selected, "tipo_plan")}. Abre Pagar plan elegido para continuar."
            return render()
        }
        if (action == "foto") { logged(); paid(); guardarBorradorProducto(value); iniciarFotoProducto(text(value, "clave")); return render() }
        if (action == "menu") {
            open(if (repo.empleado == null) "conexiones" else "menu")
            return render()
        }
        if (action == "stockRegenerar") { logged(); paid(); open("stockRegenerarConfirmar", data); return render() }
        if (action == "abrir") { call("external", value); return render() }
        if (action == "atras") { if(history.isNotEmpty()) history.removeAt(history.lastIndex).let{route=it.first; data=it.second} else open(if(repo.empleado!=null) "menu" else "conexiones", push = false); return render() }
        if (action == "login") {
            repo.entrar(text(value, "pin"))
            val vendor = repo.empleado!!
            call("rutaEmpleadoActual", mapOf("id" to vendor.id))
            set("acceso_$active", Json.stringify(mapOf("pin" to text(value, "pin"))))
            open("menu")
            return render()
        }
        if (action == "salir") {
            set("acceso_$active", ""); set("legacy_employee", ""); repo.cerrarSesion()
            simple.reiniciarSesion()
            history.clear(); reportCache.clear(); open("login")
            return render()
        }
        if (action == "movimientosDocumentoCompartir") { logged(); paid(); require(movimientosDocumento.isNotBlank()); call("share", mapOf("name" to "ResumenMovimientos.html", "mime" to "text/html", "content" to movimientosDocumento)); return render() }
        if (action == "partidaGuardar") {
            logged(); paid(); repo.seleccionarComensal(int_(value, "comensal", repo.comensal))
            repo.agregar(text(value, "codigo"), text(value, "cantidad"), text(value, "nota"), int_(value, "comensal", repo.comensal))
            open("venta", ventaContext); mensaje = "Partida guardada en el servidor."; return render()
        }
        if (action == "facturaImprimir") { logged(); paid(); require(invoiceHtml.isNotEmpty()); call("print", mapOf("html" to invoiceHtml)); return render() }
        if (action == "chatVaciarConfirmado") { call("chatClear", mapOf("jid" to text(data,"jid"))); open("conversacion", data); return render() }
        if (action == "productoStockConfirmar") {
            logged(); paid()
            val fisico = maxOf(Decimal.ZERO, GestionProductos.decimal(text(value, "encontrado")))
            if (!bool(productoDraft, "productofraccionario") && fisico.units % 10000 != 0L) throw IllegalArgumentException("Este producto se vende por pieza. No se permiten decimales en el ajuste")
            open("productoStockConfirmar", (data + value) + mapOf("encontrado" to fisico.sql()))
            return render()
        }
        if (action == "facturaFormato") { logged(); paid(); data += mapOf("ticket" to bool(value,"ticket")); return render() }
        if (action == "partidaCambiar") { logged(); paid(); val item=repo.carrito().firstOrNull{long(it,"i")==long(value,"id")} ?: throw IllegalStateException("Partida no encontrada"); val actual=Decimal.parse(text(item,"cantidad")); val nueva=when(text(value,"modo")){"sumar"->(actual+Decimal.parse("1")).sql(); "restar"->maxOf(Decimal.ZERO, actual-Decimal.parse("1")).sql(); "eliminar"->"0"; else->actual.sql()}; if(text(value,"modo")=="sumar"){repo.cambiarPartida(long(item,"i"), nueva); open("carrito")} else open("partidaCantidad", item+mapOf("nueva" to nueva,"modo" to text(value,"modo"))); return render() }
        if (action == "productoStockAjustar") { logged(); paid(); guardarBorradorProducto(value); require(int(value, "empresa") > 0 && int(value, "bodega") > 0); open("productoStockAjustar", value + mapOf("esperado" to text(stock.detalle(text(value,"codigo"), int(value,"empresa"), int(value,"bodega")), "total"))); return render() }
        if (action == "conexionQr") { open("conexion", Json.obj(call("conexionQr", value))); return render() }
        if (action == "chatConectar") {
            try { logChat("Conectando con app.example mediante XMPP/TLS"); call("chatConnect", value); logChat("Cuenta conectada correctamente"); open("chat") }
            catch (e: Exception) { logChat("No se pudo conectar: ${e.message ?: "Error de conexión"}"); throw e }
            return render()
        }

        if (action == "chatArchivoAbrir") { call("downloadFile", value); return render() }
        if (action == "chatPerfilFotoElegida") { data += value; open("chatPerfil", data, false); return render() }
        if (action == "productoVolver") { logged(); paid(); open("producto", productoDraft); return render() }
        if (action == "carrito") { logged(); paid(); open("carrito"); return render() }
        if (action == "productoStockAuditar") { logged(); paid(); guardarBorradorProducto(value); open("productoStockAuditar", value + mapOf("stock" to text(stock.detalle(text(value,"codigo"), int(value,"empresa"), int(value,"bodega")),"total"))); return render() }
        if (action == "conexionUsar") {
            val id = text(value, "id")
            val connection = profiles().firstOrNull { text(it, "id") == id }
                ?: throw IllegalStateException("Conexión no encontrada")
            this.connect(connection, true)
            return render()
        }
        if (action == "movimientosOpcion") {
            logged(); paid()
            if(movimientosOpciones.isEmpty()) cargarOpcionesMovimientos()
            val key=text(value,"key"); require(ResumenesUi.opciones.any{it.key==key})
            movimientosOpciones = movimientosOpciones + mapOf(key to bool(value,"checked")); guardarOpcionesMovimientos(); return ""
        }
        if (action == "chatVer") { open("conversacion", value); return render() }
        if (action == "continuarOfflineAceptar") {
            this.connect(data, offline = true)
            return render()
        }
        if (action == "partidaNota") { logged(); open("partidaNota", repo.carrito().firstOrNull{long(it,"i")==long(value,"id")} ?: throw IllegalStateException("Partida no encontrada")); return render() }
        if (action == "catalogoElegir") {
            logged(); paid()
            val tipo = text(data, "tipo")
            require(tipo in setOf("linea", "modelo", "clavedeunidadsat", "claveproductosat"))
            val descripcion = catalogos.descripcion(tipo, text(value, "id"))
            val campo = mapOf("linea" to "nombre_linea", "modelo" to "nombre_modelo", "clavedeunidadsat" to "nombre_unidadsat", "claveproductosat" to "nombre_clavesat").getValue(tipo)
            productoDraft = productoDraft + mapOf(tipo to text(value, "id"), campo to descripcion)
            open("productoEditar", productoDraft); return render()
        }
        if (action == "productoCodigoSugerido") { logged(); paid(); open("productoNuevoCodigo", mapOf("codigo" to repo.codigoLibre()), false); return render() }
        if (action == "licenciaWhatsapp") {
            val license = get("license").takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap()
            val name = get("terminalNombre").ifBlank { "Sin nombre" }
            val id = text(Json.obj(call("device")), "id")
            val date = text(license, "vence").ifBlank { "Sin fecha disponible" }
            val message = "Licencia NorneLia\nTerminal: $name\nID: $id\nVence: $date\nVersión: 1.0.1"
            call("external", mapOf("url" to "https://wa.me/?text=${message.encodeToByteArray().joinToString("") { "%" + (it.toInt() and 0xFF).toString(16).padStart(2, '0') }}"))
            return render()
        }
        if (action == "chatQuitarConfirmado") { call("chatRemove", data); open("chat"); return render() }
        if (action == "chatEmojiLimpiar") { data += mapOf("seleccion" to emptyList<Any>()); return render() }
        if (action == "chatAgregar") { call("chatAdd", value); open("chat"); return render() }
        if (action == "productoStockRegenerar") { logged(); paid(); guardarBorradorProducto(value); open("productoStockRegenerar", mapOf("codigo" to text(productoDraft,"codigo"))); return render() }
        if (action == "productoImagenSeleccionar") {
            logged(); paid(); validarDestinoImagen()
            val resultado = imagenResultados.getOrNull(int(value, "indice")) ?: throw IllegalStateException("Selecciona una imagen válida")
            val link = text(resultado, "link")
            require(link.startsWith("https://")) { "Selecciona una imagen con conexión segura" }
            val image = Json.obj(call("imageFetch", mapOf("url" to link)))
            imagenSeleccionada = "data:image/jpeg;base64," + text(image, "foto")
            imagenBuscando = false
            return render()
        }
        if (action == "usarFotos") { set("usarFotos", if (bool(value, "usar")) "1" else "0"); return render() }
        if (action == "productoImagenBuscar") { logged(); paid(); validarDestinoImagen(); imagenBusqueda = text(value, "buscar"); buscarImagenProducto(); return render() }
        if (action == "stockAuditarGuardar") { logged(); paid(); stock.auditar(text(data,"codigo"), text(value,"clave")); open("stock", mapOf("codigo" to text(data,"codigo"))); mensaje="Auditoría registrada."; return render() }
        if (action == "licenciaCorreo") {
            require(text(value, "email").matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))) { "Captura un correo válido" }
            set("email", text(value, "email")); open("licencia"); return render()
        }
        if (action == "partidaServir") { logged(); paid(); repo.marcarServido(long(value,"id"), bool(value,"servido")); open("carrito"); return render() }
        if (action == "chatLogCopiar") { call("clipboard", mapOf("text" to chatLog.joinToString("\n"))); mensaje="Registro copiado"; return render() }
        if (action == "productoImagenGoogle") {
            logged(); paid(); validarDestinoImagen(); imagenBuscando = true; imagenBusqueda = text(productoDraft, "nombre")
            buscarImagenProducto(); open("productoImagen", push = false); return render()
        }
        if (action == "chatAdjuntoEnviar") {
            var adjunto=data["adjunto"] as? Map<String,Any?> ?: throw IllegalStateException("Selecciona un archivo")
            if(text(adjunto,"url").isBlank()) adjunto=Json.obj(call("uploadFile", mapOf("token" to text(adjunto,"token")))); data += mapOf("adjunto" to adjunto)
            call("chatSend", mapOf("jid" to text(data,"jid"), "texto" to ChatContenido.payload(adjunto, text(value,"texto"))))
            data = data - "adjunto" - "borrador"; return render()
        }
        if (action == "productoImagenCancelar") { fotoProductoDestino = emptyMap(); imagenSeleccionada = ""; open("producto", productoDraft, false); return render() }
        if (action == "chatEmojiUsar") {
            val texto = (data["seleccion"] as? List<*>).orEmpty().joinToString("")
            open("conversacion", (data - "seleccion") + mapOf("borrador" to text(data,"borrador") + texto)); return render()
        }
        if (action == "productoImagenNativa") { logged(); paid(); validarDestinoImagen(); call("photo", mapOf("source" to text(value,"source"), "preview" to true)); return render() }
        if (action == "licenciaPlanes") {
            val response = Json.obj(call("http", mapOf("url" to "https://www.app.example/api/tv_obtener_planes.php")))
            require(bool(response, "ok")) { text(response, "mensaje") }
            open("planes", mapOf("planes" to response["planes"])); return render()
        }
        if (action == "stockDetalle") { logged(); paid(); open("stockDetalle", data + value); return render() }
        if (action == "ventaLineas") { logged(); paid(); open("venta"); return render() }
        if (action == "partidaCantidadGuardar") {
            logged(); paid()
            repo.cambiarPartida(long(value, "i"), text(value, "cantidad"), text(value, "clave"), text(value, "motivo"))
            open("carrito"); mensaje = "Cuenta actualizada."; return render()
        }
        if (action == "monederoVer") {
            logged(); paid()
            open("monedero", value); return render()
        }
        if (action == "chatSalir") { open("chatSalirConfirmar"); return render() }
        if (action == "reporteDocumentoImprimir") { logged(); paid(); require(reporteDocumento.isNotBlank()); call("print", mapOf("html" to reporteDocumento)); return render() }
        if (action == "reporteDocumentoCompartir") { logged(); paid(); require(reporteDocumento.isNotBlank()); call("share", mapOf("name" to "ReporteNorneLia.html", "mime" to "text/html", "content" to reporteDocumento)); return render() }
        if (action == "productoStockGuardar") { logged(); paid(); stock.ajustar(text(data,"codigo"), text(data,"encontrado"), text(data,"esperado"), text(value,"clave"), int(data,"empresa"), int(data,"bodega")); cargarFichaProducto(text(data,"codigo"), false); mensaje="Ajuste aplicado correctamente."; return render() }
        if (action == "conexionEditar") {
            val id = text(value, "id")
            val connection = profiles().firstOrNull { text(it, "id") == id }
                ?: throw IllegalStateException("Conexión no encontrada")
            open("conexion", connection)
            return render()
        }
        if (action == "terminalNombre") {
            set("terminalNombre", text(value, "nombre").trim().take(80))
            open("licencia")
            mensaje = "Nombre guardado en este dispositivo. Se incluirá al compartir la licencia."
            return render()
        }
        if (action == "stockVer") { logged(); paid(); open("stock", value); return render() }
        if (action == "chatFotoSeleccionar") { call("file", mapOf("jid" to text(data,"jid"), "source" to text(value,"source"))); open("conversacion", data); return render() }
        if (action == "catalogoEliminar") { logged(); paid(); open("catalogoConfirmar", value + mapOf("tipo" to text(data,"tipo"))); return render() }
        if (action == "verModelo") { logged(); paid(); open("venta", mapOf("linea" to int(value,"linea"), "modelo" to int(value,"id"), "nivel" to "productos")); return render() }
        if (action == "productoNuevo") { logged(); paid(); open("productoNuevoCodigo", mapOf("codigo" to repo.codigoLibre())); return render() }
        if (action == "escanear") { call("scan", mapOf("purpose" to "producto")); return render() }
        if (action == "chatAdjuntoCancelar") { val a=data["adjunto"] as? Map<String,Any?>; call("discardFile", mapOf("token" to a?.get("token"))); data=(data - "adjunto") + mapOf("borrador" to text(value,"texto")); return render() }
        if (action == "facturaVer") { logged(); paid(); open("factura", value); return render() }
        if (action == "facturaXml") {
            logged(); paid()
            call("share", mapOf("name" to "CFDI-${int(value, "id")}.xml", "mime" to "application/xml", "content" to reports.xml(int(value, "id"), bool(filter, "archivo"))))
            return render()
        }
        if (action == "fotoElegida") { logged(); paid(); guardarImagenProducto(text(value, "foto")); return render() }

        if (action == "filtrosAplicar") { logged(); paid(); filter = FiltrosOperativos.aplicar(filter, value, today()); if (route in setOf("producto", "productoEditar") && text(productoDraft, "codigoOriginal").isNotBlank()) cargarFichaProducto(text(productoDraft, "codigo"), false); return render() }
        if (action == "ventaModelos") {
            logged()
            paid()
            open("venta", mapOf("linea" to int(data, "linea"), "nivel" to "modelos"))
            return render()
        }
        if (action == "catalogoActualizar") { call("catalogClear"); return render() }
        if (action == "catalogoEliminarConfirmado") { logged(); paid(); catalogos.eliminar(text(data,"tipo"), text(data,"id"), text(value,"clave")); open("catalogo", mapOf("tipo" to text(data,"tipo"))); return render() }
        if (action == "notaVer") { logged(); paid(); open("nota", value + mapOf("archivo" to if(value.containsKey("archivo")) bool(value,"archivo") else if(route in setOf("credito","monedero")) false else bool(filter,"archivo"))); return render() }
        throw IllegalStateException("Acción no reconocida: $action")
    }

}
