/*
 * Runs every screen of a point-of-sale client. event() takes a UI action with its JSON payload,
 * checks session and subscription, changes screen state or calls the repository and the platform,
 * and returns the HTML that render() builds for the current route. Navigation state is the pair
 * route plus data; open() pushes the previous pair onto history so "atras" can pop it back.
 * Platform work such as key-value storage, HTTP, scanning, printing, sharing and chat goes through
 * call(), which sends parameters as JSON and returns the reply text. A connection profile must be
 * opened through connect() before login, and most actions call logged() then paid() before
 * touching data.
 */
package mx.com.nornelia.shared

import kotlin.math.max

/**
 * All session state lives in plain mutable fields with no synchronization, so an instance handles
 * one event at a time and later events read what earlier ones left behind.
 */
class AppEngine(private val platform: Plataforma) {

    /**
     * The single repository wraps a Database built on the platform; reports, stock, product
     * management and catalogs below all share it or its db, so they see the same connection and
     * logged-in employee.
     */
    private val repo = Repositorio(Database(platform))
    /**
     * Lazy so it is only built on first use; the lambda reads the active profile id at each call
     * rather than capturing the value it had at construction, which is empty until connect() runs.
     */
    private val rutaVentas by lazy { VentasRuta(repo, platform) { active } }
    /**
     * True while search results are on screen; set by buscarImagenProducto and cleared when a
     * result is picked or a photo flow starts.
     */
    private var imagenBuscando = false
    /**
     * Guards the one-time read of the cached update on the first "inicio", so later "inicio"
     * events keep whatever update data is already in memory.
     */
    private var updateChecked = false
    private val reports = Reportes(repo.db)
    private val stock = Stock(repo)
    /**
     * Same live lambda for the active profile as the route-sales module, with the fixed mode text
     * passed as shown; it renders the "menu" route and receives every "simple..." action.
     */
    private val simple by lazy { OperacionSimple(repo, platform, { active }, "preventa") }
    private val gestionProductos = GestionProductos(repo)
    /**
     * Holds a data URI of the chosen picture; productoImagenGuardar only accepts it when it starts
     * with data:image/ and sends the part after the comma.
     */
    private var imagenSeleccionada = ""
    private var imagenBusqueda = ""
    /**
     * Rows from the last image search; productoImagenSeleccionar picks from this list by the
     * "indice" it receives, so the list must not change between rendering and selecting.
     */
    private var imagenResultados = emptyList<Map<String, Any?>>()
    /**
     * Maps each summary option key to on or off. Empty means not loaded yet, which makes render
     * and movimientosOpcion load it from the database or local storage first.
     */
    private var movimientosOpciones = emptyMap<String, Any?>()
    /**
     * HTML built by movimientosReporte; the print and share actions require it to be non-blank.
     */
    private var movimientosDocumento = ""
    private var productoFoto = ""
    /**
     * After cargarFichaProducto at most one of productoStock and productoStockError carries
     * content: a failed stock query leaves the list empty and fills the error text instead.
     */
    private var productoStock = emptyList<Map<String, Any?>>()
    private var productoStockError = ""
    /**
     * Captures product code, profile id and employee id when the photo flow starts;
     * validarDestinoImagen compares against it on every later image step, and it is emptied after
     * saving or cancelling.
     */
    private var fotoProductoDestino = emptyMap<String, Any?>()
    private val catalogos = Catalogos(repo)

    /**
     * The product sheet being viewed or edited. Form values are merged into it, and its "codigo"
     * decides which product a draft, photo or stock action belongs to.
     */
    private var productoDraft = emptyMap<String, Any?>()

    /**
     * Snapshot of the last rendered "venta" data, so returning after adding a line item restores
     * the same line, model, search and page.
     */
    private var ventaContext = emptyMap<String, Any?>()

    /**
     * Id of the print request still waiting for an answer; empty means none is pending and a new
     * request may be sent.
     */
    private var pendingPrint = ""

    /**
     * The app starts on the connections screen with no data; "inicio" then moves to login or menu
     * through connect().
     */
    private var route = "conexiones"
    private var data = emptyMap<String, Any?>()
    /**
     * Report and product filters; "filtrar" merges payload keys into it and "filtrosAplicar"
     * rebuilds it. It survives navigation and is read by filtro(), resumenFiltro() and the product
     * lookups.
     */
    private var filter = emptyMap<String, Any?>()
    /**
     * Stack of (route, data) pairs pushed by open(); "atras" pops the last one, and connect() and
     * "salir" clear it.
     */
    private val history = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * Together with lastTitle and lastColumns, the most recent table passed to list() or
     * tarjetas(); export, print and share fall back to it when the payload's report key is not
     * cached.
     */
    private var lastRows = emptyList<Map<String, Any?>>()
    private var lastTitle = ""
    private var lastColumns = emptyList<Pair<String, String>>()
    private var mensaje = ""
    /**
     * Id of the connection profile in use. It is embedded in stored keys such as terminal_,
     * acceso_, usarModelos_ and concentrado_, so each profile keeps its own settings.
     */
    private var active = ""
    /**
     * Rebuilt every time the "factura" screen renders; the print and share invoice actions require
     * it non-empty.
     */
    private var invoiceHtml = ""
    private var reporteDocumento = ""
    /**
     * Chat diagnostic lines, each prefixed with the date; logChat keeps at most 100.
     */
    private val chatLog = mutableListOf<String>()
    /**
     * Published version data from the update check or the cache; empty means no update
     * information, and every gate tests isNotEmpty before asking whether it is mandatory.
     */
    private var update = emptyMap<String, Any?>()

    /**
     * A report as shown. A non-blank tipo holds the route of a card-style screen and makes print,
     * share and reporteHtml use the card document layout instead of the plain table.
     */
    private data class ReportData(
        val title: String,
        val rows: List<Map<String, Any?>>,
        val columns: List<Pair<String, String>>,
        val tipo: String = ""
    )

