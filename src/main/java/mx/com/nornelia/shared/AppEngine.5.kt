package mx.com.nornelia.shared

import kotlin.math.max

// This file is an excerpt: part 5 of 6 of the AppEngine class. It renders the screen
// for the current route, building the page body, its title and the page wrapper.
class AppEngine(private val db: SqlExecutor) {
    private var route = "conexiones"
    private var active: String? = null
    private var data = mapOf<String, Any?>()

    private var filter = mapOf<String, Any?>()
    private var mensaje = ""
    private val chatLog = mutableListOf<String>()
    private var invoiceHtml = ""
    private var reporteDocumento = ""
    private var movimientosDocumento = ""
    private var imagenBusqueda = ""
    private var imagenResultados = listOf<Map<String, Any?>>()
    private var imagenSeleccionada = ""
    private var imagenBuscando = false
    private var movimientosOpciones = mapOf<String, Any?>()
    private var productoDraft = mapOf<String, Any?>()
    private var ventaContext = mapOf<String, Any?>()
    private var productoFoto = ""
    private var productoStock = listOf<Map<String, Any?>>()
    private var productoStockError = ""

    private val repo = Repositorio(db)

    private val stock = Stock(db)

    private val catalogos = Catalogos(db)

    private val reports = Reportes(db)

