-- Stands in for the point-of-sale's database that the app connects to: only the tables and columns
-- the app's SQL uses, with a few demo rows. Load (repeatedly) with: mysql nornelia < stubs/pos.sql
SET NAMES utf8mb4;

DROP TABLE IF EXISTS generales;
CREATE TABLE generales (id INT PRIMARY KEY, empresa VARCHAR(120) NOT NULL, listaprecios INT NOT NULL DEFAULT 0,
  logo LONGBLOB NULL) DEFAULT CHARSET=utf8mb4;
INSERT INTO generales VALUES (1, 'Abarrotes La Demo', 0, NULL);

DROP TABLE IF EXISTS generalesbodega;
CREATE TABLE generalesbodega (idempresa INT NOT NULL, idbodega INT NOT NULL, nombrebodega VARCHAR(120) NOT NULL,
  usapreciolocal TINYINT NOT NULL DEFAULT 0, PRIMARY KEY (idempresa, idbodega)) DEFAULT CHARSET=utf8mb4;
INSERT INTO generalesbodega VALUES (1, 1, 'Matriz', 0), (1, 2, 'Sucursal Centro', 1);

DROP TABLE IF EXISTS generalescaja;
CREATE TABLE generalescaja (idempresa INT NOT NULL, idbodega INT NOT NULL, nocaja INT NOT NULL,
  configconcentradolib TEXT NULL, PRIMARY KEY (idempresa, idbodega, nocaja)) DEFAULT CHARSET=utf8mb4;
INSERT INTO generalescaja VALUES (1, 1, 1, ''), (1, 2, 1, '');

DROP TABLE IF EXISTS series;
CREATE TABLE series (serie INT PRIMARY KEY, descripcion VARCHAR(120) NOT NULL) DEFAULT CHARSET=utf8mb4;
INSERT INTO series VALUES (1, 'Serie general');

DROP TABLE IF EXISTS empleados;
CREATE TABLE empleados (id BIGINT PRIMARY KEY, nombre VARCHAR(120) NOT NULL, clave VARCHAR(40) NOT NULL,
  activo TINYINT NOT NULL DEFAULT 1) DEFAULT CHARSET=utf8mb4;
INSERT INTO empleados VALUES (1, 'Ana Vendedora', '1234', 1), (2, 'Beto Supervisor', '9999', 1), (3, 'Ciro Baja', '5555', 0);

DROP TABLE IF EXISTS permisos;
CREATE TABLE permisos (idempleado BIGINT NOT NULL, permiso INT NOT NULL, PRIMARY KEY (idempleado, permiso)) DEFAULT CHARSET=utf8mb4;
INSERT INTO permisos VALUES (2, 45), (2, 47), (3, 45);

DROP TABLE IF EXISTS clientes;
CREATE TABLE clientes (id BIGINT PRIMARY KEY, nombre VARCHAR(160) NOT NULL, betado TINYINT NOT NULL DEFAULT 0,
  tomarprecionum INT NOT NULL DEFAULT 0) DEFAULT CHARSET=utf8mb4;
INSERT INTO clientes VALUES (1, 'Público en general', 0, 0), (2, 'Cliente Vetado', 1, 0), (3, 'Tienda Lista Dos', 0, 2);

DROP TABLE IF EXISTS ruta_qr_config;
CREATE TABLE ruta_qr_config (id INT PRIMARY KEY, clave BINARY(32) NOT NULL) DEFAULT CHARSET=utf8mb4;
INSERT INTO ruta_qr_config VALUES (1, UNHEX('000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f'));

