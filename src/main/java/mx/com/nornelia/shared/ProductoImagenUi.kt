package mx.com.nornelia.shared

import java.net.URLEncoder

object ProductoImagenUi {
    fun render(codigo: String, nombre: String, seleccionada: String, busqueda: String, resultados: List<Map<String, Any?>>, buscando: Boolean): String {
        val actual = if (seleccionada.isBlank()) Ui.note("Sin imagen") else "<img class='photo' src='${Ui.esc(seleccionada)}'>"
        val lista = if (!buscando) "" else if (resultados.isEmpty()) Ui.note("Sin resultados") else
            "<div class='tiles'>" + resultados.mapIndexed { i, r ->
                "<div class='tile'><img class='photo' src='${Ui.esc(r.text("link"))}'>" + Ui.button("Elegir", "productoImagenSeleccionar", mapOf("indice" to i), true) + "</div>"
            }.joinToString("") + "</div>"
        return Ui.card(Ui.title(nombre) + Ui.note(codigo) + actual + Ui.button("Guardar imagen", "productoImagenGuardar") +
            Ui.button("Cancelar", "productoImagenCancelar", null, true)) +
            Ui.card(Ui.form("productoImagenBuscar", Ui.input("buscar", "Buscar imagen", busqueda), "Buscar") +
                Ui.button("Buscar por nombre", "productoImagenGoogle", null, true) +
                Ui.button("Cámara", "productoImagenNativa", mapOf("source" to "camera"), true) +
                Ui.button("Galería", "productoImagenNativa", mapOf("source" to "gallery"), true)) + lista
    }

    fun url(query: String) = "https://app.example/imagenes?q=" + URLEncoder.encode(query, Charsets.UTF_8)
}
