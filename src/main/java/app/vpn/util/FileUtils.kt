/*
 * Writes text to a file as UTF-8, replacing what it held.
 */
package app.vpn.util

import java.io.File

object FileUtils {
    fun write(file: File, text: String) = file.writeText(text, Charsets.UTF_8)
}