-- precio2..precio6: markup percentages of price lists 1..5.
DROP TABLE IF EXISTS almacen;
CREATE TABLE almacen (codigo VARCHAR(40) PRIMARY KEY, nombre VARCHAR(160) NOT NULL, descripcion VARCHAR(160) NOT NULL DEFAULT '',
  precio DECIMAL(14,4) NOT NULL DEFAULT 0, precio2 DECIMAL(8,4) NOT NULL DEFAULT 0, precio3 DECIMAL(8,4) NOT NULL DEFAULT 0,
  precio4 DECIMAL(8,4) NOT NULL DEFAULT 0, precio5 DECIMAL(8,4) NOT NULL DEFAULT 0, precio6 DECIMAL(8,4) NOT NULL DEFAULT 0,
  codigodesactivado TINYINT NOT NULL DEFAULT 0, inventariado TINYINT NOT NULL DEFAULT 0, productofraccionario TINYINT NOT NULL DEFAULT 0,
  linea INT NOT NULL DEFAULT 0, modelo INT NOT NULL DEFAULT 0, kgmpza VARCHAR(10) NOT NULL DEFAULT 'PZA', presentacion VARCHAR(60) NOT NULL DEFAULT '',
  tiva DECIMAL(6,2) NOT NULL DEFAULT 16, proveedor VARCHAR(120) NOT NULL DEFAULT '', preciocostoreal DECIMAL(14,4) NOT NULL DEFAULT 0,
  costopromedio DECIMAL(14,4) NOT NULL DEFAULT 0, entregarenventanilla TINYINT NOT NULL DEFAULT 0, ieps DECIMAL(14,4) NOT NULL DEFAULT 0,
  tasaieps DECIMAL(6,2) NOT NULL DEFAULT 0, claveproductosat VARCHAR(20) NOT NULL DEFAULT '', clavedeunidadsat VARCHAR(10) NOT NULL DEFAULT '',
  tipoiva INT NOT NULL DEFAULT 1, isr DECIMAL(14,4) NOT NULL DEFAULT 0, tasaisr DECIMAL(6,2) NOT NULL DEFAULT 0,
  descripcionlarga VARCHAR(255) NOT NULL DEFAULT '') DEFAULT CHARSET=utf8mb4;
INSERT INTO almacen (codigo, nombre, descripcion, precio, precio2, precio3, precio4, productofraccionario, codigodesactivado, linea, kgmpza,
  proveedor, preciocostoreal, costopromedio, claveproductosat, clavedeunidadsat) VALUES
  ('00001', 'Refresco cola 600 ml', 'REFRESCO COLA 600 ML', 9.99, 5, 15, 20, 0, 0, 1, 'PZA', 'Bebidas del Norte', 7.10, 7.00, '50202306', 'H87'),
  ('00002', 'Galletas surtidas 500 g', 'GALLETAS SURTIDAS 500 G', 32.50, 5, 15, 20, 0, 0, 1, 'PZA', 'Galletera Sur', 24.00, 23.80, '50181900', 'H87'),
  ('00003', 'Queso fresco a granel', 'QUESO FRESCO KG', 120.00, 5, 10, 12, 1, 0, 2, 'KG', 'Lácteos Valle', 88.00, 87.50, '50131800', 'KGM'),
  ('00004', 'Crema ácida 1 l', 'CREMA ACIDA 1 L', 45.00, 5, 10, 12, 0, 0, 2, 'PZA', 'Lácteos Valle', 33.00, 33.00, '50131700', 'H87'),
  ('00005', 'Yogur descontinuado', 'YOGUR DESCONTINUADO', 15.00, 0, 0, 0, 0, 1, 2, 'PZA', 'Lácteos Valle', 10.00, 10.00, '50131700', 'H87');

DROP TABLE IF EXISTS precios;
CREATE TABLE precios (codigo VARCHAR(40) NOT NULL, idempresa INT NOT NULL, idbodega INT NOT NULL, precio DECIMAL(14,4) NOT NULL,
  PRIMARY KEY (codigo, idempresa, idbodega)) DEFAULT CHARSET=utf8mb4;
INSERT INTO precios VALUES ('00001', 1, 2, 10.50);

