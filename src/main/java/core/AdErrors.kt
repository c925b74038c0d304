/*
 * Turns a load error code into a short label, so code 3 gives "No fill". Codes not listed, such as
 * 4 to 7, give "Unknown error".
 */
package core

object AdErrors {
    /** What a Mobile Ads load error code means. */
    fun describe(code: Int): String {
        return when (code) {
            0 -> "Internal error"
            1 -> "Invalid request"
            2 -> "Network error"
            3 -> "No fill"
            8 -> "App ID missing"
            9 -> "Mediation no fill"
            10 -> "Request ID mismatch"
            11 -> "Invalid ad string"
            else -> "Unknown error"
        }
    }
}
