/*
 * Renders the chat screens as HTML through Ui: the message list, the conversation with its compose
 * form, and the image and command pickers. Every button names the event the engine receives.
 */
package mx.com.nornelia.shared

object ChatUi {
    fun mensajes(rows: List<Map<String, Any?>>, jid: String) = rows.joinToString("") { m ->
        val texto = m.text("texto")
        // Text that starts with "{" but is not valid JSON falls back to an empty map and is shown
        // as plain text.
        val adjunto = if (texto.startsWith("{")) runCatching { Json.obj(texto) }.getOrDefault(emptyMap()) else emptyMap()
        // Only a non-blank "url" marks an attachment; its button sends the whole attachment map as
        // event data.
        val cuerpo = if (adjunto.text("url").isBlank()) Ui.note(texto) else
            Ui.note(adjunto.text("texto")) + Ui.button(adjunto.text("nombre").ifBlank { "Archivo" }, "chatArchivoAbrir", adjunto, true)
        "<div class='msg ${if (m.text("de") == jid) "theirs" else "mine"}'>$cuerpo${Ui.note(m.text("fecha"))}</div>"
    }

    fun conversacion(jid: String, owner: String, messages: List<Map<String, Any?>>, pending: Map<String, Any?>?, borrador: String): String {
        // A pending attachment swaps the form to send-file mode with a cancel button; the draft
        // text is kept in both modes.
        val form = if (pending != null) Ui.form("chatAdjuntoEnviar", Ui.note(pending.text("nombre")) + Ui.input("texto", "Mensaje", borrador) +
            Ui.submit("Cancelar", "chatAdjuntoCancelar"), "Enviar archivo")
        else Ui.form("chatEnviar", Ui.input("texto", "Mensaje", borrador) + Ui.submit("Emojis", "chatEmojis") + Ui.submit("Adjuntar", "chatAdjuntar") +
            Ui.submit("Imagen", "chatImagenOpciones") + Ui.submit("Escanear", "chatEscanear") + Ui.submit("Comandos", "chatComandos"), "Enviar")
        return Ui.title(jid) + Ui.note(owner) + "<div class='chat-messages'>" + mensajes(messages, jid) + "</div>" + Ui.card(form) +
            Ui.button("Vaciar historial", "chatVaciar", null, true)
    }

    fun imagen() = Ui.card(Ui.button("Cámara", "chatFotoSeleccionar", mapOf("source" to "camera")) +
        Ui.button("Galería", "chatFotoSeleccionar", mapOf("source" to "gallery")) + Ui.button("Cancelar", "chatHerramientaCancelar", null, true))

    fun comandos() = Ui.card(listOf("#mc", "#mc-").joinToString("") { Ui.button(it, "chatComando", mapOf("texto" to it)) } +
        Ui.button("Cancelar", "chatHerramientaCancelar", null, true))
}
