/*
 * Token categories that styleRange maps to colors and font styles.
 */
package app.highlight;

enum TokenType {
	ESPACIO,
	TEXTO,
	OPERADOR,
	ESPECIAL,
	AGRUPACION,
	CLAVE,
	NUMERO,
	INVALIDO,
	FUNCION,
	VARIABLE,
	SENSOR,
	COMENTARIO,
	ERROR,
}
