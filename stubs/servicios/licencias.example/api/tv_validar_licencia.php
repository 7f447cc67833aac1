{
  "stub": "Servidor de licencias de prueba: siempre rechaza",
  "ok": false,
  "activa": false,
  "mensaje": "Este dispositivo no tiene licencia activa."
}
