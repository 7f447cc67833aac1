package mx.com.nornelia.shared

object CalculosProducto {
    private fun dec(m: Map<String, Any?>, k: String) = GestionProductos.decimal(m.text(k))

    // precio2..precio6 are the markup percentages of price lists 1 to 5 over precio, the rule sales use
    // (rounded half up to cents); utilidad is what precio leaves over the real cost.
    fun calcular(draft: Map<String, Any?>): Map<String, Any?> {
        val precio = dec(draft, "precio")
        val listas = (1..5).associate { n ->
            val p = precio * (Decimal.parse("1") + Decimal(dec(draft, "precio${n + 1}").units / 100))
            "lista$n" to Decimal((p.units + 50) / 100 * 100).sql()
        }
        return draft + listas + ("utilidad" to (precio - dec(draft, "preciocostoreal")).sql())
    }
}
