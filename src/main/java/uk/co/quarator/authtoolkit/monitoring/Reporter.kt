/*
 * Error-reporting contract and the codes it reports.
 */
package uk.co.quarator.authtoolkit.monitoring

interface Reporter {
    fun reportError(code: ErrorCode, message: String?)
}

/**
 * Each constant's name is sent verbatim as the report's error field.
 */
enum class ErrorCode {
    SIGNED_OUT_DUE_TO_TOKEN_REVOKED,
    AUTO_SIGN_IN_WRITE_ERROR,
    SIGNED_OUT_FAILED_DUE_TO_REGISTRAR_ERROR,
    STORAGE_FAILURE,
}
