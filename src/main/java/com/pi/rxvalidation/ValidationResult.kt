package com.pi.rxvalidation

/**
 * Class used by [RxValidation] that is supposed to inform the user of what exactly is wrong during
 * validation
 *
 * @property isValid whether the validated value is valid
 * @property message the message telling the user what happened if anything. If valid, this is usually null
 */
class ValidationResult(var isValid: Boolean, var message: String? = null)