DROP TABLE IF EXISTS fotosmercancia;
CREATE TABLE fotosmercancia (codigo VARCHAR(40) PRIMARY KEY, foto LONGBLOB NULL) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS ventastemp;
CREATE TABLE ventastemp (id BIGINT AUTO_INCREMENT PRIMARY KEY, fecha DATE NOT NULL, hora TIME NOT NULL,
  clavecliente BIGINT NOT NULL DEFAULT 0, clavevendedor BIGINT NOT NULL DEFAULT 0, claveencturno BIGINT NOT NULL DEFAULT 0,
  cantidad DECIMAL(14,4) NOT NULL DEFAULT 0, codigo VARCHAR(40) NOT NULL, unidad VARCHAR(10) NOT NULL DEFAULT '',
  descripcion VARCHAR(160) NOT NULL DEFAULT '', precio DECIMAL(14,4) NOT NULL DEFAULT 0, preciovendido DECIMAL(14,4) NOT NULL DEFAULT 0,
  movpcte INT NOT NULL DEFAULT 0, importe DECIMAL(14,4) NOT NULL DEFAULT 0, linea INT NOT NULL DEFAULT 0, presentacion VARCHAR(60) NOT NULL DEFAULT '',
  clavecajero BIGINT NOT NULL DEFAULT 0, nocaja INT NOT NULL DEFAULT 0, tiva DECIMAL(6,2) NOT NULL DEFAULT 0,
  nomproveedor VARCHAR(120) NOT NULL DEFAULT '', modelo VARCHAR(60) NOT NULL DEFAULT '', pcto INT NOT NULL DEFAULT 0,
  productofraccionario TINYINT NOT NULL DEFAULT 0, formulario INT NOT NULL DEFAULT 0, serieticket INT NOT NULL DEFAULT 0,
  numeroalmacen INT NOT NULL DEFAULT 0, idempresa INT NOT NULL DEFAULT 0, numeroclientemesa INT NOT NULL DEFAULT 0,
  pcostoultimo DECIMAL(14,4) NOT NULL DEFAULT 0, entregarenventanilla TINYINT NOT NULL DEFAULT 0, ieps DECIMAL(14,4) NOT NULL DEFAULT 0,
  tasaieps DECIMAL(6,2) NOT NULL DEFAULT 0, claveproductosat VARCHAR(20) NOT NULL DEFAULT '', claveunidadmedidasat VARCHAR(10) NOT NULL DEFAULT '',
  tipoiva INT NOT NULL DEFAULT 1, isr DECIMAL(14,4) NOT NULL DEFAULT 0, tasaisr DECIMAL(6,2) NOT NULL DEFAULT 0, tc DECIMAL(10,4) NOT NULL DEFAULT 1,
  nombremoneda VARCHAR(10) NOT NULL DEFAULT 'MXN', descriplarga VARCHAR(255) NOT NULL DEFAULT '', interno VARCHAR(80) NULL,
  mesaocupada INT NOT NULL DEFAULT 0, pcosto DECIMAL(14,4) NOT NULL DEFAULT 0, notaderestaurant VARCHAR(255) NOT NULL DEFAULT '',
  nombreespera VARCHAR(160) NOT NULL DEFAULT '', folioespera INT NOT NULL DEFAULT 0, foliounico VARCHAR(80) NOT NULL DEFAULT '',
  KEY (interno), KEY (foliounico)) DEFAULT CHARSET=utf8mb4;

-- Stock: movimientosinventario records every change; inventariod1 (the "D1" inventory) holds their sum.
DROP TABLE IF EXISTS movimientosinventario;
CREATE TABLE movimientosinventario (id BIGINT AUTO_INCREMENT PRIMARY KEY, fecha DATETIME NOT NULL, codigo VARCHAR(40) NOT NULL,
  idempresa INT NOT NULL, idbodega INT NOT NULL, concepto VARCHAR(30) NOT NULL, cantidad DECIMAL(14,4) NOT NULL,
  idempleado BIGINT NOT NULL DEFAULT 0, KEY (codigo, idempresa, idbodega)) DEFAULT CHARSET=utf8mb4;
INSERT INTO movimientosinventario (fecha, codigo, idempresa, idbodega, concepto, cantidad, idempleado) VALUES
  ('2024-01-02 09:00:00', '00001', 1, 1, 'COMPRA', 24, 2), ('2024-01-03 12:30:00', '00001', 1, 1, 'VENTA', -4, 1),
  ('2024-01-02 09:05:00', '00003', 1, 1, 'COMPRA', 5.5, 2), ('2024-01-03 13:00:00', '00003', 1, 1, 'VENTA', -1.25, 1);

DROP TABLE IF EXISTS inventariod1;
CREATE TABLE inventariod1 (codigo VARCHAR(40) NOT NULL, idempresa INT NOT NULL, idbodega INT NOT NULL,
  existencia DECIMAL(14,4) NOT NULL DEFAULT 0, PRIMARY KEY (codigo, idempresa, idbodega)) DEFAULT CHARSET=utf8mb4;
INSERT INTO inventariod1 VALUES ('00001', 1, 1, 20), ('00003', 1, 1, 4.25);

DROP TABLE IF EXISTS bitacora;
CREATE TABLE bitacora (id BIGINT AUTO_INCREMENT PRIMARY KEY, fecha DATE NOT NULL, hora TIME NOT NULL, autorizo BIGINT NOT NULL DEFAULT 0,
  empresa INT NOT NULL DEFAULT 0, bodega INT NOT NULL DEFAULT 0, caja INT NOT NULL DEFAULT 0, serie INT NOT NULL DEFAULT 0,
  corte INT NOT NULL DEFAULT 0, resumen VARCHAR(120) NOT NULL, detalle TEXT NOT NULL) DEFAULT CHARSET=utf8mb4;
