{
  "stub": "Catálogo de planes de prueba",
  "ok": true,
  "planes": [
    {"tipo_plan": "MENSUAL", "descripcion": "Plan mensual", "precio": "199.00", "moneda": "MXN", "periodo_dias": 30},
    {"tipo_plan": "ANUAL", "descripcion": "Plan anual", "precio": "1990.00", "moneda": "MXN", "periodo_dias": 365}
  ]
}
