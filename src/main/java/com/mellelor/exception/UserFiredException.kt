/*
 * Exception that carries both a message and an error code.
 */
package com.mellelor.exception

import com.mellelor.types.Enums

class UserFiredException(message: String, code: Enums.ErrorCode) : CustomException(message, code)
