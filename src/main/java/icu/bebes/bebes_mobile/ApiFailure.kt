/*
 * Exception that carries a numeric status and an error code, which is also its message.
 */
package icu.bebes.bebes_mobile

class ApiFailure(val status: Int, val code: String) : Exception(code)
