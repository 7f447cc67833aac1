{
  "stub": "Registro de plan elegido de prueba",
  "ok": true
}
