{
  "stub": "Cobro de prueba: da un enlace de pago que nunca se cobra",
  "ok": true,
  "init_point": "https://www.app.example/pagar/suscripcion-de-prueba"
}
