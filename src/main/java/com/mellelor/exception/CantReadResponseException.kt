/*
 * Exception built from an error code alone, with no message.
 */
package com.mellelor.exception

import com.mellelor.types.Enums

class CantReadResponseException(code: Enums.ErrorCode) : CustomException(code)
