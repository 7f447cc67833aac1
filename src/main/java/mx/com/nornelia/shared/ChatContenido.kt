/*
 * Keeps the emoji picker groups in insertion order, and writes an attachment message as its map
 * without "token" plus "texto".
 */
package mx.com.nornelia.shared

object ChatContenido {
    val emojis: Map<String, String> = linkedMapOf(
        "Caras" to "😀 😂 😊 😍 😎 😢 😡",
        "Gestos" to "👍 👎 👏 🙏 👌 ✋",
        "Comida" to "🍕 🍔 🌮 🍺 ☕ 🍰",
        "Objetos" to "📦 🧾 💵 🚚 📱 ✅",
    )

    fun payload(adjunto: Map<String, Any?>, texto: String) = Json.stringify(adjunto - "token" + mapOf("texto" to texto))
}
