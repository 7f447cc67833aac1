package mx.com.nornelia.shared

data class Terminal(val empresa: Int, val bodega: Int, val caja: Int, val serie: Int) {
    fun json() = mapOf("empresa" to empresa, "bodega" to bodega, "caja" to caja, "serie" to serie)
}