    companion object {
        /**
         * Render a quantity for display: blank values count as zero, and trailing zeros
         * after the decimal point are stripped together with a dangling point.
         */
        private fun renderQty(data: Map<String, Any?>, key: String): String {
            // A blank value becomes "0" before parsing, so parsing never sees an empty string.
            val raw = data.text(key).ifBlank { "0" }
            // If sql() yields 2.5000 the result is 2.5, and 3.0000 becomes 3 because the dot is
            // trimmed once no digits remain after it.
            return Decimal.parse(raw).sql().trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Builds the comparison form for report searches: lower-cased, accent-free text. For example
     * "Ñandú" becomes "ñandú" and then "nandu", so it matches a search for "NANDU".
     */
    private fun searchKey(value: String): String {
        val lowered = value.lowercase()
        // Normalise accented Latin letters to their base letter for accent-insensitive searching.
        val mapped = lowered.map { c ->
            when (c) {
                'á' -> 'a'; 'é' -> 'e'; 'í' -> 'i'; 'ó' -> 'o'; 'ú' -> 'u'; 'ü' -> 'u'; 'ñ' -> 'n'
                else -> c
            }
        }
        // Drop combining diacritical marks.
        return mapped.filterNot { it in '\u0300'..'\u036F' }.joinToString("")
    }

    // Caché de reportes por clave de reporte.
    private val reportCache = LinkedHashMap<String, ReportData>()

    // Fragmento JSON de la conversación abierta; vacío si la ruta actual no es el chat.
    fun chatFragment(): String {
        // Off the conversation screen it answers with empty jid, owner and html, so the caller can
        // tell that no chat is open.
        if (route != "conversacion") return Json.stringify(mapOf("jid" to "", "owner" to "", "html" to ""))
        // The owner is read before the try, so even the error reply below carries the chat account
        // name.
        val owner = text(Json.obj(call("chatStatus")), "usuario")
        return try {
            // A failing history call ends up as an "error" field in the JSON instead of an
            // exception, with a fixed fallback text when the exception has no message.
            val rows = rows(Json.parse(call("chatHistory", mapOf("jid" to text(data, "jid")))))
            Json.stringify(mapOf("jid" to text(data, "jid"), "owner" to owner, "html" to mensajesChat(rows)))
        } catch (e: Exception) { Json.stringify(mapOf("jid" to text(data, "jid"), "owner" to owner, "error" to (e.message ?: "Chat desconectado"))) }
    }

    private fun mensajesChat(rows: List<Map<String, Any?>>) = ChatUi.mensajes(rows, text(data, "jid"))

    /**
     * Public entry for route searches; it requires a logged-in employee and a paid subscription,
     * in that order, before delegating.
     */
    fun buscarRuta(texto: String, linea: Int, clientes: Boolean): String {
        logged()
        paid()
        return rutaVentas.buscar(texto, linea, clientes)
    }

    fun sugerenciasProductos(texto: String): String {
        // Rejects queries over 255 characters before they reach the product search.
        logged(); paid(); require(texto.length <= 255) { "La búsqueda es demasiado larga" }
        return Json.stringify(mapOf("rows" to gestionProductos.buscar(texto)))
    }

    /**
     * Every platform operation passes here: parameters become one JSON string and the reply comes
     * back as text that each caller parses for itself.
     */
    private fun call(op: String, p: Map<String, Any?> = emptyMap()): String = platform.call(op, Json.stringify(p))
    /**
     * Persistent storage lives on the platform: get returns the "value" field of the reply, and
     * set sends the pair and ignores the answer.
     */
    private fun get(key: String) = text(Json.obj(call("get", mapOf("key" to key))), "value")
    private fun set(key: String, value: String) { call("set", mapOf("key" to key, "value" to value)) }
    /**
     * Saved connection profiles as rows; a missing or blank entry yields an empty list rather than
     * a parse error.
     */
    private fun profiles() = get("profiles").takeIf { it.isNotBlank() }?.let { rows(Json.parse(it)) } ?: emptyList()
    /**
     * Today's date as the platform reports it in its "fecha" field; used for defaults, license
     * expiry and log stamps.
     */
    private fun today() = text(Json.obj(call("now")), "fecha")
    // Cambia de ruta; con push guarda la ruta actual en el historial si es distinta.
    private fun open(to: String, args: Map<String, Any?> = emptyMap(), push: Boolean = true) {
        // The current screen is pushed only when moving to a different route, so reopening the
        // same route does not stack duplicates. mensaje is cleared here, so callers set a message
        // after open(), never before.
        if (push && to != route) history += route to data
        route = to; data = args; mensaje = ""
    }

    // Licencia: si la guardada está activa y sin vencer se usa tal cual; si no (o con force),
    // se consulta de nuevo por el id del dispositivo y se guarda la respuesta.
    private fun checkLicense(force: Boolean = false): Map<String, Any?> {
        // A missing license entry becomes an empty map, so the cached checks below simply fail.
        val cached = get("license").takeIf { it.isNotEmpty() }?.let { Json.obj(it) }.orEmpty()
        // Reuses the stored license only when it is active and its "vence" date, cut to 10
        // characters, is not before today; the comparison is textual, so both dates must share a
        // sortable format.
        if (!force && bool(cached, "activa") && text(cached, "vence").take(10) >= today()) return cached
        // Otherwise it asks again using the platform's device id.
        val id = text(Json.obj(call("device")), "id")
        // The reply is stored exactly as received, so the next call finds it in the cache and
        // reuses it only if it is active and unexpired.
        return Json.obj(call("http", mapOf("url" to "https://licencias.example/api/tv_validar_licencia.php?id_dispositivo=$id"))).also { set("license", Json.stringify(it)) }
    }

    /**
     * Replaces each standalone word "tv", in any letter case, with the fixed display name; word
     * boundaries keep it from touching words like "tvs" or "atv".
     */
    private fun licenciaTexto(text: String) = Regex("(?i)\\btv\\b").replace(text, "MiTienda")

    /**
     * Passes only when the license reply has both ok and activa set; it may trigger a network
     * check through checkLicense when the cached copy is missing or stale.
     */
    private fun paid() { val l = checkLicense(); require(bool(l, "ok") && bool(l, "activa")) { "Suscripción requerida. Abre Licencia y actualiza su estado." } }
    /**
     * A logged-in employee exists only after login or the saved-pin retry in connect().
     */
    private fun logged() { require(repo.empleado != null) { "Inicia sesión con tu clave de empleado" } }


    // Dispatches a UI action with its JSON payload and returns the rendered screen.
    fun event(action: String, payload: String): String {
        // The payload is parsed once, and every branch reads its fields from this map.
        val value = Json.obj(payload)
        // Actions starting with "simple", and scans while on the menu (renamed "simpleScan"), go
        // to the simple-operation module before any check below, including the allowed-action list
        // and the mandatory-update gate.
        if (action.startsWith("simple") || (action == "codigoEscaneado" && route == "menu")) {
            logged()
            paid()
            val forwarded = if (action == "codigoEscaneado") "simpleScan" else action
            return simple.event(forwarded, value)
        }
        // On the menu a scan request only asks the platform to start the scanner; the scanned code
        // arrives later as a separate "codigoEscaneado" event.
        if (action == "escanear" && route == "menu") {
            logged()
            paid()
            call("scan")
            return render()
        }
        // Going back from the menu returns the simple module's start screen, with no login check.
        if (action == "atras" && route == "menu") return simple.event("simpleInicio", emptyMap())
        // Route-sales actions require login; the six listed actions skip paid(), and every other
        // "ruta..." action also requires the subscription.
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
            // Any action that got this far and is not in the allowed set fails with this message;
            // the simple and route-sales branches above are never filtered by it.
            throw IllegalArgumentException("Este módulo solo permite pedidos en ruta, sin mesas ni cobros.")
        // In this module "ir" may only open connections, terminal or license.
        if (action == "ir" && !setOf("conexiones", "terminal", "licencia").contains(text(value, "pantalla")))
            throw IllegalArgumentException("Pantalla no disponible en Ventas en ruta")
        // While the platform reports route GPS as active, changing connection, terminal, logging
        // out or closing the app is refused; the status is asked afresh on each such action.
        if (setOf("conexionGuardar", "conexionUsar", "conexionEliminar", "terminalGuardar", "salir", "cerrarAppConfirmado").contains(action) && bool(Json.obj(call("rutaGpsStatus")), "activo"))
            throw IllegalArgumentException("Termina tu jornada antes de cambiar de conexión, vendedor o terminal.")

        if (action == "atras" && route == "menu") {
            rutaVentas.atras()
            return render()
        }
        // A mandatory update blocks every action except the listed ones, replacing the screen with
        // the update page without pushing history, so "atras" cannot skip it.
        if (update.isNotEmpty() && Actualizaciones.obligatoria(update) && !setOf("inicio", "actualizar", "actualizarAbrir", "cerrarApp", "cerrarAppConfirmado", "impresionResultado", "impresionConsultar").contains(action)) {
            open("actualizacion", update, false)
            return render()
        }
        if (action == "comensalElegir") {
            // Selects the diner number from the payload and returns to the sale screen saved in
            // ventaContext.
            logged(); repo.seleccionarComensal(int(value, "numero")); open("venta", ventaContext); return render()
        }
        // Keeps the typed draft and starts an empty emoji selection, then opens the picker with
        // the conversation data so "chatEmojiUsar" can return to it.
        if (action == "chatEmojis") { data = data + mapOf("borrador" to text(value, "texto"), "seleccion" to emptyList<Any>()); open("emojis", data); return render() }
        if (action == "chatEnviar") {
            // The draft is dropped only after chatSend returns; if sending throws, the draft stays
            // in data.
            call("chatSend", mapOf("jid" to text(data,"jid"), "texto" to text(value,"texto"))); data = data - "borrador"; return render()
        }
        // The payload replaces the screen data before the platform photo picker starts; the picked
        // photo arrives later through "chatPerfilFotoElegida".
        if (action == "chatPerfilFoto") { data = value; call("photo", mapOf("purpose" to "perfil")); return render() }
        // A scanned code is appended as the draft only while the conversation is open; on any
        // other screen it fails with the message shown.
        if (action == "chatCodigoEscaneado") { if(route!="conversacion") throw IllegalArgumentException("Abre nuevamente la conversación"); data += mapOf("borrador" to text(value,"codigo")); return render() }
        if (action == "verLinea") {
            logged()
            paid()
            // Any stored usarModelos_ value other than "0", including an unset empty value, opens
            // the line at the model level.
            open("venta", mapOf("linea" to int(value, "id"), "nivel" to if (get("usarModelos_$active") != "0") "modelos" else "productos"))
            return render()
        }
        // After regenerating it reopens the stock screen with the same data, and sets the message
        // after open() because open() clears it.
        if (action == "stockRegenerarConfirmado") { logged(); paid(); stock.regenerar(); open("stock", data); mensaje="Inventario regenerado."; return render() }
        // Form values are merged into the draft first, so an authorization prompt raised while
        // saving keeps the user's edits.
        if (action == "productoGuardar") { logged(); paid(); productoDraft = productoDraft + value; guardarFichaProducto(text(value, "clave")); return render() }
        // A new product starts from the sheet for the given code, with no photo and no stock or
        // stock error left over from the previous product.
        if (action == "productoNuevoAceptar") { logged(); paid(); productoDraft=gestionProductos.nuevo(text(value,"codigo")); productoFoto=""; productoStock=emptyList(); productoStockError=""; open("productoEditar", productoDraft); return render() }
        if (action == "chatPerfilGuardar") { call("chatProfile", value + mapOf("foto" to text(data,"foto"))); open("chat"); return render() }
        if (action == "chatDiagnostico") { open("chatDiagnostico"); return render() }
        if (action == "chatPerfil") { open("chatPerfil", Json.obj(call("chatGetProfile"))); return render() }
        if (action == "conexionGuardar") {
            // Editing keeps the existing id; a new connection gets a fresh id from the platform.
            val id = text(value, "id").ifEmpty { text(Json.obj(call("uuid")), "id") }
            // For a cloud profile the stored server details in the current screen data are kept
            // and only the name and time zone come from the form; a local profile takes the whole
            // form.
            val connection = data.let {
                if (text(it, "tipo") == "NUBE") {
                    it + mapOf(
                        "descripcion" to text(value, "descripcion"),
                        "zonaHoraria" to text(value, "zonaHoraria")
                    )
                } else value
            } + mapOf("id" to id)
            // The connection is started before saving, so a profile that fails here is never
            // written to storage.
            call("iniciar", connection)
            // Replaces any profile with the same id and appends the new one, so an edited profile
            // moves to the end of the list.
            val profiles = profiles().filterNot { text(it, "id") == id } + connection
            set("profiles", Json.stringify(profiles))
            // connect() calls "iniciar" again and resets session state for the new profile.
            this.connect(connection)
            return render()
        }
        if (action == "codigoEscaneado") {
            logged(); paid()
            // Where a scanned code goes depends on the screen: sales screens open the add-item
            // form, the new-code screen stores the normalized code, and anything else loads that
            // product's sheet.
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
            // The platform's OS name picks the store link: "ios" reads the "ios" entry, any other
            // system the "apk" entry.
            val systemName = text(Json.obj(call("os")), "name")
            val url = text(data, if (systemName == "ios") "ios" else "apk")
            // Only https links are opened; anything else fails with a message specific to the
            // platform.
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
            // Only the answer for the pending request clears it; answers for older requests are
            // ignored.
            if (text(value, "id") == pendingPrint) {
                pendingPrint = ""
                // On the status screen the answer becomes the screen data; elsewhere only its
                // message is shown.
                if (route == "impresionEstado") data = value else mensaje = text(value, "mensaje")
            }
            return render()
        }
        if (action == "chatEscanear") { data += mapOf("borrador" to text(value,"texto")); call("scan", mapOf("purpose" to "chat")); return render() }
        if (action == "productoVer") { logged(); paid(); cargarFichaProducto(text(value, "codigo").ifBlank { text(value, "id") }); return render() }
        if (action == "chatLogLimpiar") { chatLog.clear(); return render() }
        if (action == "cerrarApp") { open("cerrarAppConfirmar"); return render() }
        if (action == "chatComando") {
            // Only the two fixed chat commands are accepted; any other text fails the requirement
            // before anything is sent.
            require(text(value,"texto") in setOf("#mc", "#mc-"))
            call("chatSend", mapOf("jid" to text(data,"jid"), "texto" to text(value,"texto")))
            if(route=="chatComandos") open("conversacion", data)
            return render()
        }
        if (action == "cocina") {
            logged(); paid()
            // Asks the platform about the current pending request first; on the first call
            // pendingPrint is empty.
            val state = Json.obj(call("printStatus", mapOf("id" to pendingPrint)))
            if (bool(state, "pendiente")) {
                pendingPrint = text(state, "id")
                // While a request is still pending the status screen opens instead of the kitchen
                // form, so a second request cannot start.
                open("impresionEstado", state)
            } else {
                pendingPrint = ""
                // The kitchen form gets a fresh id in its data.
                open("cocina", mapOf("id" to text(Json.obj(call("uuid")), "id")))
            }
            return render()
        }

        if (action == "conexionEliminar") {
            // Removes the profile from storage; if it was the active one, the employee is logged
            // out, the platform connection is stopped and the stored active id is emptied.
            val id = text(value, "id")
            set("profiles", Json.stringify(profiles().filterNot { text(it, "id") == id }))
            if (active == id) { repo.empleado = null; call("detener"); set("active", "") }
            open("conexiones"); return render()
        }
        if (action == "movimientosImprimir") { logged(); paid(); require(movimientosDocumento.isNotBlank()); call("print", mapOf("html" to movimientosDocumento)); return render() }
        // Defaults for a new local connection form: port 3306, the listed user and database, and a
        // fixed time zone.
        if (action == "conexionNueva") { open("conexion", mapOf("puerto" to 3306, "usuario" to "root", "baseDatos" to "nornelia", "zonaHoraria" to "America/Mexico_City", "tipo" to "LOCAL")); return render() }
        if (action == "inicio") {
            // The cached update is read only once per instance; a corrupt cache is ignored through
            // runCatching and leaves update empty.
            if (!updateChecked) {
                updateChecked = true
                runCatching {
                    val cached = get("update_cache")
                    if (cached.isNotBlank()) update = Json.obj(cached)
                }
            }
            active = get("active")
            val list = profiles()
            // Uses the last active profile, or the first saved one when that id is unknown or
            // empty; with no profiles the screen stays where it is.
            val profile = list.firstOrNull { text(it, "id") == active } ?: list.firstOrNull()
            profile?.let {
                // A connection failure becomes the on-screen message instead of an exception, so
                // startup still renders.
                runCatching { this.connect(it) }.onFailure { mensaje = it.message ?: "" }
            }
            // The mandatory-update screen opens after connecting, so it replaces the login or menu
            // screen that connect() chose.
            if (update.isNotEmpty() && Actualizaciones.obligatoria(update)) open("actualizacion", update, false)
            return render()
        }
        // Regenerates global stock and reloads the current product's sheet in place without
        // pushing history, then shows the message.
        if (action == "productoStockRegenerarConfirmado") { logged(); paid(); stock.regenerar(); cargarFichaProducto(text(productoDraft, "codigo"), false); mensaje="Inventario global regenerado correctamente."; return render() }
        // The image must belong to the product and session captured in fotoProductoDestino, and
        // the platform's photo must convert to a usable URI; the image screen then opens without a
        // history entry.
        if (action == "fotoSeleccionada") { logged(); paid(); validarDestinoImagen(); imagenSeleccionada = Imagenes.uri(text(value,"foto")); require(imagenSeleccionada.isNotBlank()) { "Imagen no compatible" }; open("productoImagen", push = false); return render() }
        if (action == "chatHerramientaCancelar") { open("conversacion", data); return render() }
        if (action == "mesaSeleccionar") {
            logged()
            paid()
            // Selects the table from the payload and opens the sale screen.
            repo.seleccionarMesa(int(value, "mesa"))
            open("venta")
            return render()
        }
        if (action == "partidaNotaGuardar") {
            logged(); paid()
            // Saves the note for the item id, returns to the cart, and sets the message after
            // open().
            repo.editarNota(long(value, "i"), text(value, "nota"))
            open("carrito"); mensaje = "Nota guardada."; return render()
        }
        // The expected quantity is the stock total for this terminal's company and warehouse,
        // looked up when the adjustment screen opens.
        if (action == "stockAjustar") { logged(); paid(); open("stockAjustar", data + mapOf("esperado" to text(stock.detalle(text(data,"codigo"), repo.terminal.empresa, repo.terminal.bodega),"total"))); return render() }
        if (action == "chatDesconectar") { call("chatDisconnect"); logChat("Chat desconectado; cuenta guardada"); open("chat"); return render() }
        if (action == "movimientosReporte" || action == "movimientosCompartir") {
            logged(); paid()
            // Builds a value for every known option from the payload, treating missing keys as
            // off.
            val opciones = ResumenesUi.opciones.associate { it.key to bool(value, it.key) }
            movimientosOpciones = opciones
            // At least one block must be on; the options are already stored in memory before this
            // check.
            require(opciones.values.any { it }) { "Activa al menos un bloque del resumen" }
            guardarOpcionesMovimientos()
            // The "resumen" block is left out of the queried sections; each other enabled block is
            // queried with the current filter.
            val seleccionadas = ResumenesUi.opciones.filter { it.key != "resumen" && bool(movimientosOpciones, it.key) }
            val secciones = seleccionadas.associate { it.key to reports.movimientos(filtro(), it.key) }
            // The document stamp joins the platform's date and time.
            val fecha = Json.obj(call("now")).let { text(it, "fecha") + " " + text(it, "hora") }
            movimientosDocumento = ResumenesUi.documento(movimientosOpciones, secciones, resumenFiltro(true), fecha)
            // Sharing sends the document directly; otherwise it opens the document screen for
            // preview.
            if (action == "movimientosCompartir") {
                call("share", mapOf("name" to "ResumenMovimientos.html", "mime" to "text/html", "content" to movimientosDocumento)); return render()
            }
            open("movimientosDocumento"); return render()
        }
        // The payload goes into both the persistent filter and the current screen data, so screens
        // such as "venta" read the search text and page from data.
        if (action == "filtrar") { logged(); paid(); filter = filter + value; data = data + value; return render() }
        if (action == "cerrarAppConfirmado") { call("finish"); return render() }
        if (action == "actualizar") {
            // Downloads the published version data; without a version the update is refused with
            // the message shown.
            update = Json.obj(call("http", mapOf("url" to "https://app.example/descargas/version_preventa.json")))
            require(text(update, "version").isNotBlank()) { "No se recibió la versión publicada" }
            open("actualizacion", update); return render()
        }
        if (action == "archivoSeleccionado") {
            // The chosen file is accepted only if the chat account has not changed since it was
            // picked.
            require(text(value, "owner") == text(Json.obj(call("chatStatus")), "usuario")) { "La cuenta de chat cambió; selecciona nuevamente el archivo" }
            // The existing conversation data is kept only when the file belongs to the same
            // contact; otherwise it starts fresh with just the jid and the attachment.
            open("conversacion", (if (text(data, "jid") == text(value, "jid")) data else emptyMap()) + mapOf("jid" to text(value, "jid"), "adjunto" to value))
            return render()
        }
        if (action == "terminalGuardar") {
            val terminal = Terminal(int(value, "empresa"), int(value, "bodega"), int(value, "caja"), int(value, "serie"))
            // All four numbers must be positive, so unset fields, which read as 0, are rejected.
            require(terminal.empresa > 0 && terminal.bodega > 0 && terminal.caja > 0 && terminal.serie > 0)
            // A new terminal also clears the selected table, and the terminal is stored under this
            // profile's key for connect() to restore.
            repo.terminal = terminal
            repo.mesa = null
            set("terminal_$active", Json.stringify(terminal.json()))
            open("menu")
            return render()
        }
        if (action == "stockAuditar") { logged(); paid(); open("stockAuditar", data); return render() }
        // Forces a network license check even when the cached one is still valid.
        if (action == "licenciaActualizar") { checkLicense(true); open("licencia"); return render() }
        // The recalculated draft also becomes the screen data, so the form shows the computed
        // fields.
        if (action == "productoCalcular") { logged(); paid(); productoDraft = CalculosProducto.calcular(productoDraft + value); data = productoDraft; return render() }
        if (action == "facturaCompartir") {
            logged(); paid(); require(invoiceHtml.isNotEmpty())
            // The file name takes the invoice id from the current screen data.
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
            // Without a current line it opens the sale screen at the top.
            open("venta", if (linea > 0) mapOf("linea" to linea, "nivel" to if (bool(value, "usar")) "modelos" else "productos") else emptyMap())
            return render()
        }
        if (action == "chatActualizar") { data += mapOf("borrador" to text(value, "borrador")); return render() }
        if (action == "productoAutorizarConfirmar") {
            logged(); paid()
            // The pending step is read from the authorization screen's data; any other value means
            // the prompt is stale and fails.
            when (text(data, "accion")) {
                "guardar" -> guardarFichaProducto(text(value, "clave"))
                "foto" -> iniciarFotoProducto(text(value, "clave"))
                else -> throw IllegalStateException("La autorización ya no está activa. Abre nuevamente el producto.")
            }
            return render()
        }
        // Returns to the sale screen captured in ventaContext at its last render.
        if (action == "ventaContinuar") { logged(); paid(); open("venta", ventaContext); return render() }

        // Keeps form edits, then opens the catalog for the type named by the action; getValue
        // cannot fail because only these four actions reach this point.
        if (action == "catalogoLinea" || action == "catalogoModelo" || action == "catalogoUnidad" || action == "catalogoSat") { logged(); paid(); productoDraft = productoDraft + value; open("catalogo", mapOf("tipo" to mapOf("catalogoLinea" to "linea","catalogoModelo" to "modelo","catalogoUnidad" to "clavedeunidadsat","catalogoSat" to "claveproductosat").getValue(action))); return render() }
        if (action == "chatComandos" || action == "chatImagenOpciones") { data += mapOf("borrador" to text(value,"texto")); open(if(action=="chatComandos") "chatComandos" else "chatImagenOpciones", data); return render() }
        if (action == "exportar" || action == "imprimir" || action == "compartirReporte") {
            logged()
            paid()
            // Uses the cached report for the key sent by the page, or the last table rendered when
            // the key is missing.
            val cached = reportCache[text(value, "reportKey")] ?: ReportData(lastTitle, lastRows, lastColumns)
            val query = text(value, "search")
            // Rows match when any cell contains the query after both go through searchKey, so
            // "jose" finds "José" and the reverse.
            val rows = if (query.isBlank()) cached.rows else cached.rows.filter { row ->
                row.values.any { searchKey(it.toString()).contains(searchKey(query)) }
            }
            if (action == "exportar") {
                // Starts with a byte order mark so spreadsheet programs read the file as UTF-8.
                // The first row holds the column labels, then one row per record in column order;
                // every cell is quoted with inner quotes doubled, and rows are joined with CRLF. A
                // cell a"b becomes "a""b".
                val csv = "\uFEFF" + (listOf(cached.columns.map { it.second }) + rows.map { row -> cached.columns.map { text(row, it.first) } })
                    .joinToString("\r\n") { cells -> cells.joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" } }
                call("share", mapOf("name" to "NorneLia.csv", "mime" to "text/csv", "content" to csv))
            } else {
                // Reports without a card type print as a plain table document; card reports use
                // the full document with company data, the detailed filter summary and today's
                // date.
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
            // Unlike export, this action needs a cached report and never falls back to the last
            // table.
            val cached = reportCache[text(value, "reportKey")] ?: throw IllegalStateException("Actualiza el reporte e intenta nuevamente")
            // Applies the same accent-insensitive search filter as export before building the
            // document.
            val rows = filasReporte(cached, text(value, "search"))
            // The document is kept in reporteDocumento so the print and share actions can reuse
            // it.
            reporteDocumento = ReportesTarjetasUi.documento(cached.tipo, cached.title, rows, cached.columns, repo.datosEmpresa(), resumenFiltro(true), today())
            open("reporteDocumento"); return render()
        }

        // Only the base64 part after the comma of the data URI is sent for saving.
        if (action == "productoImagenGuardar") { logged(); paid(); validarDestinoImagen(); require(imagenSeleccionada.startsWith("data:image/")) { "Selecciona una imagen antes de guardar" }; guardarImagenProducto(imagenSeleccionada.substringAfter(',')); return render() }
        // Removes the last chosen emoji; an empty selection stays empty.
        if (action == "chatEmojiBorrar") { val current=(data["seleccion"] as? List<*>).orEmpty(); data += mapOf("seleccion" to current.dropLast(1)); return render() }
        if (action == "impresionConsultar") {
            // Queries the request id stored in the status screen's data; when it is no longer
            // pending the pending marker is cleared.
            val state = Json.obj(call("printStatus", mapOf("id" to text(data, "id"))))
            if (!bool(state, "pendiente")) pendingPrint = ""
            // A blank message is replaced by a fixed text so the status screen always has
            // something to show.
            data = state + mapOf("mensaje" to text(state, "mensaje").ifBlank { "No hay una solicitud en proceso. Puedes volver a la cuenta." })
            return render()
        }
        if (action == "chatAdjuntar") {
            // Keeps the draft before the platform file picker opens; the file arrives through
            // "archivoSeleccionado".
            data += mapOf("borrador" to text(value,"texto"))
            call("file", mapOf("jid" to text(data,"jid")))
            return render()
        }
        if (action == "cocinaEnviar") {
            logged()
            paid()
            // Refuses to send again while a previous request is still pending and shows its status
            // instead.
            val status = Json.obj(call("printStatus", mapOf("id" to pendingPrint)))
            if (bool(status, "pendiente")) {
                pendingPrint = text(status, "id")
                open("impresionEstado", status)
                return render()
            }
            pendingPrint = ""
            // The fresh job id identifies the request both to the platform and in the status
            // screen.
            val jobId = text(Json.obj(call("uuid")), "id")
            val destination = repo.destinoCocina()
            // The service user is lower-cased and must not be blank; a blank user fails with the
            // message shown before anything is sent.
            val serviceUser = text(Json.obj(call("communicationReady")), "usuario").lowercase()
            require(serviceUser.isNotBlank()) { "No se pudo conectar con el servicio de impresión. Inténtalo de nuevo." }
            val serviceJid = "$serviceUser@app.example"
            // Runs with an empty key before the request is built.
            repo.confirmarClaveActual("")
            // The mode defaults to "pendientes". The callback turns text into a hex digest: the
            // text is base64-encoded, hashed with SHA-256 by the platform, decoded from base64,
            // and each byte is written as two lowercase hex digits, so byte 10 becomes "0a" and a
            // full digest gives 64 characters.
            val request = repo.solicitarComanda(jobId, destination, serviceJid, text(value, "modo").ifBlank { "pendientes" }) { left ->
                val digest = text(
                    Json.obj(call("digest", mapOf("algorithm" to "SHA-256", "data" to Base64Codec.encode(left.encodeToByteArray())))),
                    "data"
                )
                Base64Codec.decode(digest).joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
            }
            // The request goes out as a chat text: the fixed marker followed by the request JSON.
            val response = Json.obj(
                call("printRequest", mapOf("id" to jobId, "jid" to destination, "texto" to "#ec-comanda-directa:${Json.stringify(request)}"))
            )
            // A pending answer stores the platform's id, or the job id when none comes back, so
            // later status checks and results can match it.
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
            // A query that identifies one product opens its sheet directly; otherwise the matching
            // list is shown with a hint.
            val code = gestionProductos.confirmar(query)
            if (code != null) cargarFichaProducto(code)
            else {
                open("productos", mapOf("buscar" to query, "resultados" to gestionProductos.buscar(query)))
                mensaje = "Selecciona un producto de la lista o escribe su código."
            }
            return render()
        }
        // Records the adjustment with the stored counted and expected values and the authorization
        // key, then reopens stock for the same code.
        if (action == "stockAjusteGuardar") { logged(); paid(); stock.ajustar(text(data,"codigo"), text(data,"encontrado"), text(data,"esperado"), text(value,"clave")); open("stock", mapOf("codigo" to text(data,"codigo"))); mensaje="Ajuste registrado."; return render() }
        // Opens the new-code screen filled with a free code from the repository.
        if (action == "productoCodigo") { logged(); paid(); open("productoNuevoCodigo", mapOf("codigo" to repo.codigoLibre())); return render() }
        if (action == "chatEmojiElegir") {
            val emojiActual = text(value, "emoji")
            // The emoji must appear in one of the known space-separated emoji lists; anything else
            // fails the requirement.
            require(ChatContenido.emojis.values.any { emojiActual in it.split(' ') })
            val actual = (data["seleccion"] as? List<*>).orEmpty().map { it.toString() }
            data += mapOf("seleccion" to actual + emojiActual)
            // Recent emojis are stored as a JSON list; a missing entry reads as an empty list.
            val recientes = Json.parse(get("emojis_recientes").ifBlank { "[]" }) as? List<*> ?: emptyList<Any>()
            set("emojis_recientes", Json.stringify((listOf(emojiActual) + recientes.filterNot { it == emojiActual }).take(35)))
            return render()
        }
        if (action == "ir") {
            val target = text(value, "pantalla")
            // Only the listed screens can be opened through "ir".
            require(target in setOf("conexiones", "terminal", "licencia", "venta", "mesas", "productos", "series", "movimientos", "creditos", "monederos", "facturas", "bitacora", "chat", "comensales"))
            // Connections, license and chat open without login or subscription; every other listed
            // screen requires both.
            if (target !in setOf("conexiones", "licencia", "chat")) { logged(); paid() }
            open(target, value)
            // Options are loaded after open(), so they reflect the current terminal.
            if (target == "movimientos") cargarOpcionesMovimientos()
            return render()
        }
        if (action == "productoEditar") {
            logged(); paid()
            val code = text(value, "codigo").ifBlank { text(value, "id") }
            // The sheet is reloaded only when a different product is requested; for the same
            // product the draft with its unsaved edits is kept.
            if (code.isNotBlank() && code != text(productoDraft, "codigo")) cargarFichaProducto(code, false)
            open("productoEditar", productoDraft)
            return render()
        }
        if (action == "planElegir") {
            val email = text(value, "email").trim()
            require(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email)) { "Captura un correo válido" }
            // The chosen plan must be one of the plans on the current screen's data.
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
            // A refusal shows the server's message, or a fixed text when it is blank.
            require(bool(response, "ok")) {
                text(response, "mensaje").ifBlank { "No se pudo crear la suscripción" }
            }
            val paymentLink = text(response, "init_point")
            // Only an https payment link is stored and shown.
            require(paymentLink.startsWith("https://")) { "No se recibió un enlace de pago válido" }
            set("email", email)
            set("plan_elegido", Json.stringify(selected + mapOf("link_pago" to paymentLink)))
            // The second request is best effort: runCatching ignores its failure, and the plan and
            // link already stored locally stay in place.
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
            // The message is set after open(), which clears it.
            mensaje = "Se generó el enlace de suscripción del plan ${text(selected, "tipo_plan")}. Abre Pagar plan elegido para continuar."
            return render()
        }
        // Merges draft edits from the payload before starting the photo flow, which may stop at an
        // authorization prompt.
        if (action == "foto") { logged(); paid(); guardarBorradorProducto(value); iniciarFotoProducto(text(value, "clave")); return render() }
        if (action == "menu") {
            // Without a logged-in employee the menu action goes to connections instead.
            open(if (repo.empleado == null) "conexiones" else "menu")
            return render()
        }
        // Opens the confirmation screen with the current data; regeneration only runs on
        // "stockRegenerarConfirmado".
        if (action == "stockRegenerar") { logged(); paid(); open("stockRegenerarConfirmar", data); return render() }
        if (action == "abrir") { call("external", value); return render() }
        // Restores the previous screen's route and data without touching mensaje; with an empty
        // history it falls back to menu or connections without pushing.
        if (action == "atras") { if(history.isNotEmpty()) history.removeAt(history.lastIndex).let{route=it.first; data=it.second} else open(if(repo.empleado!=null) "menu" else "conexiones", push = false); return render() }
        if (action == "login") {
            // entrar throws on a wrong pin, so the employee read on the next line exists whenever
            // this line succeeds.
            repo.entrar(text(value, "pin"))
            val vendor = repo.empleado!!
            // Tells the platform which employee is current.
            call("rutaEmpleadoActual", mapOf("id" to vendor.id))
            set("acceso_$active", Json.stringify(mapOf("pin" to text(value, "pin"))))
            open("menu")
            return render()
        }
        if (action == "salir") {
            set("acceso_$active", ""); set("legacy_employee", ""); repo.cerrarSesion()
            simple.reiniciarSesion()
            // History and cached reports are dropped so nothing from the old session can be
            // reopened.
            history.clear(); reportCache.clear(); open("login")
            return render()
        }
        if (action == "movimientosDocumentoCompartir") { logged(); paid(); require(movimientosDocumento.isNotBlank()); call("share", mapOf("name" to "ResumenMovimientos.html", "mime" to "text/html", "content" to movimientosDocumento)); return render() }
        if (action == "partidaGuardar") {
            // The diner defaults to the repository's current one when the payload has none.
            logged(); paid(); repo.seleccionarComensal(int(value, "comensal", repo.comensal))
            repo.agregar(text(value, "codigo"), text(value, "cantidad"), text(value, "nota"), int(value, "comensal", repo.comensal))
            open("venta", ventaContext); mensaje = "Partida guardada en el servidor."; return render()
        }
        if (action == "facturaImprimir") { logged(); paid(); require(invoiceHtml.isNotEmpty()); call("print", mapOf("html" to invoiceHtml)); return render() }
        if (action == "chatVaciarConfirmado") { call("chatClear", mapOf("jid" to text(data,"jid"))); open("conversacion", data); return render() }
        if (action == "productoStockConfirmar") {
            logged(); paid()
            // Negative counts are raised to zero.
            val fisico = maxOf(Decimal.ZERO, GestionProductos.decimal(text(value, "encontrado")))
            // Non-fractional products reject counts whose units are not a multiple of 10000.
            if (!bool(productoDraft, "productofraccionario") && fisico.units % 10000 != 0L) throw IllegalArgumentException("Este producto se vende por pieza. No se permiten decimales en el ajuste")
            // The clamped count replaces the typed one in the confirmation data.
            open("productoStockConfirmar", (data + value) + mapOf("encontrado" to fisico.sql()))
            return render()
        }
        if (action == "facturaFormato") { logged(); paid(); data += mapOf("ticket" to bool(value,"ticket")); return render() }
        // Finds the cart line by id. "sumar" adds 1 and saves at once; "restar" subtracts 1 but
        // never below 0; "eliminar" sets "0"; any other mode keeps the quantity. Every mode except
        // "sumar" opens the confirmation screen with the proposed amount, so 3 with "restar"
        // proposes 2.
        if (action == "partidaCambiar") { logged(); paid(); val item=repo.carrito().firstOrNull{long(it,"i")==long(value,"id")} ?: throw IllegalStateException("Partida no encontrada"); val actual=Decimal.parse(text(item,"cantidad")); val nueva=when(text(value,"modo")){"sumar"->(actual+Decimal.parse("1")).sql(); "restar"->maxOf(Decimal.ZERO, actual-Decimal.parse("1")).sql(); "eliminar"->"0"; else->actual.sql()}; if(text(value,"modo")=="sumar"){repo.cambiarPartida(long(item,"i"), nueva); open("carrito")} else open("partidaCantidad", item+mapOf("nueva" to nueva,"modo" to text(value,"modo"))); return render() }
        // Keeps form edits, requires positive company and warehouse, and fetches the expected
        // quantity for that pair.
        if (action == "productoStockAjustar") { logged(); paid(); guardarBorradorProducto(value); require(int(value, "empresa") > 0 && int(value, "bodega") > 0); open("productoStockAjustar", value + mapOf("esperado" to text(stock.detalle(text(value,"codigo"), int(value,"empresa"), int(value,"bodega")), "total"))); return render() }
        // The platform decodes the scanned connection, and the form opens filled with it.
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
            // Connects with the check flag on.
            this.connect(connection, true)
            return render()
        }
        if (action == "movimientosOpcion") {
            logged(); paid()
            // Options are loaded before the first change so unrelated keys keep their saved
            // values.
            if(movimientosOpciones.isEmpty()) cargarOpcionesMovimientos()
            val key=text(value,"key"); require(ResumenesUi.opciones.any{it.key==key})
            // The option must be a known key; the change is stored at once and an empty string is
            // returned, so no screen is rendered.
            movimientosOpciones = movimientosOpciones + mapOf(key to bool(value,"checked")); guardarOpcionesMovimientos(); return ""
        }
        if (action == "chatVer") { open("conversacion", value); return render() }
        if (action == "continuarOfflineAceptar") {
            // data here is the profile stored when the offline prompt opened, and connecting again
            // with permitirOffline skips the prompt.
            this.connect(data, permitirOffline = true)
            return render()
        }
        // Opens the note form for the cart line with the given id, or fails when that line no
        // longer exists.
        if (action == "partidaNota") { logged(); open("partidaNota", repo.carrito().firstOrNull{long(it,"i")==long(value,"id")} ?: throw IllegalStateException("Partida no encontrada")); return render() }
        if (action == "catalogoElegir") {
            logged(); paid()
            val tipo = text(data, "tipo")
            // Only the four catalog types are accepted.
            require(tipo in setOf("linea", "modelo", "clavedeunidadsat", "claveproductosat"))
            val descripcion = catalogos.descripcion(tipo, text(value, "id"))
            val campo = mapOf("linea" to "nombre_linea", "modelo" to "nombre_modelo", "clavedeunidadsat" to "nombre_unidadsat", "claveproductosat" to "nombre_clavesat").getValue(tipo)
            // Stores the chosen key and its description under the type's field name, then returns
            // to the edit form.
            productoDraft = productoDraft + mapOf(tipo to text(value, "id"), campo to descripcion)
            open("productoEditar", productoDraft); return render()
        }
        // Like "productoCodigo", but replaces the screen without pushing history.
        if (action == "productoCodigoSugerido") { logged(); paid(); open("productoNuevoCodigo", mapOf("codigo" to repo.codigoLibre()), false); return render() }
        if (action == "licenciaWhatsapp") {
            // A missing license leaves the expiry blank, which the message replaces with a fixed
            // text.
            val license = get("license").takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap()
            val name = get("terminalNombre").ifBlank { "Sin nombre" }
            val id = text(Json.obj(call("device")), "id")
            val date = text(license, "vence").ifBlank { "Sin fecha disponible" }
            // The shared text lists terminal name, device id, expiry and the fixed version string,
            // one per line.
            val message = "Licencia NorneLia\nTerminal: $name\nID: $id\nVence: $date\nVersión: 1.0.1"
            // Every UTF-8 byte of the text is percent-encoded as two lowercase hex digits, so a
            // space becomes %20 and "ñ" becomes %c3%b1.
            call("external", mapOf("url" to "https://wa.me/?text=${message.encodeToByteArray().joinToString("") { "%" + (it.toInt() and 0xFF).toString(16).padStart(2, '0') }}"))
            return render()
        }
        if (action == "chatQuitarConfirmado") { call("chatRemove", data); open("chat"); return render() }
        if (action == "chatEmojiLimpiar") { data += mapOf("seleccion" to emptyList<Any>()); return render() }
        if (action == "chatAgregar") { call("chatAdd", value); open("chat"); return render() }
        if (action == "productoStockRegenerar") { logged(); paid(); guardarBorradorProducto(value); open("productoStockRegenerar", mapOf("codigo" to text(productoDraft,"codigo"))); return render() }
        if (action == "productoImagenSeleccionar") {
            logged(); paid(); validarDestinoImagen()
            // The index must point inside the last search results.
            val resultado = imagenResultados.getOrNull(int(value, "indice")) ?: throw IllegalStateException("Selecciona una imagen válida")
            val link = text(resultado, "link")
            // Only https image links are fetched.
            require(link.startsWith("https://")) { "Selecciona una imagen con conexión segura" }
            val image = Json.obj(call("imageFetch", mapOf("url" to link)))
            // The fetched picture is wrapped as a JPEG data URI, ready for the save step.
            imagenSeleccionada = "data:image/jpeg;base64," + text(image, "foto")
            imagenBuscando = false
            return render()
        }
        // Stored on the device as "1" or "0"; the sale screen reads it on its next render.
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
            // Searches with the product's name, then shows the image screen without pushing
            // history.
            logged(); paid(); validarDestinoImagen(); imagenBuscando = true; imagenBusqueda = text(productoDraft, "nombre")
            buscarImagenProducto(); open("productoImagen", push = false); return render()
        }
        if (action == "chatAdjuntoEnviar") {
            var adjunto=data["adjunto"] as? Map<String,Any?> ?: throw IllegalStateException("Selecciona un archivo")
            // An attachment without a url is uploaded first and its reply replaces the pending
            // attachment.
            if(text(adjunto,"url").isBlank()) adjunto=Json.obj(call("uploadFile", mapOf("token" to text(adjunto,"token")))); data += mapOf("adjunto" to adjunto)
            call("chatSend", mapOf("jid" to text(data,"jid"), "texto" to ChatContenido.payload(adjunto, text(value,"texto"))))
            // Both the attachment and the draft are cleared after sending.
            data = data - "adjunto" - "borrador"; return render()
        }
        // Cancelling drops the image target and selection and returns to the product sheet without
        // pushing history.
        if (action == "productoImagenCancelar") { fotoProductoDestino = emptyMap(); imagenSeleccionada = ""; open("producto", productoDraft, false); return render() }
        if (action == "chatEmojiUsar") {
            val texto = (data["seleccion"] as? List<*>).orEmpty().joinToString("")
            // The chosen emojis are appended to the draft, and the conversation reopens without
            // the selection.
            open("conversacion", (data - "seleccion") + mapOf("borrador" to text(data,"borrador") + texto)); return render()
        }
        if (action == "productoImagenNativa") { logged(); paid(); validarDestinoImagen(); call("photo", mapOf("source" to text(value,"source"), "preview" to true)); return render() }
        // Fetches the plan list, and an unsuccessful reply fails with the server's message.
        if (action == "licenciaPlanes") {
            val response = Json.obj(call("http", mapOf("url" to "https://www.app.example/api/tv_obtener_planes.php")))
            require(bool(response, "ok")) { text(response, "mensaje") }
            open("planes", mapOf("planes" to response["planes"])); return render()
        }
        if (action == "stockDetalle") { logged(); paid(); open("stockDetalle", data + value); return render() }
        if (action == "ventaLineas") { logged(); paid(); open("venta"); return render() }
        if (action == "partidaCantidadGuardar") {
            logged(); paid()
            // The quantity change carries the authorization key and the reason from the
            // confirmation form.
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
        // Applies the adjustment to the company and warehouse stored in the screen data, then
        // reloads the product in place.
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
        // A model opens the sale screen at product level inside its line.
        if (action == "verModelo") { logged(); paid(); open("venta", mapOf("linea" to int(value,"linea"), "modelo" to int(value,"id"), "nivel" to "productos")); return render() }
        if (action == "productoNuevo") { logged(); paid(); open("productoNuevoCodigo", mapOf("codigo" to repo.codigoLibre())); return render() }
        if (action == "escanear") { call("scan", mapOf("purpose" to "producto")); return render() }
        if (action == "chatAdjuntoCancelar") { val a=data["adjunto"] as? Map<String,Any?>; call("discardFile", mapOf("token" to a?.get("token"))); data=(data - "adjunto") + mapOf("borrador" to text(value,"texto")); return render() }
        if (action == "facturaVer") { logged(); paid(); open("factura", value); return render() }
        if (action == "facturaXml") {
            logged(); paid()
            // The XML comes from the archive or the current documents depending on the filter's
            // "archivo" flag.
            call("share", mapOf("name" to "CFDI-${int(value, "id")}.xml", "mime" to "application/xml", "content" to reports.xml(int(value, "id"), bool(filter, "archivo"))))
            return render()
        }
        if (action == "fotoElegida") { logged(); paid(); guardarImagenProducto(text(value, "foto")); return render() }

        // After new filters are applied, an open product sheet is reloaded so its stock and prices
        // follow the new company and warehouse.
        if (action == "filtrosAplicar") { logged(); paid(); filter = FiltrosOperativos.aplicar(filter, value, today()); if (route in setOf("producto", "productoEditar") && text(productoDraft, "codigoOriginal").isNotBlank()) cargarFichaProducto(text(productoDraft, "codigo"), false); return render() }
        if (action == "ventaModelos") {
            logged()
            paid()
            // Opens the model level of the line in the current data.
            open("venta", mapOf("linea" to int(data, "linea"), "nivel" to "modelos"))
            return render()
        }
        if (action == "catalogoActualizar") { call("catalogClear"); return render() }
        // Deletes with the type and key from the confirmation data, then returns to that catalog.
        if (action == "catalogoEliminarConfirmado") { logged(); paid(); catalogos.eliminar(text(data,"tipo"), text(data,"id"), text(value,"clave")); open("catalogo", mapOf("tipo" to text(data,"tipo"))); return render() }
        // The archive flag comes from the payload when present; otherwise credit and wallet
        // screens use current data and other screens follow the filter.
        if (action == "notaVer") { logged(); paid(); open("nota", value + mapOf("archivo" to if(value.containsKey("archivo")) bool(value,"archivo") else if(route in setOf("credito","monedero")) false else bool(filter,"archivo"))); return render() }
        // Any unmatched action fails with its name in the message.
        throw IllegalStateException("Acción no reconocida: $action")
    }


    /**
     * Checks an update answer received at startup; it returns a rendered screen only for a
     * mandatory update and null otherwise, so the caller can keep the current screen.
     */
    fun recibirActualizacionInicio(texto: String): String? {
        val remota = Json.obj(texto)
        // Valida antes de guardar; una respuesta corrupta no debe volverse estado persistente.
        val versionRemota = text(remota, "version")
        // A blank version throws here, and one that is not numeric in comparar, before `update` or
        // the cache change, so the previous update data stays in effect.
        require(versionRemota.isNotBlank())
        // comparar is called only for its check: a version it cannot compare throws here, before
        // update or the cache change.
        Actualizaciones.comparar(versionRemota, "1.0.1")
        update = remota
        set("update_cache", Json.stringify(remota))
        // Opens the update screen without a history entry, so "atras" cannot skip it.
        return if (Actualizaciones.obligatoria(update)) { open("actualizacion", update, false); render() } else null
    }


    /**
     * Starts the profile on the platform and resets all session state for it. "iniciar" runs
     * first, so a failed connection leaves the previous profile's state untouched.
     */
    private fun connect(cfg: Map<String, Any?>, comprobar: Boolean = false, permitirOffline: Boolean = false) {
        val conexion = Json.obj(call("iniciar", cfg + mapOf("comprobar" to comprobar)))
        history.clear()
        reportCache.clear()
        repo.cerrarSesion()
        // The new profile id is stored as the active one before any per-profile key is read.
        active = text(cfg, "id")
        set("active", active)
        repo.empleado = null
        repo.mesa = null
        // Restores this profile's saved terminal, with 1 for each missing field; without a saved
        // terminal the repository keeps its current one.
        val localText = get("terminal_$active").takeIf { it.isNotBlank() }
        if (localText != null) {
            val local = Json.obj(localText)
            repo.terminal = Terminal(
                int(local, "empresa", 1), int(local, "bodega", 1), int(local, "caja", 1),
                int(local, "serie", 1)
            )
        }
        // When the platform reports the server offline, it stops at a prompt holding the profile,
        // so "continuarOfflineAceptar" can retry with permitirOffline.
        if (bool(conexion, "fuera_linea") && !permitirOffline) {
            open("continuarOffline", cfg, false)
            return
        }
        // Login is the default screen, replaced by the menu if the saved pin still works.
        open("login", push = false)
        // A saved pin for this profile is tried automatically.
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
            // A failed retry clears the saved pin and leaves the login screen with a message.
            if (entrado.isFailure) {
                set("acceso_$active", "")
                mensaje = "La clave anterior cambió o ya no está activa. Inicia sesión nuevamente."
            }
        }
    }

    /**
     * Saves the draft and reloads the sheet for the returned code in place. Without a key, an
     * authorization error opens the prompt, recording which step to resume; every other error is
     * rethrown.
     */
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

    /**
     * Checks the edit permission, then records the code, profile and employee the upcoming image
     * belongs to. A blank key that needs authorization opens the prompt instead.
     */
    private fun iniciarFotoProducto(autorizacion: String) {
        try {
            repo.autorizar(GestionProductos.EDITAR, autorizacion)
        } catch (e: IllegalStateException) {
            // Sin clave, pide la autorización en lugar de fallar.
            if (autorizacion.isBlank() && e.message?.startsWith("Esta operación requiere autorización") == true) {
                open("productoAutorizar", mapOf("accion" to "foto", "titulo" to "Cambiar imagen"))
                return
            }
            throw e
        }
        val empleado = checkNotNull(repo.empleado)
        fotoProductoDestino = mapOf(
            "codigo" to text(productoDraft, "codigo"),
            "perfil" to active,
            "empleado" to empleado.id
        )
        // The draft must have a code, or there is no product to attach the image to.
        require(text(fotoProductoDestino, "codigo").isNotBlank())
        // The current photo starts as the selection, and earlier search results are cleared.
        imagenSeleccionada = productoFoto
        imagenResultados = emptyList()
        imagenBuscando = false
        open("productoImagen")
    }

    /**
     * Passes only while the profile, the employee and the product code are those captured when the
     * photo flow started; it throws when no employee is logged in.
     */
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

    /**
     * Saves the base64 image for the captured code. The UPDATE may affect 0 rows either because no
     * row exists or because the photo is unchanged, so the SELECT tells the two apart and an
     * INSERT happens only for a missing row.
     */
    private fun guardarImagenProducto(imagen: String) {
        validarDestinoImagen()
        require(Imagenes.uri(imagen).isNotBlank()) { "Imagen no compatible" }
        val codigo = text(fotoProductoDestino, "codigo")
        if (int(repo.db.execute("UPDATE fotosmercancia SET foto=FROM_BASE64(%s) WHERE codigo=%s", imagen, codigo),
                "filas") == 0 &&
            repo.db.query("SELECT codigo FROM fotosmercancia WHERE codigo=%s LIMIT 1", codigo).isEmpty()
        ) {
            repo.db.execute("INSERT INTO fotosmercancia(codigo,foto) VALUES(%s,FROM_BASE64(%s))", codigo, imagen)
        }
        // Logs the change, clears the target so it cannot be reused, and reloads the stored photo.
        repo.bitacora("CAMBIAR FOTO PRODUCTO MOVIL", codigo)
        fotoProductoDestino = emptyMap()
        productoFoto = repo.foto(codigo)
        open("producto", productoDraft, false)
    }

    /**
     * Runs an image search for imagenBusqueda through the platform's HTTP call; a blank query or
     * an "error" in the reply throws, and the result list is replaced only on success.
     */
    private fun buscarImagenProducto() {
        if (imagenBusqueda.isBlank()) throw IllegalArgumentException("Escribe qué imagen buscar")

        val resultado = Json.obj(
            call("http", mapOf("url" to ProductoImagenUi.url(imagenBusqueda)))
        )
        if (resultado["error"] != null) throw IllegalArgumentException("No se pudo buscar imágenes en Google. Intenta de nuevo.")
        imagenResultados = rows(resultado["items"])
        imagenBuscando = true
    }

    /**
     * Reads the summary options shared by this terminal's register from the database; no row gives
     * an empty configuration, and a query failure falls back to the copy stored locally for this
     * profile.
     */
    private fun cargarOpcionesMovimientos() {
        val terminal = repo.terminal
        val compartida = runCatching { repo.db.query(
            "SELECT IFNULL(configconcentradolib,'') AS config FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
            terminal.empresa, terminal.bodega, terminal.caja
        ).firstOrNull()?.let { text(it, "config") } ?: "" }.getOrElse { get("concentrado_$active") }
        movimientosOpciones = ResumenesUi.config(compartida)
    }

    /**
     * Stores the compact options locally first, so they survive a failed database update, then
     * writes them to this terminal's register row.
     */
    private fun guardarOpcionesMovimientos() {
        val configuracion = ResumenesUi.compacta(movimientosOpciones)
        set("concentrado_$active", configuracion)
        val terminal = repo.terminal
        repo.db.execute(
            "UPDATE generalescaja SET configconcentradolib=%s WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
            configuracion, terminal.empresa, terminal.bodega, terminal.caja
        )
    }

    /**
     * Builds the filter summary line. An empty filter gives "today — today · Actual", and with
     * company 2 it adds " · Empresa: 2 · Bodega: Todas · Caja: Todas · Serie: Todas · Corte:
     * Todas". Detailed mode always adds the identifiers, on a new line.
     */
    private fun resumenFiltro(detallado: Boolean = false): String {
        // "All dates" only applies when the key exists and is false; a missing key means a date
        // range.
        val todasLasFechas = filter.containsKey("fechas") && !bool(filter, "fechas")
        val fechas = if (todasLasFechas) "Todas las fechas" else
            "${text(filter, "desde").ifBlank { today() }} — ${text(filter, "hasta").ifBlank { today() }}"
        val horas = if (bool(filter, "horas"))
            " · ${text(filter, "horaDesde")} — ${text(filter, "horaHasta")}" else ""
        val fuente = if (bool(filter, "archivo")) "Archivo" else "Actual"
        val hayIdentificador = detallado || listOf("empresa", "bodega", "caja", "serie")
            .any { int(filter, it) > 0 }
        val identificadores = if (!hayIdentificador) "" else (if (detallado) "\n" else " · ") + listOf("empresa", "bodega", "caja", "serie", "corte")
            .joinToString(" · ") { clave ->
            "${clave.replaceFirstChar { it.uppercase() }}: ${int(filter, clave).takeIf { it != 0 } ?: "Todas"}"
        }
        return "$fechas$horas · $fuente$identificadores"
    }

    /**
     * Uses the filter's company when set, otherwise the terminal's.
     */
    private fun empresaProducto(): Int = int(filter, "empresa").takeIf { it > 0 } ?: repo.terminal.empresa
    /**
     * The filter's warehouse wins. Without one, the terminal's warehouse is used for the
     * terminal's company, and for any other company the first warehouse listed for it; a company
     * with no warehouse fails with the message shown.
     */
    private fun bodegaProducto(): Int {
        val seleccionada = int(filter, "bodega").takeIf { it > 0 }
        return seleccionada ?: if (empresaProducto() == repo.terminal.empresa) repo.terminal.bodega else
            int(repo.bodegas().firstOrNull { int(it, "idempresa") == empresaProducto() }
                ?: error("Selecciona una bodega de esa empresa"), "idbodega")
    }
    /**
     * Merges draft edits sent with a payload only when they belong to the product being viewed; a
     * missing or foreign draft is ignored.
     */
    private fun guardarBorradorProducto(p: Map<String, Any?>) {
        val d = p["productoDraft"] as? Map<String, Any?> ?: return
        if (text(d, "codigo") == text(productoDraft, "codigo")) productoDraft = productoDraft + d
    }
    /**
     * Loads the product for the current company and warehouse and resets photo and stock. A failed
     * stock query leaves an explanatory error instead of an empty list that could read as zero
     * stock.
     */
    private fun cargarFichaProducto(codigo: String, push: Boolean = true) {
        productoDraft = gestionProductos.obtener(codigo, empresaProducto(), bodegaProducto())
        productoFoto = repo.foto(text(productoDraft, "codigo"))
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

    /**
     * Renders a table report and caches it under "active:route:title:id". Credit, wallet and note
     * screens use the card layout; others get refresh, CSV, share and print buttons that send the
     * cache key back.
     */
    private fun list(title: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, action: String = "", key: String = ""): String {
        lastTitle = title
        lastRows = rows
        lastColumns = columns
        val cacheKey = "$active:$route:$title:${text(data, "id")}"
        val financiero = route in setOf("credito", "monedero", "nota")
        reportCache[cacheKey] = ReportData(title, rows, columns, if (financiero) route else "")
        if (financiero) {
            return ReportesTarjetasUi.render(route, title, rows, columns, action, key, cacheKey, "")
        }
        val params = mapOf("reportKey" to cacheKey)
        val cols = columns.map { it.first }
        // Totales de las columnas numéricas conocidas; las que no se pueden sumar se omiten
        val totalesCols = cols.filter { it.lowercase() in setOf("importe", "vendido", "saldo", "compras", "pagos", "ingresos", "egresos", "cantidad") }
        // Sums each column; a value that fails to parse drops only that column's total. "cantidad"
        // is shown trimmed like a quantity, the others as money.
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

    /**
     * Appends a dated line and drops the oldest once there are more than 100.
     */
    private fun logChat(texto: String) {
        chatLog.add("${today()} · $texto")
        while (chatLog.size > 100) chatLog.removeAt(0)
    }

    /**
     * Returns rows where any cell contains the search after accent and case folding; a blank
     * search returns every row.
     */
    private fun filasReporte(report: ReportData, search: String): List<Map<String, Any?>> {
        var rows = report.rows
        if (search.isNotBlank()) rows = rows.filter { row -> row.values.any { searchKey("$it").contains(searchKey(search)) } }
        return rows
    }
    /**
     * Like list(), but always caches with the route as card type and renders the card layout with
     * the filter panel.
     */
    private fun tarjetas(title: String, rows: List<Map<String, Any?>>, columns: List<Pair<String, String>>, action: String = "", key: String = ""): String {
        lastTitle = title; lastRows = rows; lastColumns = columns
        val cacheKey = "$active:$route:$title:${text(data, "id")}"
        reportCache[cacheKey] = ReportData(title, rows, columns, route)
        return ReportesTarjetasUi.render(route, title, rows, columns, action, key, cacheKey, filtroHtml())
    }
    /**
     * On product screens the register and series lists are not queried and empty lists are passed
     * instead.
     */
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
     * Converts the filter map into a query filter: missing dates become today, hours default to
     * the whole day, and a missing "fechas" key counts as true.
     */
    private fun filtro(): Filtro {
        return Filtro(
            text(filter, "desde").ifEmpty { today() }, text(filter, "hasta").ifEmpty { today() },
            int(filter, "empresa"), int(filter, "bodega"), int(filter, "caja"), int(filter, "serie"),
            bool(filter, "horas"), text(filter, "horaDesde").ifEmpty { "00:00:00" },
            text(filter, "horaHasta").ifEmpty { "23:59:59" }, bool(filter, "archivo"), int(filter, "corte"),
            if (filter.containsKey("fechas")) bool(filter, "fechas") else true, bool(filter, "corteFinal")
        )
    }

    /**
     * Builds the HTML for the current route: the menu is handled by the simple module, every other
     * route builds a body and title, and a route group picks the page wrapper. It queries the
     * repository and platform again on each call.
     */
    private fun render(): String {
        if (route == "menu") return simple.render()
        // The header line exists only while an employee is logged in.
        val info = repo.empleado?.let { "${it.nombre} · Empresa ${repo.terminal.empresa} · Bodega ${repo.terminal.bodega} · Caja ${repo.terminal.caja}" }
        val (body, title) = when (route) {
            "productos" -> Pair("${filtroHtml()}${ProductoFichaUi.buscador(data.text("buscar"))}${if (data.containsKey("resultados")) Ui.card(Ui.table(rows(data["resultados"]), listOf("codigo" to "Código", "nombre" to "Producto"), "productoVer", "codigo")) else ""}${ProductoFichaUi.ficha(emptyMap(), "", emptyList(), "", empresaProducto(), bodegaProducto())}", "Gestión de productos")
            "producto", "productoEditar" -> Pair("${filtroHtml()}${ProductoFichaUi.buscador(productoDraft.text("codigo"))}${ProductoFichaUi.ficha(productoDraft, productoFoto, productoStock, productoStockError, empresaProducto(), bodegaProducto())}", "Gestión de productos")
            "productoNuevoCodigo" -> Pair(ProductoFichaUi.codigoNuevo(data.text("codigo")), "Nuevo producto")
            "productoAutorizar" -> Pair("<section class='authorization-sheet'>${Ui.card(Ui.title(data.text("titulo"))+Ui.note("Ingrese una clave con permiso para editar productos. La ficha conserva sus cambios.")+Ui.form("productoAutorizarConfirmar",Ui.input("clave","Clave de autorización","","password",true),"Autorizar")+Ui.button("Cancelar","productoVolver",null,true))}</section>", data.text("titulo"))
            "productoImagen" -> Pair(ProductoImagenUi.render(productoDraft.text("codigo"), productoDraft.text("nombre"), imagenSeleccionada, imagenBusqueda, imagenResultados, imagenBuscando), "Imagen del producto")
            "productoStockRegenerar" -> Pair(Ui.card(Ui.note("Se va a regenerar el inventario global. Esto puede tardar unos segundos. ¿Deseas continuar?")+Ui.button("Sí, regenerar","productoStockRegenerarConfirmado",null,false)+Ui.button("Cancelar","productoVolver",null,true)),"Regenerar inventario")
            "productoStockAuditar" -> Pair(Ui.card(Ui.note("Código: ${data.text("codigo")}\nEmpresa: ${data.text("nombre_empresa")}\nBodega: ${data.text("nombre_bodega")}\nStock: ${data.text("stock")}")+Ui.button("Aceptar","productoVolver",null,false)),"Auditar stock")
            "productoStockAjustar" -> Pair(Ui.card(Ui.note("Código: ${data.text("codigo")}\nEmpresa: ${data.text("nombre_empresa")}\nBodega: ${data.text("nombre_bodega")}\nStock actual del sistema: ${data.text("esperado")}")+Ui.form("productoStockConfirmar",Ui.input("encontrado","Cantidad encontrada",data.text("esperado"),"number",true),"Continuar")+Ui.button("Cancelar","productoVolver",null,true)),"Ajustar stock")
            "productoStockConfirmar" -> {
                // Difference between counted and expected stock, so 5 counted against 7 expected
                // shows -2.
                val dif = GestionProductos.decimal(data.text("encontrado")).minus(GestionProductos.decimal(data.text("esperado")))
                Pair(Ui.card(Ui.note("Código: ${data.text("codigo")}\nEmpresa: ${data.int("empresa")} · Bodega: ${data.int("bodega")}\nStock sistema: ${data.text("esperado")}\nStock encontrado: ${data.text("encontrado")}\nDiferencia: ${dif.sql()}")+Ui.form("productoStockGuardar",Ui.input("clave","Clave de autorización (si se requiere)","","password",false),"Sí, aplicar")+Ui.button("Cancelar","productoVolver",null,true)),"Confirmar ajuste")
            }
            "comensales" -> Pair("<div class='tiles'>${(1..12).joinToString("") { Ui.button("Comensal $it", "comensalElegir", mapOf("numero" to it), false) }}</div>", "Selecciona comensal")
            "partida" -> {
                val producto = repo.producto(data.text("codigo"))
                Pair(Ui.card(Ui.title(producto.text("nombre"))+Ui.note("Precio: $${producto.text("precio")}")+Ui.form("partidaGuardar",Ui.hidden("codigo",producto.text("codigo"))+Ui.input("cantidad","Cantidad","1","number",true)+Ui.select("comensal","Comensal",(1..12).map{"$it" to "Comensal $it"},repo.comensal.toString())+Ui.input("nota","Indicaciones para cocina",null,null,false),"Guardar en la cuenta")),"Agregar partida")
            }
            "partidaNota" -> Pair(Ui.card(Ui.title(data.text("descripcion"))+Ui.form("partidaNotaGuardar",Ui.hidden("",data.long(""))+Ui.input("nota","Indicaciones para cocina",data.text("nota"),null,false),"Guardar nota")),"Nota del producto")
            "partidaCantidad" -> Pair(Ui.card(Ui.form("partidaCantidadGuardar",Ui.hidden("",data.long(""))+(if(data.text("modo")=="eliminar")Ui.hidden("cantidad","0")+Ui.note("¿Eliminar esta partida de la cuenta?")else Ui.input("cantidad","Cantidad resultante",data.text("nueva"),"number",true))+Ui.input("clave","Clave de autorización (si Ventas la requiere)","","password",false)+Ui.input("motivo","Motivo de cancelación (si corresponde)",null,null,false),"Confirmar")),"${data.text("descripcion")}${data.text("modo")}")
            "carrito" -> {
                // The total is the sum of every line's amount.
                val partidas=repo.carrito(); val total=partidas.fold(Decimal.ZERO){a,m->a.plus(Decimal.parse(m.text("importe")))}
                Pair("${Ui.button("Líneas","ventaLineas",null,false)}${Ui.button("Mesas","",mapOf("pantalla" to "mesas"),true)}${Ui.button("＋ Agregar productos","ventaContinuar",null,false)}${Ui.button("Comensal ${repo.comensal}","",mapOf("pantalla" to "comensales"),true)}${Ui.button("🍳 Imprimir comanda","cocina",null,false)}${Ui.button("↻ Actualizar","carrito",null,true)}${Ui.title("Total: ${total.money()}")}${partidas.joinToString(""){p->val id=mapOf("" to p.long(""));Ui.card(Ui.title(p.text("descripcion"))+Ui.note("Comensal ${p.text("cliente")}${p.text("cantidad")}${p.text("precio")} = $${p.text("importe")}\n${p.text("nota")}\n${if(p.bool("comandado"))"Enviada a cocina" else "Pendiente de cocina"}${if(p.bool("servido"))"Servido" else "Por servir"}")+Ui.button("","partidaCambiar",id+mapOf("modo" to "sumar"),false)+Ui.button("","partidaCambiar",id+mapOf("modo" to "restar"),false)+Ui.button("Cantidad","partidaCambiar",id+mapOf("modo" to "cantidad"),true)+Ui.button("Nota","partidaNota",id,true)+Ui.button(if(p.bool("servido"))"Volver a pendiente" else "Marcar servido","partidaServir",id+mapOf("servido" to !p.bool("servido")),true)+Ui.button("Eliminar","partidaCambiar",id+mapOf("modo" to "eliminar"),true)) }}","Cuenta actual")
            }
            "cocina" -> Pair(Ui.card(Ui.note("Se imprimirán los productos pendientes de la ${if ((repo.mesa ?: 0) == 0) "barra de la caja ${repo.terminal.caja}" else "mesa ${repo.mesa}"}.")+Ui.form("cocinaEnviar",Ui.hidden("",data.text("")) + Ui.select("modo","Imprimir",listOf("pendientes" to "Pendientes de enviar","todo" to "Todo","enviadas" to "Ya enviadas a cocina"),"pendientes")+Ui.note("Todo y Ya enviadas vuelven a imprimir los productos seleccionados."),"Imprimir comanda")),"Enviar a cocina")
            "impresionEstado" -> Pair(Ui.card(Ui.note(if(data.bool("pendiente"))"Esperando la respuesta de la computadora. Puedes continuar usando la aplicación." else data.text("mensaje"))+Ui.button("Actualizar estado","impresionConsultar",null,true)+Ui.button("Volver a la cuenta","carrito",null,false)+Ui.button("Mesas","",mapOf("pantalla" to "mesas"),true)),if(data.bool("pendiente"))"Solicitud enviada" else if(data.bool(""))"Comanda enviada" else "Revisar impresión")
            "chat" -> {
                val s=Json.obj(call("chatStatus"))
                Pair(if(!s.bool("online"))Ui.card(Ui.form("chatConectar",Ui.input("usuario","Usuario sin @chat.example",s.text("usuario"),null,false)+Ui.input("clave","Contraseña","","password",false)+Ui.sw("crear","Crear esta cuenta en el servidor",false),"Conectar")+Ui.button("Registro de diagnóstico","chatDiagnostico",null,true)+(if(s.text("usuario").isNotBlank())Ui.button("Quitar cuenta de este dispositivo","chatSalir",null,true)else ""))
                else {
                    val contacts=rows(Json.parse(call("chatContacts")))
                    val requests=rows(Json.parse(call("chatRequests")))
                    Ui.note("Conectado: ${s.text("usuario")}@chat.example")+Ui.button("↻ Actualizar","",mapOf("pantalla" to "chat"),true)+Ui.button("Mi perfil","chatPerfil",null,true)+Ui.button("🔌 Desconectar","chatDesconectar",null,true)+Ui.button("🗑️ Quitar cuenta de este dispositivo","chatSalir",null,true)+Ui.button("Registro de diagnóstico","chatDiagnostico",null,true)+Ui.card(Ui.form("chatAgregar",Ui.input("","Usuario o JID del contacto",null,null,false)+Ui.input("nombre","Nombre del contacto",null,null,false),"Agregar contacto"))+requests.joinToString(""){Ui.card(Ui.note("Solicitud de ${it.text("")}")+Ui.button("Aceptar","chatSolicitud",mapOf("" to it.text(""),"aceptar" to true),false)+Ui.button("Rechazar","chatSolicitud",mapOf("" to it.text(""),"aceptar" to false),true))}+contacts.joinToString(""){c->Ui.card(Ui.title(c.text("nombre"))+Ui.note("${c.text("estado")} · Nuevos: ${c.int("nuevos")}")+Ui.button("Conversar","",mapOf("" to c.text("")),false)+Ui.button("Quitar contacto","chatQuitar",mapOf("" to c.text("")),true))}
                },"Chat NorneLia")
            }
            "login" -> Pair(Ui.card(Ui.form("login",Ui.input("pin","Clave del empleado","","password",true),"Entrar"))+Ui.button("Cambiar servidor","ir",mapOf("pantalla" to "conexiones"),true),"Acceso NorneLia")
            "conexiones" -> Pair(Ui.card(Ui.button("＋ Capturar conexión manual","conexionNueva",null,false)+Ui.button("▣ Leer QR","escanearConexion",null,true))+profiles().joinToString(""){c->Ui.card(Ui.title(c.text("descripcion"))+Ui.note(if(c.text("tipo")=="NUBE")"Nube · Grupo ${c.text("grupo")}" else "${c.text("host")}:${c.text("puerto")}${c.text("baseDatos")}")+Ui.button("Conectar","conexionUsar",mapOf("id" to c.text("id")),false)+Ui.button("Editar","conexionEditar",mapOf("id" to c.text("id")),true)+Ui.button("Eliminar","conexionEliminar",mapOf("id" to c.text("id")),true))},"Conexiones")
            "continuarOffline" -> Pair(Ui.card(Ui.title("¿Continuar con los datos del teléfono?")+Ui.note("Hay catálogos descargados para este servidor. Puedes trabajar con los precios, clientes y datos de la empresa guardados. Los pedidos y ubicaciones se enviarán automáticamente cuando vuelva la conexión.")+Ui.button("Continuar sin conexión","continuarOfflineAceptar",null,false)+Ui.button("Elegir otro servidor","ir",mapOf("pantalla" to "conexiones"),true)),"Servidor fuera de línea")
            "conexion" -> Pair(Ui.card(Ui.form("conexionGuardar",Ui.hidden("id",data.text("id"))+Ui.hidden("tipo",data.text("tipo").ifEmpty{"LOCAL"})+Ui.hidden("grupo",data.int("grupo"))+Ui.input("descripcion","Nombre",data.text("descripcion"),null,false)+(if(data.text("tipo")=="NUBE")Ui.note("Conexión de nube · Grupo ${data.int("grupo")}\nLos datos del servidor se administran desde NorneLia.")else Ui.input("host","Servidor / IP",data.text("host"),null,true)+Ui.input("puerto","Puerto",data.int("puerto",3306),"number",true)+Ui.input("usuario","Usuario",data.text("usuario"),null,true)+Ui.input("clave","Contraseña",data.text("clave"),"password",false)+Ui.input("baseDatos","Base de datos",data.text("baseDatos"),null,true))+Ui.input("zonaHoraria","Zona horaria",data.text("zonaHoraria").ifEmpty{"America/Mexico_City"},null,false),"Guardar y conectar")),"Configurar conexión")
            "mesas" -> {
                val cards=repo.mesas().joinToString(""){m->
                    fun qty(key: String): String = m.text(key).ifBlank { "0" }
                    // Negative minutes are clamped to 0 before being split, so 135 minutes shows 2
                    // and 15.
                    val libre=m.bool("libre"); val min=max(0,m.int("minutos"))
                    val detalle=if(m.bool("reservada"))"Reservada" else if(!libre)"Ocupada · ${min/60}${min%60} min" else "Libre"
                    // A table joined to another shows which table it belongs to.
                    val unida=if(m.int("mesa_logica")!=m.int("numeromesa"))Ui.note("Unida a mesa ${m.text("mesa_logica")}") else ""
                    val ocupacion=if(!libre)Ui.note("${m.text("nombre_mesero")}${m.int("comensales")} comensales\n${qty("platillos")} productos · Total ${Decimal.parse(m.text("total").ifBlank{"0"}).money()}\nPor servir: ${qty("por_servir")} · Por imprimir: ${qty("por_imprimir")}") else ""
                    Ui.card(Ui.title("Mesa ${m.text("numeromesa")}${m.text("nombre")}")+Ui.note(detalle)+unida+ocupacion+Ui.button("Abrir cuenta","mesaSeleccionar",mapOf("mesa" to m.int("numeromesa")),false))
                }
                Pair(Ui.button("↻ Actualizar","",mapOf("pantalla" to "mesas"),true)+Ui.button("Barra · Caja ${repo.terminal.caja}","mesaSeleccionar",mapOf("mesa" to 0),false)+"<div class='tiles mesas-grid'>"+cards+"</div>","Comandera · mesas")
            }
            "menu" -> { val empresa = repo.datosEmpresa(); val license = get("license").takeUnless { it.isBlank() }?.let { Json.obj(it) } ?: emptyMap(); Pair(MenuPrincipalUi.render(empresa, license, Json.obj(call("device")).text("")), "NorneLia") }
            "nota" -> Pair(Ui.card(list("Detalle de nota", reports.nota(data.text(""), data.bool("archivo")), listOf("codigo" to "Código", "descripcion" to "Producto", "cantidad" to "Cantidad", "vendido" to "Precio", "importe" to "Importe")))+Ui.card(list("Pagos de la nota", reports.pagosNota(data.text(""), data.bool("archivo")), listOf("fecha" to "Fecha", "documento" to "Documento", "movimiento" to "Movimiento", "importe" to "Importe"))), "Detalle de nota")
            "credito" -> Pair(Ui.card(list("Detalle de crédito", reports.credito(data.int("")), listOf("fecha" to "Fecha", "foliounico" to "Folio", "cargo" to "Cargo", "abono" to "Abono", "saldo" to "Saldo", "cancelado" to "Cancelado", "hora" to "Hora", "serie" to "Serie"), "", "foliounico")), "Detalle de crédito")
            "stock" -> {
                val actions=Ui.button("↻ Regenerar inventario","stockRegenerar",null,true)
                val content=if(stock.listo()){val codigo=data.text("codigo");val sucursales=stock.sucursales(codigo,false); actions+Ui.card(Ui.table(sucursales,listOf("empresa" to "Empresa","bodega" to "Bodega","nombre" to "Sucursal","stock" to "Disponible","compuesta" to "Equivalencia"),"stockDetalle","")) +
                    Ui.button("Ajustar existencia de esta terminal","stockAjustar",null,true)+Ui.button("Auditar existencia de esta terminal","stockAuditar",null,true)}
                else actions+Ui.note("El inventario D1 requiere regenerarse; no se mostrará un cero que pueda confundirse con la existencia real.")
                Pair(content,"Existencias por sucursal")
            }
            "series" -> {
                val actual=filtro()
                // Keeps every value of the current filter and sets only the corte to 0.
                val base=actual.copy(corte=0)
                val series=reports.series(base)
                val pagos=reports.pagosSeries(base)
                val filtroActual=filtroHtml()
                val resumen=resumenFiltro()
                val now=Json.obj(call("now"))
                Pair(ResumenesUi.series(series,pagos,filtroActual,resumen,"Actualizado: ${now.text("fecha")} ${now.text("hora")}"),"Resumen de series")
            }
            "movimientos" -> {
                if (movimientosOpciones.isEmpty()) cargarOpcionesMovimientos()
                Pair(ResumenesUi.movimientos(movimientosOpciones,filtroHtml(),resumenFiltro()),"Resumen de movimientos")
            }
            "reporteDocumento" -> Pair(Ui.button("🖨 Imprimir / PDF","reporteDocumentoImprimir",null,false)+Ui.button("⤴️ Compartir","reporteDocumentoCompartir",null,true)+"<iframe sandbox='allow-popups allow-popups-to-escape-sandbox' title='Reporte NorneLia' style='border:0;width:100%;height:80vh;background:white' srcdoc='${Ui.esc(reporteDocumento)}'></iframe>","Reporte")
            "movimientosDocumento" -> Pair(Ui.button("🖨 Imprimir / PDF","movimientosImprimir",null,false)+Ui.button("⤴️ Compartir","movimientosDocumentoCompartir",null,true)+"<iframe sandbox='allow-popups allow-popups-to-escape-sandbox' title='Resumen de movimientos 80 mm' style='border:0;width:100%;height:80vh;background:white' srcdoc='${Ui.esc(movimientosDocumento)}'></iframe>","Resumen de movimientos")
            "bitacora" -> Pair(tarjetas("Bitácora", reports.bitacora(filtro()), listOf("fecha" to "Fecha","hora" to "Hora","resumen" to "Operación","detalle" to "Detalle","autorizo" to "Autorizó","importe" to "Importe","origen" to "Origen","empresa" to "Empresa","bodega" to "Bodega","caja" to "Caja")), "Bitácora")
            "facturas" -> Pair(tarjetas("Facturas", reports.facturas(filtro()), listOf("timbrado" to "Timbrado","serie" to "Serie","folio" to "Folio","nombre_cliente" to "Cliente","tipo_documento" to "Tipo","importe" to "Importe","estatus" to "Estado","rfc_factura" to "","uuid" to "UUID"), "facturaVer", ""), "Facturas")
            "creditos" -> Pair(tarjetas("Cartera de créditos", reports.creditos(filter.bool("soloSaldo")), listOf("cliente" to "Cliente","cargos" to "Cargos","abonos" to "Abonos","saldo" to "Saldo","diferencia_dias" to "","primer_cargo" to "Primer cargo","ultimo_cargo" to "Último cargo","primer_abono" to "Primer abono","ultimo_abono" to "Último abono"), "creditoVer", ""), "Cartera de créditos")
            "monederos" -> Pair(tarjetas("Monederos electrónicos", reports.monederos(filter.bool("soloSaldo")), listOf("cliente" to "Cliente","foliounicomonedero" to "Monedero","ingreso" to "Ingresos","egreso" to "Egresos","saldo" to "Saldo"), "monederoVer", "foliounicomonedero"), "Monederos electrónicos")
            "monedero" -> Pair(Ui.card(list("Ingresos", reports.monedero(data.text(""), false), listOf("fecha" to "Fecha","importe" to "Importe","concepto" to "Concepto","metodo_de_pago" to "Método de pago","serie" to "Serie","foliounico" to "Folio")))+Ui.card(list("Egresos", reports.monedero(data.text(""), true), listOf("fecha" to "Fecha","importe" to "Importe","origen" to "Origen","nota_concepto" to "Concepto","cajero" to "Cajero","foliounico" to "Folio"), "", "foliounico")), "Movimientos del monedero")
            "factura" -> { val id=data.int(""); val source=filter.bool("archivo"); val xml=reports.xml(id,source); val document=Xml.parse(xml); val cadena=runCatching{Json.obj(call("",mapOf("text" to Documentos.sat(document)))).text("data")}.getOrDefault(""); val tabla=if(filter.bool("archivo"))"documentos2" else "documentos"; val empresa=repo.db.query(OrigenSql.get("FacturaPrinterMovil_2").replace("{tabla}",tabla),id).firstOrNull()?.int("idempresa")?:repo.terminal.empresa; val logo=runCatching{repo.db.query("SELECT TO_BASE64(logo) AS logo FROM generales WHERE id=%s LIMIT 1",empresa).firstOrNull()?.text("logo").orEmpty()}.getOrDefault(""); invoiceHtml=Documentos.factura(xml,cadena,Imagenes.uri(logo),data.bool("ticket")); Pair("${Ui.button("Carta","facturaFormato",mapOf("ticket" to false),true)}${Ui.button("Ticket 80 mm","facturaFormato",mapOf("ticket" to true),true)}${Ui.button("Imprimir / PDF","facturaImprimir",null,false)}${Ui.button("Compartir HTML","facturaCompartir",null,true)}${Ui.button("Compartir XML","facturaXml",mapOf("" to id),true)}<iframe sandbox='allow-popups allow-popups-to-escape-sandbox' title='Comprobante CFDI' style='border:0;width:100%;height:80vh;background:white' srcdoc='${Ui.esc(invoiceHtml)}'></iframe>","Factura / complemento") }
            "terminal" -> Pair(Ui.card(Ui.form("terminalGuardar",Ui.select("empresa","Empresa",repo.empresas().map{it.text("idempresa")to "${it.text("idempresa")}${it.text("empresa")}"},repo.terminal.empresa.toString())+Ui.select("bodega","Bodega",repo.bodegas().map{it.text("idbodega")to "${it.text("idempresa")} / ${it.text("idbodega")}${it.text("nombrebodega")}"},repo.terminal.bodega.toString())+Ui.input("caja","Caja",repo.terminal.caja,"number",true)+Ui.select("serie","Serie",repo.series().map{it.text("serie")to "${it.text("serie")}${it.text("descripcion")}"},repo.terminal.serie.toString()))),"Terminal")
            "venta" -> {
                // Reads the navigation state; the page defaults to 1, and the photo setting is
                // stored per device.
                val linea=data.int("linea"); val modelo=data.int("modelo"); val nivel=data.text("nivel"); val usarFotosInicial=get("usarFotos")=="1"; val buscar=data.text("buscar"); val pagina=data.int("pagina",1)
                // With no level, line or search it lists lines; at model level it lists models;
                // otherwise it lists no groups.
                val grupos=if(nivel==""&&linea==0&&buscar=="")repo.lineas(usarFotosInicial) else if(nivel=="modelos")repo.modelos(linea,usarFotosInicial) else emptyList()
                // Remembered so returning from an added item restores this exact screen.
                ventaContext=data
                // Without lines or models to choose from, the tiles list the products themselves.
                val sinGrupos=grupos.isEmpty()
                // Without groups to show, the tiles are products for the current line, model,
                // search and page.
                val tiles=if(sinGrupos)repo.productos(linea,modelo,buscar,pagina,usarFotosInicial) else grupos
                val catalogRefresh=Ui.button("↻ Actualizar catálogo","catalogoActualizar",null,true)
                val lineButton=Ui.button("Líneas","ventaLineas",null,true)
                val modelButton=if(get("usarModelos_$active")!="0")Ui.button("Modelos","ventaModelos",null,true) else "<button disabled>Modelos</button>"
                val mesaButton=Ui.button("🍽 Mesa / barra","",mapOf("pantalla" to "mesas"),true)
                val comensalButton=Ui.button("👤 Comensal ${repo.comensal}","",mapOf("pantalla" to "comensales"),true)
                val scanButton=Ui.button("▣ Escanear","escanear",null,true)
                val carritoButton=Ui.button("🛒 Ver cuenta","carrito",null,false)
                val usarModelos=if(get("usarModelos_$active")!="0")"checked" else ""
                val usarFotos=if(usarFotosInicial)"checked" else ""
                var body="<div class='touch-tools'>$catalogRefresh$lineButton$modelButton$mesaButton$comensalButton$scanButton$carritoButton<label class='use-models'><input type='checkbox' data-use-models $usarModelos>Usar modelos</label></div>"+
                    "<label class='sw'><input type='checkbox' data-use-photos $usarFotos>Usar fotos</label>"
                body+=Ui.form("filtrar",Ui.hidden("nivel","productos")+Ui.hidden("linea",linea)+Ui.hidden("modelo",modelo)+Ui.input("buscar","Buscar producto o código",buscar,null,false),"Buscar")
                // Each product tile adds to the sale, and each group tile opens its line or model.
                body += "<div class='tiles ${if(usarFotosInicial)"" else"compact"}'>" + tiles.joinToString("") {
                    val codigo=it.text("codigo")
                    val foto=if(!usarFotosInicial)"" else if(Imagenes.uri(it.text("foto")).isNotEmpty())"<img class='photo' src='${Ui.esc(Imagenes.uri(it.text("foto")))}'>" else "<div style='font-size:42px;text-align:center;height:120px'>${Imagenes.emoji(it.text("nombre"))}</div>"
                    "<div class='tile'>$foto"+Ui.title(it.text("nombre"))+(if(sinGrupos)Ui.note("$"+it.text("precio"))+Ui.button("Agregar","verProductoVenta",mapOf("codigo" to codigo),false) else Ui.button("Abrir",if(nivel=="modelos")"verModelo" else "verLinea",mapOf("" to codigo.toIntOrNull(),"linea" to linea),false))+"</div>"
                } + "</div>" + Ui.button("‹ Anterior", "filtrar", data + mapOf("pagina" to max(1, pagina - 1)), true) +
                    Ui.button("Siguiente ›", "filtrar", data + mapOf("nivel" to "productos", "pagina" to pagina + 1), true)
                Pair(body,"Venta Touch")
            }
            "catalogo" -> {
                val tipo=data.text("tipo"); val buscar=data.text("buscar"); val items=catalogos.lista(tipo,buscar)
                Pair(Ui.form("filtrar",Ui.hidden("tipo",tipo)+Ui.input("buscar","Buscar clave o descripción",buscar,null,false),"Buscar")+Ui.table(items, listOf("clave" to "Clave","descripcion" to "Descripción"), "catalogoElegir","clave",true)+(if(tipo in setOf("linea","modelo")) Ui.card(
                    Ui.form("catalogoAgregar",Ui.input("nombre","Descripción nueva",null,null,false)+Ui.input("clave","Clave de autorización (si se requiere)","","password",false),"Agregar") +
                    Ui.title("Eliminar un registro") +
                    items.joinToString("") { Ui.button("${it.text("clave")}${it.text("descripcion")}","catalogoEliminar",mapOf("" to it.text("clave"),"descripcion" to it.text("descripcion")),true) }) else ""),"Seleccionar catálogo")
            }
            "catalogoConfirmar" -> Pair(Ui.card(Ui.note("Se eliminará del catálogo ${data.text("tipo")}: ${data.text("")}${data.text("descripcion")}")+Ui.form("catalogoEliminarConfirmado",Ui.input("clave","Clave de autorización (si se requiere)","","password",false),"Sí, eliminar")),"Confirmar eliminación")
            "stockRegenerarConfirmar" -> Pair(Ui.card(Ui.note("Se recalculará el inventario global D1 desde los movimientos registrados. Puede tardar varios minutos.")+Ui.button("Regenerar","stockRegenerarConfirmado",null,false)),"Regenerar inventario")
            "stockDetalle" -> { val sucursal=data.text("").split(*charArrayOf()).also{require(it.size==2)}; Pair(Ui.card(Ui.table(stock.detalle(data.text("codigo"),sucursal[0].toInt(),sucursal[1].toInt(),false).map{mapOf("concepto" to it.key,"valor" to it.value)},listOf("concepto" to "Concepto","valor" to "Cantidad"))),"Detalle de existencia")}
            "stockAjustar" -> Pair(Ui.card(Ui.note("${data.text("codigo")} · Existencia actual: ${data.text("esperado")}\nEl ajuste afectará la empresa ${repo.terminal.empresa}, bodega ${repo.terminal.bodega}.")+Ui.form("stockAjusteConfirmar",Ui.input("encontrado","Cantidad encontrada",data.text("esperado"),"number",true),"Revisar ajuste")),"Conteo físico")
            "stockAjusteConfirmar" -> Pair(Ui.card(Ui.note("Código: ${data.text("codigo")}\nAnterior: ${data.text("esperado")}\nEncontrado: ${data.text("encontrado")}")+Ui.form("stockAjusteGuardar",Ui.input("clave","Clave de autorización (permiso 45)",null,"password",false),"Guardar ajuste")),"Confirmar ajuste")
            "stockAuditar" -> Pair(Ui.card(Ui.note("Se marcará el producto ${data.text("codigo")} como inventariado con la existencia actual de esta bodega.")+Ui.form("stockAuditarGuardar",Ui.input("clave","Clave de autorización (permiso 45)",null,"password",false),"Confirmar auditoría")),"Auditar inventario")
            "conversacion" -> {
                val messages=rows(Json.parse(call("chatHistory",mapOf("" to data.text("")))))
                val pending=data["adjunto"] as? Map<String, Any?>
                Pair(ChatUi.conversacion(data.text(""),Json.obj(call("chatStatus")).text("usuario"),messages,pending,data.text("borrador")),"Chat")
            }
            "chatSalirConfirmar" -> Pair(Ui.card(Ui.note("Se quitará la cuenta de chat de este dispositivo. Se conservará el historial local.")+Ui.button("Quitar cuenta","chatSalirConfirmado",null,false)+Ui.button("Cancelar","",mapOf("pantalla" to "chat"),true)),"Quitar cuenta")
            "chatVaciarConfirmar" -> Pair(Ui.card(Ui.note("Se eliminará el historial local de ${data.text("")} en este dispositivo.")+Ui.button("Sí, vaciar historial","chatVaciarConfirmado",null,false)),"Vaciar conversación")
            "chatQuitarConfirmar" -> Pair(Ui.card(Ui.note("Se quitará ${data.text("")} de tus contactos en el servidor.")+Ui.button("Sí, quitar contacto","chatQuitarConfirmado",null,false)),"Quitar contacto")
            "chatPerfil" -> Pair(Ui.card(Ui.form("chatPerfilGuardar",Ui.input("nombre","Nombre visible",data.text("nombre"),null,false)+(if(data.text("foto").isNotBlank())"<img class='photo' src='data:image/jpeg;base64,${Ui.esc(data.text("foto"))}'>" else "")+Ui.submit("Cambiar foto","chatPerfilFoto"),"Guardar perfil")),"Perfil de chat")
            "chatImagenOpciones" -> Pair(ChatUi.imagen(),"Imagen")
            "chatComandos" -> Pair(ChatUi.comandos(),"Comandos")
            "emojis" -> {
                val recientes=(get("emojis_recientes").takeUnless { it.isBlank() }?.let { Json.parse(it) as? List<*> }).orEmpty().joinToString(" ")
                val seleccion=(data["seleccion"] as? List<*>).orEmpty()
                Pair(Ui.card(Ui.note(seleccion.joinToString("")) + Ui.button("Usar emojis","chatEmojiUsar",null,false)+Ui.button("Borrar último","chatEmojiBorrar",null,true)+Ui.button("Limpiar","chatEmojiLimpiar",null,true)) +
                    (linkedMapOf("Recientes" to recientes) + ChatContenido.emojis).entries.joinToString("") { (family,text) -> Ui.title(family) + text.split(*charArrayOf()).filter(String::isNotBlank).joinToString(""){Ui.button(it,"chatEmojiElegir",mapOf("" to it),true)} },"Elegir emojis")
            }
            "chatDiagnostico" -> {
                val status=Json.obj(call("chatStatus"))
                val detail=buildString { appendLine("Servidor: chat.example · XMPP/TLS"); append("Estado: ${if (status.bool("online")) "Conectado" else "Desconectado"}") }
                val entries=chatLog.joinToString("\n").ifBlank{"Sin eventos registrados durante esta sesión."}
                Pair(Ui.card(Ui.note(detail)+Ui.button("Copiar","chatLogCopiar",null,true)+Ui.button("Limpiar","chatLogLimpiar",null,true)+"<pre class='chat-diagnostics'>${Ui.esc(entries)}"),"Registro de diagnóstico")
            }
            "licencia" -> { val license=get("license").takeUnless{it.isBlank()}?.let{Json.obj(it)}?:emptyMap();val selectedPlan=get("plan_elegido").takeUnless{it.isBlank()}?.let{Json.obj(it)}?:emptyMap();Pair(Ui.card(Ui.note("${Json.obj(call("device")).text("id")}\nPlan: ${licenciaTexto(license.text("tipo_plan"))}\nVence: ${license.text("vence")}\n${licenciaTexto(license.text("mensaje"))}")+Ui.form("terminalNombre",Ui.input("nombre","Nombre de esta terminal",get("terminalNombre"),null,false),"Guardar nombre")+Ui.button("Compartir licencia por WhatsApp","licenciaWhatsapp",null,true)+Ui.button("Actualizar licencia","licenciaActualizar",null,false)+Ui.button("Ver planes","licenciaPlanes",null,true)+(if(license.text("link_pago").startsWith("https://"))Ui.button("Pagar licencia","abrir",mapOf("url" to license.text("link_pago")),false)else"")+(if(selectedPlan.text("link_pago").startsWith("https://"))Ui.button("Pagar plan elegido","abrir",mapOf("url" to selectedPlan.text("link_pago")),false)else"")+Ui.form("licenciaCorreo",Ui.input("email","Correo para pagos",get("email"),"email",false)))+Ui.button("Precios de timbres","abrir",mapOf("url" to "https://chat.example/timbres.html"),true)+Ui.button("Cuentas de pago","abrir",mapOf("url" to "https://chat.example/cuentas_pago.html"),true),"Licencia NorneLia")}
            "planes" -> Pair(rows(data["planes"]).joinToString("") { p -> Ui.card(Ui.title(licenciaTexto(p.text("descripcion")))+Ui.note("$${p.text("precio")} ${p.text("moneda")}${p.text("periodo_dias")} días")+Ui.form("planElegir",Ui.hidden("tipo_plan",p.text("tipo_plan"))+Ui.input("email","Correo de la suscripción",get("email"),"email",true),"Generar enlace de suscripción")) },"Planes NorneLia")
            "cerrarAppConfirmar" -> Pair(Ui.card(Ui.note("¿Deseas cerrar la aplicación?")+Ui.button("Cerrar","cerrarAppConfirmado",null,false)),"Cerrar NorneLia")
            "actualizacion" -> {
                // True when the published version is newer than the installed one.
                val nueva=Actualizaciones.comparar(data.text("version"),"1.0.1")>0
                // Shows "up to date" only when the version is not newer and the update is not
                // mandatory; otherwise the download button appears.
                Pair(Ui.card(Ui.note("Versión instalada: 1.0.1\nVersión publicada: ${data.text("version")}\n${data.text("changes")}")+
                    if(!nueva&&!Actualizaciones.obligatoria(data))Ui.note("La aplicación está actualizada.") else Ui.button("Descargar actualización","actualizarAbrir",null,false)),"Actualizar NorneLia")
            }
            else -> throw IllegalStateException("Pantalla todavía no implementada: $route")
        }
        // Any message is shown in a card above the body.
        val full = (if (mensaje.isNotEmpty()) Ui.card(Ui.note(mensaje)) else "") + body
        // Report and chat pages reuse the product page wrapper, with its class name swapped for
        // their own.
        return when (route) {
            "menu" -> MenuPrincipalUi.pagina(title, info.orEmpty(), full)
            "productos", "producto", "productoEditar", "productoNuevoCodigo", "productoAutorizar", "productoStockRegenerar", "productoStockAjustar", "productoStockConfirmar", "productoStockAuditar", "catalogo", "catalogoConfirmar" -> ProductoFichaUi.pagina(title, info.orEmpty(), full)
            "productoImagen" -> ProductoFichaUi.pagina(title, info.orEmpty(), full)
            "credito", "monedero", "nota", "creditos", "monederos", "facturas", "bitacora", "series", "movimientos", "movimientosDocumento", "reporteDocumento" -> ProductoFichaUi.pagina(title, info.orEmpty(), full).replace("product-page","report-page")
            "conversacion", "chatComandos", "chatImagenOpciones", "chatDiagnostico" -> ProductoFichaUi.pagina(title, info.orEmpty(), full).replace("product-page","chat-page")
            else -> Ui.page(title, info.orEmpty(), full)
        }
    }
}
