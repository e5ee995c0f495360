/*
 * Base for the app's exceptions: each one stores an error code, given with or without a message,
 * and returns it through getErrorCode.
 */
package com.mellelor.exception

import com.mellelor.types.Enums

abstract class CustomException : Exception {
    private val errorCode: Enums.ErrorCode

    fun getErrorCode(): Enums.ErrorCode = errorCode

    constructor(code: Enums.ErrorCode) : super() {
        errorCode = code
    }

    constructor(message: String, code: Enums.ErrorCode) : super(message) {
        errorCode = code
    }

    companion object {
        private const val version: Long = 2
    }
}
