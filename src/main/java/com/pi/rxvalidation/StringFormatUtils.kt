package com.pi.rxvalidation

object StringFormatUtils {
    /**
     * The number's digits, after a "+" when it starts with one: "+1 (555) 123-4567" gives
     * "+15551234567".
     */
    @JvmStatic
    fun formatPhoneNumberAsE164(phoneNumber: String): String {
        val digits = phoneNumber.filter { it.isDigit() }
        return if (phoneNumber.trim().startsWith("+")) "+$digits" else digits
    }
}
