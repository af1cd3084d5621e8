/*
 * Downloads creative files to disk and finds them again. Each file's name is derived from its URL,
 * so a fetch and a later lookup meet on the same path. The SDK fetches images while it loads a
 * bid; the resolver only looks files up and never downloads.
 */
package ad.web

import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Creative files fetched by URL into [dir], one file per URL. */
internal class CreativeCache(private val dir: File) {

    private fun fileFor(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        // Each byte becomes two lowercase hex digits, so every file name is 64 characters long.
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    /**
     * A URL that was never fetched, or whose download was deleted, gives null.
     */
    fun get(url: String): File? = fileFor(url).takeIf { it.isFile }

    /** Throws IOException when [url] cannot be had. */
    fun fetch(url: String): File {
        get(url)?.let { return it }
        dir.mkdirs()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        val file = fileFor(url)
        try {
            // Any status but 200 fails the fetch, including other 2xx codes.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for $url")
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        } catch (e: IOException) {
            // A broken download must never count as cached.
            file.delete()
            throw e
        } finally {
            conn.disconnect()
        }
    }
}

/** Maps a creative URL to its cached file's URI. */
internal class CreativeCacheResolver(private val cache: CreativeCache) {
    fun resolve(url: String): String? = cache.get(url)?.let { Uri.fromFile(it).toString() }
}
