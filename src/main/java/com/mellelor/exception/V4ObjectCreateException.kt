/*
 * Exception built from an error code alone, with no message.
 */
package com.mellelor.exception

import com.mellelor.types.Enums

class V4ObjectCreateException(code: Enums.ErrorCode) : CustomException(code)
