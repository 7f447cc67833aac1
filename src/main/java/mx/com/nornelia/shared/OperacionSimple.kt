/*
 * Runs two phone workflows, chosen by `modo`: "conteo", where a scanned product's physical stock
 * is confirmed, and a preventa mode, where an order is built for one customer and published to the
 * till. The working draft (customer, lines, send flags, confirmed counts) is stored as JSON
 * through platform "get"/"set" calls under a key built by `scope()`. The screen, the current
 * product and the notice stay in memory only. `event` dispatches each UI action, changes the draft
 * or the screen, and always ends with `render`, which rebuilds the HTML from the stored draft.
 * Publishing sets the draft's `enviando` flag first, and each retry then reuses the same folio and
 * line keys.
 */
package mx.com.nornelia.shared

class OperacionSimple(
    private val repo: Repositorio,
    private val platform: Plataforma,
    private val perfil: () -> String,
    private val modo: String,
) {
    /**
     * Stock reads and adjustments for counting, sharing the same repository.
     */
    private val stock = Stock(repo)
    /**
     * Screen key that `render` switches on; only in memory, so it resets with the object or
     * `reiniciarSesion`.
     */
    private var pantalla = "captura"
    /**
     * Holds two kinds of data: the scanned product plus "esperado" and "fotoConteo" on the count
     * screen, or "buscar" and "pagina" on the pending screen.
     */
    private var producto: Row = emptyMap()
    /**
     * One-shot notice; `event` clears it before each action, so it shows for a single render.
     */
    private var aviso = ""

    /**
     * Resets only the in-memory state; the stored draft under `scope()` is kept.
     */
    fun reiniciarSesion() {
        pantalla = "captura"
        producto = emptyMap()
        aviso = ""
    }

    /**
     * Every platform operation gets its parameters as a JSON string and answers with JSON text.
     */
    private fun call(op: String, p: JsonObject = emptyMap()) =
        platform.call(op, Json.stringify(p))

    /**
     * Reads a stored value by key and returns its "value" field as text.
     */
    private fun get(k: String) = Json.obj(call("get", mapOf("key" to k))).text("value")

    private fun set(k: String, v: String) {
        call("set", mapOf("key" to k, "value" to v))
    }

    /**
     * Draft key per mode, profile, company, warehouse, till and employee, so these drafts never
     * mix; with no employee the template writes "null" in the last slot.
     */
    private fun scope() = "simple_${modo}_${perfil()}_${repo.terminal.empresa}_${repo.terminal.bodega}_${repo.terminal.caja}_${repo.empleado?.id}"

    /**
     * A blank stored value gives an empty draft, so a first use behaves like a cleared one.
     */
    private fun load() = get(scope()).takeIf { it.isNotBlank() }?.let(Json::obj) ?: emptyMap()

    private fun save(r: Row) = set(scope(), Json.stringify(r))

    /**
     * Callers that already hold a loaded draft pass it in, which saves a second platform read.
     */
    private fun items(b: Row = load()): List<Map<String, Any?>> = b["items"]?.rows() ?: emptyList()

    /**
     * Blank text counts as zero, e.g. an empty "cantidad" gives 0.
     */
    private fun dec(s: String) = Decimal.parse(s.ifBlank { "0" })

    /**
     * Hyphens are removed, which leaves the hex digits that `publicar` turns into the wait number.
     */
    private fun uuid() = Json.obj(call("uuid")).text("id").replace("-", "")

    /**
     * The `return` leaves `codigo` itself, because `also` is inline. For example "42" becomes
     * "00042", while "A12" or "123456" are returned trimmed but unpadded.
     */
    private fun codigo(s: String) = s.trim().also {
        require(it.length in 1..255) { "Lee un código válido" }
        // Los códigos numéricos cortos se completan con ceros a la izquierda hasta cinco dígitos.
        if (it.length < 5 && it.all(Char::isDigit)) return it.padStart(5, '0')
    }

    /**
     * Order total as the sum of quantity times unit price; an empty list gives zero.
     */
    private fun total(rows: List<Map<String, Any?>>) =
        rows.fold(Decimal.ZERO) { t, r -> t + dec(r.text("cantidad")) * dec(r.text("precio")) }

    /**
     * Blocks edits while a send is pending; the flag stays until `publicar` clears the draft, so
     * lines can't change between attempts.
     */
    private fun editable() = require(!load().bool("enviando")) {
        "El pedido está pendiente de confirmación. Reintenta enviar el mismo pedido."
    }

    /**
     * Replaces the whole draft with a fresh customer, a new uuid and no lines. An order with lines
     * must be finished first.
     */
    private fun elegirCliente(texto: String) {
        editable()
        require(items().isEmpty()) { "Termina este pedido antes de cambiar de cliente" }
        val id = texto.trim().let { raw ->
            if (raw.startsWith("EC-CLIENTE-1:")) {
                val clave = repo.db.query(
                    "SELECT HEX(clave) clave FROM ruta_qr_config WHERE id=1"
                ).firstOrNull()?.text("clave").orEmpty()
                // `HEX` writes each stored byte as two characters, so only a key of exactly 32
                // bytes is accepted.
                require(clave.length == 64) { "Este negocio no tiene configurados los QR de clientes. Captura su número." }
                Json.obj(call("rutaClienteQrLeer", mapOf("codigo" to raw, "clave" to clave))).long("id")
            } else {
                checkNotNull(raw.toLongOrNull()) { "Captura el número del cliente o lee su QR" }
            }
        }
        // Blocked customers (`betado` non-zero) are treated as not found.
        val cliente = repo.db.query(
            "SELECT id,nombre FROM clientes WHERE id=%s AND COALESCE(betado,0)=0 LIMIT 1",
            id,
        ).singleOrNull() ?: error("No se encontró un cliente habilitado con ese número")
        save(mapOf(
            "cliente" to cliente.long("id"),
            "nombre_cliente" to cliente.text("nombre"),
            "uuid" to uuid(),
            "items" to emptyList<Any>(),
        ))
        aviso = "Cliente seleccionado"
        pantalla = "captura"
    }

    /**
     * In count mode a scan only loads the product and its expected stock. In preventa it adds one
     * piece to the line for that code, or creates the line, and prices new lines from the
     * customer's price list.
     */
    private fun leer(texto: String) {
        val code = codigo(texto)
        // Counting neither needs a customer nor checks the send lock.
        if (modo == "conteo") {
            val p = repo.producto(code)
            require(!p.bool("codigodesactivado")) { "Producto desactivado" }
            producto = p + mapOf(
                "esperado" to stock.detalle(code, repo.terminal.empresa, repo.terminal.bodega).text("total"),
                "fotoConteo" to repo.foto(code),
            )
            pantalla = "cantidad"
            return
        }
        editable()
        val b = load()
        require(b.long("cliente") > 0) { "Selecciona primero al cliente" }
        val p = repo.producto(code)
        require(!p.bool("codigodesactivado")) { "Producto desactivado" }
        val row = repo.db.query(OrigenSql.get("VentaTouchTemporalMovilService_3"), code).firstOrNull()
            ?: error("No se encontró el producto")
        // Price list: the customer's own list if non-zero, else the company default from
        // `generales`, else 0.
        val lista = repo.db.query(
            "SELECT COALESCE(NULLIF(tomarprecionum,0),(SELECT listaprecios FROM generales WHERE id=%s),0) lista FROM clientes WHERE id=%s",
            repo.terminal.empresa, b.long("cliente")
        ).single().int("lista")
        // Lists 1 to 5 read markup fields "precio2" to "precio6", since the field is `lista + 1`;
        // list 0 gives no markup.
        require(lista in 0..5) { "Lista de precios no válida" }
        val porcentaje = if (lista == 0) Decimal.ZERO else dec(p.text("precio${lista + 1}"))
        // Base price: the warehouse's local price when local pricing is on and that price is
        // positive, otherwise the catalog price from `almacen`.
        val base = repo.db.query(
            "SELECT IF(COALESCE(g.usapreciolocal,0)=1 AND p.precio>0,p.precio,a.precio) precio FROM almacen a LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s LEFT JOIN precios p ON p.codigo=a.codigo AND p.idempresa=%s AND p.idbodega=%s WHERE a.codigo=%s LIMIT 1",
            repo.terminal.empresa,
            repo.terminal.bodega,
            repo.terminal.empresa,
            repo.terminal.bodega,
            code,
        ).single().let { dec(it.text("precio")) }
        // The whole-piece check in "simpleCantidad" shows four implied decimals. A 10% markup is
        // 100000 units, divided by 100 that is 1000 (0.1), so the factor is 1.1 and a base of 25
        // gives 27.5. The next step adds 50 and drops the last two digits, rounding half up to
        // cents, e.g. 275049 units become 275000.
        val unitario = (base * (Decimal.parse("1") + Decimal(porcentaje.units / 100))).let {
            Decimal((it.units + 50) / 100 * 100)
        }
        val rows = items(b).toMutableList()
        val at = rows.indexOfFirst { it.text("codigo") == code }
        // An existing line at 999999 or more stops further increments; a new line starts at 1.
        require(at < 0 || dec(rows[at].text("cantidad")) < Decimal.parse("999999")) { "Cantidad máxima alcanzada" }
        if (at >= 0) {
            rows[at] = rows[at] + mapOf("cantidad" to (dec(rows[at].text("cantidad")) + Decimal.parse("1")).sql())
        } else {
            // `publicar` later reads fields such as kgmpza, tiva and linea from these merged rows.
            rows += row + mapOf("codigo" to code, "nombre" to p.text("nombre"), "cantidad" to "1", "precio" to unitario.sql())
        }
        save(b + mapOf("items" to rows))
        aviso = "${p.text("nombre")} · +1"
        pantalla = "captura"
    }

    /**
     * Unknown actions change nothing and simply re-render; every `require` or `error` failure
     * leaves the screen as it was.
     */
    fun event(a: String, p: JsonObject): String {
        aviso = ""
        when (a) {
            "simpleInicio" -> pantalla = "captura"
            "simpleContados" -> pantalla = "contados"
            "simplePendientes" -> {
                pantalla = "pendientes"
                producto = mapOf(
                    "buscar" to p.text("buscar"),
                    "pagina" to p.int("pagina", 1),
                )
            }
            "simplePrepararInventario" -> pantalla = "regenerar"
            "simpleRegenerar" -> {
                repo.autorizar(45)
                stock.regenerar()
                pantalla = "captura"
                aviso = "Inventario actualizado. Ya puedes leer un código."
            }
            "simpleScan" -> {
                // In preventa, before a customer is chosen, a scan is taken as the customer's
                // number or QR.
                if (modo == "preventa" && load().long("cliente") == 0L) {
                    elegirCliente(p.text("codigo"))
                } else {
                    leer(p.text("codigo"))
                }
            }
            "simpleCliente" -> elegirCliente(p.text("codigo"))
            "simpleCantidad" -> {
                editable()
                val cantidad = dec(p.text("cantidad"))
                require(cantidad > Decimal.ZERO) { "La cantidad debe ser mayor a cero" }
                // `first` throws if the code is not in the order. Quantities are checked in units,
                // so 2.5 is 25000 units, 25000 % 10000 = 5000, and it is rejected unless the line
                // is fractional.
                val row = items().first { it.text("codigo") == p.text("codigo") }
                require(row.bool("productofraccionario") || cantidad.units % 10_000 == 0L) { "Captura piezas enteras" }
                val b = load()
                save(b + mapOf("items" to items().map {
                    if (it.text("codigo") == row.text("codigo")) it + mapOf("cantidad" to cantidad.sql()) else it
                }))
            }
            "simpleQuitar" -> {
                editable()
                val b = load()
                save(b + mapOf("items" to items().filterNot { it.text("codigo") == p.text("codigo") }))
            }
            "simpleOtroCliente" -> {
                editable()
                require(items().isEmpty()) { "Termina el pedido antes de cambiar de cliente" }
                // Clearing the draft also drops its uuid; the next customer gets a new one.
                save(emptyMap())
                pantalla = "captura"
            }
            "simpleRevisar" -> {
                require(items().isNotEmpty()) { "Agrega productos primero" }
                pantalla = "confirmar"
            }
            "simpleEnviar" -> {
                publicar()
                pantalla = "captura"
            }
            "simpleGuardarConteo" -> {
                // `producto` must hold a scanned product, set by a count-mode scan.
                require(producto.text("codigo").isNotBlank()) { "Lee un producto primero" }
                val cantidad = dec(p.text("cantidad"))
                require(cantidad >= Decimal.ZERO) { "La existencia no puede ser negativa" }
                stock.ajustar(producto.text("codigo"), cantidad.sql(), producto.text("esperado"), "")
                // The newest count goes first and replaces any earlier count for the same code.
                val contados = load()["contados"]?.rows().orEmpty()
                val b = load()
                save(
                    b + mapOf(
                        "contados" to listOf(mapOf(
                            "codigo" to producto.text("codigo"),
                            "nombre" to producto.text("nombre"),
                            "cantidad" to cantidad.sql(),
                            "fecha" to Json.obj(call("now")).text("fecha"),
                        )) + contados.filterNot { it.text("codigo") == producto.text("codigo") }
                    )
                )
                producto = emptyMap()
                pantalla = "captura"
                aviso = "Conteo guardado. Lee el siguiente código."
            }
            "simpleClienteCamara" -> {
                call("scan")
                pantalla = "captura"
            }
        }
        return render()
    }

    /**
     * Publishes the draft to `ventastemp` in stages: reserve a folio, insert the lines, verify
     * count and total, release the lines, verify again. Each stage is saved or guarded so a retry
     * after any failure resumes with the same folio.
     */
    private fun publicar() {
        var b = load()
        val rows = items(b)
        require(rows.isNotEmpty()) { "Agrega productos" }
        val t = repo.terminal
        val e = checkNotNull(repo.empleado) { "Inicia sesión" }
        // The wait number and folio are made once and saved with `enviando`, so retries reuse them
        // instead of making new ones.
        if (!b.bool("enviando")) {
            // The first seven hex digits of the uuid are read base 16, plus one; "0000010…" gives
            // 16 + 1 = 17, and the largest value, 0xFFFFFFF + 1, still fits an Int.
            val folioEspera = checkNotNull(
                b.text("uuid").filter { it in "0123456789abcdefABCDEF" }.take(7).toIntOrNull(16)
            ) { "Identificador de pedido inválido" } + 1
            // For example wait number 17, till 2, series A, warehouse 3, company 1, at 14:05:09
            // gives "E17C2SAB3E1T140509".
            val folio = "E${folioEspera}C${t.caja}S${t.serie}B${t.bodega}E${t.empresa}T${repo.db.query("SELECT DATE_FORMAT(NOW(),'%H%i%s') hora").single().text("hora")}"
            // A wait number already used on this till stops the send before anything is saved, so
            // the next attempt recomputes it.
            require(repo.db.query(
                "SELECT id FROM ventastemp WHERE folioespera=%s AND idempresa=%s AND numeroalmacen=%s AND nocaja=%s LIMIT 1",
                folioEspera, t.empresa, t.bodega, t.caja,
            ).isEmpty()) { "Intenta enviar nuevamente: ya existe ese número de espera" }
            b = b + mapOf("enviando" to true, "folio" to folio, "folioespera" to folioEspera)
            save(b)
        }
        val unico = "PV" + b.text("uuid")
        val folio = b.text("folio")
        // After a confirmed publication, a retry continues only if the row count still matches. If
        // the till has already taken or changed the lines, the send stops there and the draft is
        // dropped, so another order can be started.
        if (b.bool("publicacion_intentada")) {
            val actuales = repo.db.query(
                "SELECT id FROM ventastemp WHERE foliounico=%s AND idempresa=%s AND numeroalmacen=%s AND nocaja=%s AND interno LIKE %s",
                folio,
                t.empresa,
                t.bodega,
                t.caja,
                "${unico}_%",
            )
            if (actuales.size != rows.size) save(emptyMap())
            require(actuales.size == rows.size) {
                "El pedido ya fue enviado o recuperado por caja. Revisa el folio $folio antes de iniciar otro; no se duplicó."
            }
        }
        // Each line gets the key "PV" + uuid + "_" + index, which makes inserts repeatable on
        // retry.
        rows.forEachIndexed { i, r ->
            val interno = "${unico}_$i"
            val cantidad = dec(r.text("cantidad"))
            val precio = dec(r.text("precio"))
            // Cost falls back from preciocostoreal to costopromedio to "0".
            val costo = r.text("preciocostoreal").ifBlank { r.text("costopromedio").ifBlank { "0" } }
            // Lines go in with folioespera 0 and formulario set to minus the wait number; the
            // release step later turns these into the real wait number and 0.
            val valores = linkedMapOf(
                "clavecliente" to b.long("cliente"),
                "clavevendedor" to e.id,
                "claveencturno" to e.id,
                "cantidad" to cantidad.sql(),
                "codigo" to r.text("codigo"),
                "unidad" to r.text("kgmpza"),
                "descripcion" to r.text("descripcion"),
                "precio" to precio.sql(),
                "preciovendido" to precio.sql(),
                "movpcte" to 0,
                "importe" to (cantidad * precio).sql(),
                "linea" to r.text("linea"),
                "presentacion" to r.text("presentacion"),
                "clavecajero" to e.id,
                "nocaja" to t.caja,
                "tiva" to r.text("tiva"),
                "nomproveedor" to r.text("proveedor"),
                "modelo" to r.text("modelo"),
                "pcto" to 0,
                "productofraccionario" to r.int("productofraccionario"),
                "formulario" to -b.int("folioespera"),
                "serieticket" to t.serie,
                "numeroalmacen" to t.bodega,
                "idempresa" to t.empresa,
                "numeroclientemesa" to 0,
                "pcostoultimo" to costo,
                "entregarenventanilla" to r.int("entregarenventanilla"),
                "ieps" to r.text("ieps"),
                "tasaieps" to r.text("tasaieps"),
                "claveproductosat" to r.text("claveproductosat"),
                "claveunidadmedidasat" to r.text("clavedeunidadsat"),
                "tipoiva" to r.int("tipoiva", 1),
                "isr" to r.text("isr"),
                "tasaisr" to r.text("tasaisr"),
                "tc" to 1,
                "nombremoneda" to "MXN",
                "descriplarga" to r.text("descripcionlarga"),
                "interno" to interno,
                "mesaocupada" to 0,
                "pcosto" to costo,
                "notaderestaurant" to "",
                "nombreespera" to b.text("nombre_cliente"),
                "folioespera" to 0,
                "foliounico" to folio,
            )
            // Lines already present from an earlier attempt are skipped.
            val yaExiste = repo.db.query(
                "SELECT id FROM ventastemp WHERE interno=%s AND idempresa=%s AND numeroalmacen=%s AND nocaja=%s LIMIT 1",
                interno, t.empresa, t.bodega, t.caja,
            ).isNotEmpty()
            if (!yaExiste) {
                // One placeholder per column, then four more for the NOT EXISTS guard; arguments
                // follow `valores` in insertion order, which `linkedMapOf` keeps.
                val sql = "INSERT INTO ventastemp(fecha,hora,${valores.keys.joinToString(",")}) SELECT CURDATE(),CURTIME(),${valores.keys.joinToString(",") { "%s" }} FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM ventastemp WHERE interno=%s AND idempresa=%s AND numeroalmacen=%s AND nocaja=%s)"
                repo.db.execute(sql, *valores.values.toTypedArray(), interno, t.empresa, t.bodega, t.caja)
            }
        }
        val publicados = repo.db.query(
            "SELECT id,cantidad,preciovendido FROM ventastemp WHERE foliounico=%s AND idempresa=%s AND numeroalmacen=%s AND nocaja=%s AND interno LIKE %s",
            folio, t.empresa, t.bodega, t.caja, "${unico}_%"
        )
        // All lines must exist and their stored quantity × price must equal the draft total;
        // otherwise the draft and its lock stay for a retry.
        require(publicados.size == rows.size && publicados.fold(Decimal.ZERO) { total, row ->
            total + dec(row.text("cantidad")) * dec(row.text("preciovendido"))
        } == total(rows)) {
            "No se confirmó el pedido completo. Reintenta enviar; el borrador se conserva."
        }
        // Saved before the release, so a later retry takes the row-count path above.
        b = b + mapOf("publicacion_intentada" to true)
        save(b)
        // Libera las partidas: formulario a 0 y folioespera al número de espera asignado.
        repo.db.execute(
            "UPDATE ventastemp SET formulario=0,folioespera=%s WHERE foliounico=%s AND idempresa=%s AND numeroalmacen=%s AND nocaja=%s AND interno LIKE %s AND folioespera=0",
            b.int("folioespera"),
            folio,
            t.empresa,
            t.bodega,
            t.caja,
            "${unico}_%",
        )
        // Every line must now carry a wait number above zero before the draft is cleared.
        require(repo.db.query(
            "SELECT id FROM ventastemp WHERE foliounico=%s AND idempresa=%s AND numeroalmacen=%s AND nocaja=%s AND interno LIKE %s AND folioespera>0",
            folio, t.empresa, t.bodega, t.caja, "${unico}_%",
        ).size == rows.size) { "Reintenta para confirmar el mismo pedido" }
        save(emptyMap())
        aviso = "Pedido enviado a caja · $folio. Ya puedes seleccionar otro cliente."
    }

    /**
     * The focus and autocomplete attributes are added by rewriting the input tag text, so the
     * field is ready for a scanner.
     */
    private fun inputCode(action: String, label: String) = Ui.form(
        action,
        Ui.input("codigo", label, "", "text", true).replace("<input ", "<input autofocus autocomplete='off' "),
        "Buscar",
    )

    /**
     * Uses the product photo when `Imagenes.uri` gives a non-blank URI, otherwise a fixed-size
     * placeholder box.
     */
    private fun datosProducto(): String {
        val imagen = Imagenes.uri(producto.text("fotoConteo")).takeIf(String::isNotBlank)?.let {
            "<img src='${Ui.esc(it)}' alt='Foto del producto' style='width:76px;height:76px;object-fit:contain;border-radius:10px;background:white'/>"
        } ?: "<div style='width:76px;height:76px;display:grid;place-items:center;background:#eff7f1;border-radius:10px'>📦</div>"
        return "<div style='display:flex;align-items:center;gap:12px'><div style='flex:1;min-width:0'>" +
            Ui.title(producto.text("nombre")) +
            Ui.note("Código: ${producto.text("codigo")}\nExistencia encontrada: ${producto.text("esperado")}") +
            "</div><div style='flex:none'>$imagen</div></div>"
    }

    /**
     * Reads the stored draft on every call, so the page always shows the saved state and not a
     * copy in memory.
     */
    fun render(): String {
        val conteo = modo == "conteo"
        val b = load()
        val rows = items(b)
        val topBar = Ui.button("👤 Cambiar usuario", "salir", secondary = true) +
            Ui.button("⚙ Conexión", "ir", mapOf("pantalla" to "conexiones"), true) +
            Ui.button("Terminal", "ir", mapOf("pantalla" to "terminal"), true) +
            Ui.button("Suscripción / Ya pagué", "ir", mapOf("pantalla" to "licencia"), true)
        val view = if (conteo) {
            Ui.button("Leer código", "simpleInicio") +
                Ui.button("Inventariados", "simpleContados", secondary = true) +
                Ui.button("Pendientes", "simplePendientes", secondary = true) +
                Ui.button("Actualizar inventario", "simplePrepararInventario", secondary = true) +
                when (pantalla) {
                    "contados" -> Ui.title("Conteos de esta terminal") + b["contados"]?.rows().orEmpty().joinToString("") {
                        Ui.card(Ui.title(it.text("nombre")) + Ui.note("${it.text("codigo")} · Existencia confirmada: ${it.text("cantidad")} · ${it.text("fecha")}"))
                    }.ifBlank { Ui.note("Aún no has confirmado productos aquí.") }
                    "regenerar" -> Ui.card(
                        Ui.title("Actualizar inventario del día") +
                            Ui.note("Úsalo si el inventario necesita prepararse. Requiere autorización y puede tardar unos minutos.") +
                            Ui.form("simpleRegenerar", Ui.note("Se validarán los permisos del empleado conectado."), "Actualizar inventario")
                    )
                    "pendientes" -> {
                        // Page numbers below 1 count as 1; 50 rows per page, so page 3 gives
                        // offset 100.
                        val pagina = producto.int("pagina", 1).coerceAtLeast(1)
                        val buscar = producto.text("buscar")
                        val rowsPendientes = repo.db.query(
                            "SELECT codigo,nombre FROM almacen WHERE COALESCE(inventariado,0)=0 AND COALESCE(codigodesactivado,0)=0 AND (codigo=%s OR nombre LIKE %s) ORDER BY nombre LIMIT 50 OFFSET ${(pagina - 1) * 50}",
                            buscar, "%$buscar%",
                        )
                        Ui.form("simplePendientes", Ui.input("buscar", "Buscar pendientes", buscar), "Buscar") +
                        Ui.note("Productos aún no marcados como inventariados en el catálogo.") +
                        rowsPendientes.joinToString("") {
                            // Each pending product becomes a button that scans its code, going
                            // straight to the quantity screen.
                            Ui.card(Ui.title(it.text("nombre")) + Ui.button(
                                it.text("codigo"), "simpleScan", mapOf("codigo" to it.text("codigo"))
                            ))
                        } + if (rowsPendientes.size == 50) Ui.button("Siguientes", "simplePendientes", mapOf("pagina" to pagina + 1, "buscar" to buscar)) else ""
                    }
                    "cantidad" -> Ui.card(
                        datosProducto() +
                            Ui.form(
                                "simpleGuardarConteo",
                                Ui.input("cantidad", "Existencia física a confirmar", "", "number", true)
                                    .replace("<input ", "<input autofocus min='0' "),
                                "✓ Confirmar existencia",
                            )
                    )
                    else -> Ui.card(
                        inputCode("simpleScan", "Código de barras o QR") +
                            Ui.button("📷 Cámara", "escanear", secondary = true) +
                            Ui.note("Lee con tu lector Bluetooth y pulsa Enter. Confirma la cantidad física para continuar.")
                    )
                }
        } else when {
            // With no customer in the draft, customer entry is the only view, whatever `pantalla`
            // says.
            b.long("cliente") == 0L -> Ui.card(
                inputCode("simpleCliente", "Número o QR del cliente") +
                    Ui.button("📷 Leer QR del cliente", "simpleClienteCamara", secondary = true)
            )
            // While `enviando` is set, the confirmation stays up, so the user can only retry the
            // same order.
            pantalla == "confirmar" || b.bool("enviando") -> Ui.card(
                Ui.title("Enviar pedido a caja") +
                    Ui.note("${b.text("nombre_cliente").uppercase()}\n${rows.size} productos · ${total(rows).money()}\nSe guardará en ventas en espera. No se realizará un cobro.") +
                    Ui.button("✓ Enviar / confirmar pedido", "simpleEnviar") +
                    Ui.button("Volver al pedido", "simpleInicio", secondary = true)
            )
            else -> (
                Ui.card(
                    Ui.title(b.text("nombre_cliente").uppercase()) +
                        (if (rows.isEmpty()) Ui.button("Cambiar cliente", "simpleOtroCliente", secondary = true) else "") +
                        inputCode("simpleScan", "Código del producto · 1 pieza por lectura") +
                        Ui.button("📷 Cámara", "escanear", secondary = true)
                ) +
                    rows.joinToString("") {
                        Ui.card(
                            Ui.title(it.text("nombre")) +
                                Ui.note("${it.text("codigo")} · ${dec(it.text("precio")).money()} por ${it.text("kgmpza")}") +
                                Ui.form("simpleCantidad", Ui.hidden("codigo", it.text("codigo")) +
                                    Ui.input("cantidad", "Cantidad", it.text("cantidad"), "number", true), "Cambiar cantidad") +
                                Ui.button("🗑 Quitar", "simpleQuitar", mapOf("codigo" to it.text("codigo")), true)
                        )
                    } +
                    Ui.card(Ui.title("Total: ${total(rows).money()}") + Ui.button("Enviar a caja", "simpleRevisar"))
            )
        }
        // The notice card is left out when `aviso` is blank.
        return Ui.page(if (conteo) "📦 Conteo NorneLia" else "🛒 Preventa NorneLia", "Empresa ${repo.terminal.empresa} · Bodega ${repo.terminal.bodega} · ${repo.empleado?.nombre}", topBar + (if (aviso.isBlank()) "" else Ui.card(Ui.note(aviso))) + view)
    }
}