    private fun render(): String {
        if (route == "menu") return getSimple().render()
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
                    Ui.note("Conectado: ${s.text("usuario")}@chat.example")+Ui.button("↻ Actualizar","",mapOf("pantalla" to "chat"),true)+Ui.button(("Mi perfil"),"chatPerfil",null,true)+Ui.button(("🔌 Desconectar"),"chatDesconectar",null,true)+Ui.button(("🗑️ Quitar cuenta de este dispositivo"),"chatSalir",null,true)+Ui.button(("Registro de diagnóstico"),"chatDiagnostico",null,true)+Ui.card(Ui.form("chatAgregar",Ui.input("","Usuario o JID del contacto",null,null,false)+Ui.input("nombre","Nombre del contacto",null,null,false),"Agregar contacto"))+requests.joinToString(""){Ui.card(Ui.note("Solicitud de ${it.text("")}")+Ui.button("Aceptar","chatSolicitud",mapOf("" to it.text(""),"aceptar" to true),false)+Ui.button("Rechazar","chatSolicitud",mapOf("" to it.text(""),"aceptar" to false),true))}+contacts.joinToString(""){c->Ui.card(Ui.title(c.text("nombre"))+Ui.note("${c.text("estado")} · Nuevos: ${c.int("nuevos")}")+Ui.button("Conversar","",mapOf("" to c.text("")),false)+Ui.button("Quitar contacto","chatQuitar",mapOf("" to c.text("")),true))}
                },"Chat NorneLia")
            }
            "login" -> Pair(Ui.card(Ui.form("login",Ui.input("pin","Clave del empleado","","password",true),"Entrar"))+Ui.button(("Cambiar servidor"),"",mapOf("pantalla" to "conexiones"),true),"Acceso NorneLia")
            "conexiones" -> Pair(Ui.card(Ui.button(("＋ Capturar conexión manual"),"conexionNueva",null,false)+Ui.button(("▣ Leer QR"),"escanearConexion",null,true))+profiles().joinToString(""){c->Ui.card(Ui.title(c.text("descripcion"))+Ui.note(if(c.text("tipo")=="NUBE")"Nube · Grupo ${c.text("grupo")}" else "${c.text("host")}:${c.text("puerto")}${c.text("baseDatos")}")+Ui.button(("Conectar"),"conexionUsar",mapOf("" to c.text("")),false)+Ui.button(("Editar"),"conexionEditar",mapOf("" to c.text("")),true)+Ui.button(("Eliminar"),"conexionEliminar",mapOf("" to c.text("")),true))},"Conexiones")
            "continuarOffline" -> Pair(Ui.card(Ui.title("¿Continuar con los datos del teléfono?")+Ui.note("Hay catálogos descargados para este servidor. Puedes trabajar con los precios, clientes y datos de la empresa guardados. Los pedidos y ubicaciones se enviarán automáticamente cuando vuelva la conexión.")+Ui.button("Continuar sin conexión","continuarOfflineAceptar",null,false)+Ui.button("Elegir otro servidor","",mapOf("pantalla" to "conexiones"),true)),"Servidor fuera de línea")
            "conexion" -> Pair(Ui.card(Ui.form("conexionGuardar",Ui.hidden("",data.text(""))+Ui.hidden("tipo",data.text("tipo").ifEmpty{"LOCAL"})+Ui.hidden("grupo",data.int("grupo"))+Ui.input("descripcion","Nombre",data.text("descripcion"),null,false)+(if(data.text("tipo")=="NUBE")Ui.note("Conexión de nube · Grupo ${data.int("grupo")}\nLos datos del servidor se administran desde NorneLia.")else Ui.input("host","Servidor / IP",data.text("host"),null,true)+Ui.input("puerto","Puerto",data.int("puerto",3306),"number",true)+Ui.input("usuario","Usuario",data.text("usuario"),null,true)+Ui.input("clave","Contraseña",data.text("clave"),"password",false)+Ui.input("baseDatos","Base de datos",data.text("baseDatos"),null,true))+Ui.input("zonaHoraria","Zona horaria",data.text("zonaHoraria").ifEmpty{"America/Mexico_City"},null,false),"Guardar y conectar")),"Configurar conexión")
            "mesas" -> {
                val cards=repo.mesas().joinToString(""){m->
                    fun qty(key: String): String = m.text(key).ifBlank { "0" }
                    val libre=m.bool("libre"); val min=max(0,m.int("minutos"))
                    val detalle=if(m.bool("reservada"))"Reservada" else if(!libre)"Ocupada · ${min/60}${min%60} min" else "Libre"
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
                val actions=Ui.button(("↻ Regenerar inventario"),"stockRegenerar",null,true)
                val content=if(stock.listo()){val codigo=data.text("codigo");val sucursales=stock.sucursales(codigo,false); actions+Ui.card(Ui.table(sucursales,listOf("empresa" to "Empresa","bodega" to "Bodega","nombre" to "Sucursal","stock" to "Disponible","compuesta" to "Equivalencia"),"stockDetalle","")) +
                    Ui.button(("Ajustar existencia de esta terminal"),"stockAjustar",null,true)+Ui.button(("Auditar existencia de esta terminal"),"stockAuditar",null,true)}
                else actions+Ui.note("El inventario D1 requiere regenerarse; no se mostrará un cero que pueda confundirse con la existencia real.")
                Pair(content,"Existencias por sucursal")
            }
            "series" -> {
                val actual=filtro()
                // Keeps every value of the current filter and sets only the eleventh one to 0.
                val base=actual.copy(actual.component1(),actual.component2(),actual.component3(),actual.component4(),actual.component5(),actual.component6(),actual.component7(),actual.component8(),actual.component9(),actual.component10(),0)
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
            "monedero" -> Pair(Ui.card(list("Ingresos", reports.monedero(data.text(""), false), listOf("fecha" to "Fecha","importe" to "Importe","concepto" to "Concepto","metodo_de_pago" to ("Método de pago"),"serie" to "Serie","foliounico" to "Folio")))+Ui.card(list("Egresos", reports.monedero(data.text(""), true), listOf("fecha" to "Fecha","importe" to "Importe","origen" to "Origen","nota_concepto" to "Concepto","cajero" to "Cajero","foliounico" to "Folio"), "", "foliounico")), "Movimientos del monedero")
            "factura" -> { val id=data.int(""); val source=filter.bool("archivo"); val xml=reports.xml(id,source); val document=Xml.parse(xml); val cadena=runCatching{Json.obj(call("",mapOf("text" to Documentos.sat(document)))).text("data")}.getOrDefault(""); val tabla=if(filter.bool("archivo"))"documentos2" else "documentos"; val empresa=repo.db.query(OrigenSql.get("FacturaPrinterMovil_2").replace("{tabla}",tabla),id).firstOrNull()?.int("idempresa")?:repo.terminal.empresa; val logo=runCatching{repo.db.query("SELECT TO_BASE64(logo) AS logo FROM generales WHERE id=%s LIMIT 1",empresa).firstOrNull()?.text("logo").orEmpty()}.getOrDefault(""); invoiceHtml=Documentos.factura(xml,cadena,Imagenes.uri(logo),data.bool("ticket")); Pair("${Ui.button("Carta","facturaFormato",mapOf("ticket" to false),true)}${Ui.button("Ticket 80 mm","facturaFormato",mapOf("ticket" to true),true)}${Ui.button("Imprimir / PDF","facturaImprimir",null,false)}${Ui.button("Compartir HTML","facturaCompartir",null,true)}${Ui.button("Compartir XML","facturaXml",mapOf("" to id),true)}<iframe sandbox='allow-popups allow-popups-to-escape-sandbox' title='Comprobante CFDI' style='border:0;width:100%;height:80vh;background:white' srcdoc='${Ui.esc(invoiceHtml)}'></iframe>","Factura / complemento") }
            "terminal" -> Pair(Ui.card(Ui.form("terminalGuardar",Ui.select("empresa","Empresa",repo.empresas().map{it.text("")to "${it.text("")}${it.text("empresa")}"},repo.terminal.empresa.toString())+Ui.select("bodega","Bodega",repo.bodegas().map{it.text("idbodega")to "${it.text("idempresa")} / ${it.text("idbodega")}${it.text("nombrebodega")}"},repo.terminal.bodega.toString())+Ui.input("caja","Caja",repo.terminal.caja,"number",true)+Ui.select("serie","Serie",repo.series().map{it.text("")to "${it.text("")}${it.text("descripcion")}"},repo.terminal.serie.toString()))),"Terminal")
            "venta" -> {
                val linea=data.int("linea"); val modelo=data.int("modelo"); val nivel=data.text("nivel"); val usarFotosInicial=get("usarFotos")=="1"; val buscar=data.text("buscar"); val pagina=data.int("pagina",1)
                val grupos=if(nivel==""&&linea==0&&buscar=="")repo.lineas(usarFotosInicial) else if(nivel=="modelos")repo.modelos(linea,usarFotosInicial) else emptyList()
                ventaContext=data
                // Without lines or models to choose from, the tiles list the products themselves.
                val sinGrupos=grupos.isEmpty()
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
                var body=("<div class='touch-tools'>$catalogRefresh$lineButton$modelButton$mesaButton$comensalButton$scanButton$carritoButton<label class='use-models'><input type='checkbox' data-use-models $usarModelos>Usar modelos</label></div>")+
                    "<label class='sw'><input type='checkbox' data-use-photos $usarFotos>Usar fotos</label>"
                body+=Ui.form("filtrar",Ui.hidden("nivel","productos")+Ui.hidden("linea",linea)+Ui.hidden("modelo",modelo)+Ui.input("buscar","Buscar producto o código",buscar,null,false),"Buscar")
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
                    Ui.title(("Eliminar un registro")) +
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
                Pair(Ui.card(Ui.note(seleccion.joinToString("")) + Ui.button(("Usar emojis"),"chatEmojiUsar",null,false)+Ui.button(("Borrar último"),"chatEmojiBorrar",null,true)+Ui.button(("Limpiar"),"chatEmojiLimpiar",null,true)) +
                    (linkedMapOf("Recientes" to recientes) + ChatContenido.emojis).entries.joinToString("") { (family,text) -> Ui.title(family) + text.split(*charArrayOf()).filter(String::isNotBlank).joinToString(""){Ui.button(it,"chatEmojiElegir",mapOf("" to it),true)} },"Elegir emojis")
            }
            "chatDiagnostico" -> {
                val status=Json.obj(call("chatStatus"))
                val detail=buildString { appendLine("Servidor: chat.example · XMPP/TLS"); append("Estado: ${if (status.bool("online")) "Conectado" else "Desconectado"}") }
                val entries=chatLog.joinToString("\n").ifBlank{"Sin eventos registrados durante esta sesión."}
                Pair(Ui.card(Ui.note(detail)+Ui.button(("Copiar"),"chatLogCopiar",null,true)+Ui.button(("Limpiar"),"chatLogLimpiar",null,true)+"<pre class='chat-diagnostics'>${Ui.esc(entries)}"),"Registro de diagnóstico")
            }
            "licencia" -> { val license=get("license").takeUnless{it.isBlank()}?.let{Json.obj(it)}?:emptyMap();val selectedPlan=get("plan_elegido").takeUnless{it.isBlank()}?.let{Json.obj(it)}?:emptyMap();Pair(Ui.card(Ui.note("${Json.obj(call("device")).text("")}\nPlan: ${licenciaTexto(license.text("tipo_plan"))}\nVence: ${license.text("vence")}\n${licenciaTexto(license.text("mensaje"))}")+Ui.form("terminalNombre",Ui.input("nombre","Nombre de esta terminal",get("terminalNombre"),null,false),("Guardar nombre"))+Ui.button(("Compartir licencia por WhatsApp"),"licenciaWhatsapp",null,true)+Ui.button(("Actualizar licencia"),"licenciaActualizar",null,false)+Ui.button(("Ver planes"),"licenciaPlanes",null,true)+(if(license.text("link_pago").startsWith("https://"))Ui.button(("Pagar licencia"),"abrir",mapOf("url" to license.text("link_pago")),false)else"")+(if(selectedPlan.text("link_pago").startsWith("https://"))Ui.button(("Pagar plan elegido"),"abrir",mapOf("url" to selectedPlan.text("link_pago")),false)else"")+Ui.form("licenciaCorreo",Ui.input("email","Correo para pagos",get("email"),"email",false)))+Ui.button(("Precios de timbres"),"abrir",mapOf("url" to "https://chat.example/timbres.html"),true)+Ui.button(("Cuentas de pago"),"abrir",mapOf("url" to "https://chat.example/cuentas_pago.html"),true),("Licencia NorneLia"))}
            "planes" -> Pair(rows(data["planes"]).joinToString("") { p -> Ui.card(Ui.title(licenciaTexto(p.text("descripcion")))+Ui.note("$${p.text("precio")} ${p.text("moneda")}${p.text("periodo_dias")} días")+Ui.form("planElegir",Ui.hidden("tipo_plan",p.text("tipo_plan"))+Ui.input("email","Correo de la suscripción",get("email"),"email",true),("Generar enlace de suscripción"))) },"Planes NorneLia")
            "cerrarAppConfirmar" -> Pair(Ui.card(Ui.note("¿Deseas cerrar la aplicación?")+Ui.button(("Cerrar"),"cerrarAppConfirmado",null,false)),("Cerrar NorneLia"))
            "actualizacion" -> {
                val nueva=Actualizaciones.comparar(data.text("version"),"1.0.1")>0
                Pair(Ui.card(Ui.note("Versión instalada: 1.0.1\nVersión publicada: ${data.text("version")}\n${data.text("changes")}")+
                    if(!nueva&&!Actualizaciones.obligatoria(data))Ui.note("La aplicación está actualizada.") else Ui.button(("Descargar actualización"),"actualizarAbrir",null,false)),("Actualizar NorneLia"))
            }
            else -> throw IllegalStateException("Pantalla todavía no implementada: $route")
        }
        val full = (if (mensaje.isNotEmpty()) Ui.card(Ui.note(mensaje)) else "") + body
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
