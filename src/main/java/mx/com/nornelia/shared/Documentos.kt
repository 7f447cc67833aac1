/*
 * Reads a CFDI XML invoice into an HTML page and into the pipe-joined string of its attribute
 * values. Elements are matched by local name in any namespace. uno takes the first match's
 * attributes, or an empty map when there is none, so a missing node leaves its fields blank.
 */
package mx.com.nornelia.shared

import org.w3c.dom.Document
import org.w3c.dom.Element

object Documentos {
    /**
     * Matching with "*" as the namespace finds elements with or without a namespace prefix, in
     * document order.
     */
    private fun elementos(d: Document, nombre: String) =
        d.getElementsByTagNameNS("*", nombre).let { l -> (0 until l.length).map { l.item(it) as Element } }

    /**
     * Keys are the attributes' qualified names, such as "xsi:schemaLocation", so namespace
     * declarations can appear here too.
     */
    private fun atributos(e: Element?): Map<String, Any?> =
        e?.attributes?.let { a -> (0 until a.length).associate { a.item(it).nodeName to a.item(it).nodeValue } } ?: emptyMap()

    private fun uno(d: Document, nombre: String) = atributos(elementos(d, nombre).firstOrNull())

    // The attribute values of every element in document order, joined by "|" between "||";
    // namespace declarations, the seal and the certificate stay out.
    fun sat(document: Document): String = elementos(document, "*").flatMap { e ->
        atributos(e).filterKeys { !it.startsWith("xmlns") && !it.startsWith("xsi:") && it != "Sello" && it != "Certificado" }.values
    }.joinToString("|", "||", "||")

    /**
     * An empty logoUri omits the image, and ticket narrows the page to 72mm with smaller type. The
     * payments table appears only when the XML has Pago elements.
     */
    fun factura(xml: String, cadena: String, logoUri: String, ticket: Boolean): String {
        val d = Xml.parse(xml)
        val c = uno(d, "Comprobante"); val e = uno(d, "Emisor"); val r = uno(d, "Receptor"); val t = uno(d, "TimbreFiscalDigital")
        val pagos = elementos(d, "Pago").map(::atributos)
        val body = (if (logoUri.isNotEmpty()) "<img src='${Ui.esc(logoUri)}' style='max-width:160px'>" else "") +
            Ui.title(e.text("Nombre")) +
            Ui.note("RFC ${e.text("Rfc")} · Régimen ${e.text("RegimenFiscal")} · Lugar de expedición ${c.text("LugarExpedicion")}") +
            Ui.card(Ui.note("${c.text("Serie")} ${c.text("Folio")} · ${c.text("Fecha")} · Tipo ${c.text("TipoDeComprobante")}\n" +
                "Cliente: ${r.text("Nombre")} (${r.text("Rfc")}) · Uso ${r.text("UsoCFDI")}\n" +
                "Forma de pago ${c.text("FormaPago")} · Método ${c.text("MetodoPago")} · Moneda ${c.text("Moneda")}")) +
            Ui.table(elementos(d, "Concepto").map(::atributos), listOf("Cantidad" to "Cantidad", "ClaveUnidad" to "Unidad",
                "Descripcion" to "Descripción", "ValorUnitario" to "Precio", "Importe" to "Importe")) +
            (if (pagos.isEmpty()) "" else Ui.table(pagos, listOf("FechaPago" to "Fecha de pago", "FormaDePagoP" to "Forma", "MonedaP" to "Moneda", "Monto" to "Monto"))) +
            Ui.note("Subtotal ${c.text("SubTotal")}\nDescuento ${c.text("Descuento")}\nTotal ${c.text("Total")}") +
            Ui.card(Ui.note("UUID ${t.text("UUID")}\nTimbrado ${t.text("FechaTimbrado")} · Certificado SAT ${t.text("NoCertificadoSAT")}\n" +
                "Sello CFDI: ${t.text("SelloCFD")}\nSello SAT: ${t.text("SelloSAT")}\nCadena original: $cadena"))
        // The page title joins series and folio with no space, so series "A" and folio "12" give
        // "CFDI A12".
        return Ui.document("CFDI ${c.text("Serie")}${c.text("Folio")}",
            "<div style='overflow-wrap:anywhere${if (ticket) ";width:72mm;font-size:11px" else ""}'>$body</div>")
    }
}
