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
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    /** The cached file of [url], or null when it has not been fetched. */
    fun get(url: String): File? = fileFor(url).takeIf { it.isFile }

    /** Fetches [url] unless it is cached; throws IOException when it cannot be had. */
    fun fetch(url: String): File {
        get(url)?.let { return it }
        dir.mkdirs()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        // Written to a temporary file first, so a broken download never counts as cached.
        val tmp = File.createTempFile("fetch", null, dir)
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for $url")
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            val file = fileFor(url)
            if (!tmp.renameTo(file)) throw IOException("cannot store $url")
            return file
        } finally {
            tmp.delete()
            conn.disconnect()
        }
    }
}

/** Maps a creative URL to its cached file's URI. */
internal class CreativeCacheResolver(private val cache: CreativeCache) {
    fun resolve(url: String): String? = cache.get(url)?.let { Uri.fromFile(it).toString() }
}
