package e

import android.content.res.Resources

/** The system language as the server and the settings see it. */
object LanguageManager {
    /** The system locale's language tag, e.g. "zh-CN" or "en-US". */
    @JvmStatic
    val language: String
        get() = Resources.getSystem().configuration.locales.get(0).toLanguageTag()

    /** Each byte as 8 binary digits, most significant bit first; [separate] puts a space between bytes. */
    @JvmStatic
    fun bytesToBinaryString(bytes: ByteArray, separate: Boolean): String {
        val sb = StringBuilder()
        for ((i, b) in bytes.withIndex()) {
            if (separate && i > 0) sb.append(' ')
            for (bit in 7 downTo 0) sb.append(if ((b.toInt() shr bit) and 1 == 1) '1' else '0')
        }
        return sb.toString()
    }
}
