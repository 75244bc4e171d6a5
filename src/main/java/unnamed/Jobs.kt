package unnamed

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.*
import android.util.Patterns
import com.google.gson.Gson
import com.tiktok.downloader.wall.picture.R
import com.tiktok.downloader.wall.picture.core.model.*
import kotlinx.coroutines.*
import java.io.File
import java.net.*

interface LinkListener {
    fun onLoading()
    fun onModelLoaded(tikTokModel: TikTokModel)
    fun onError(error: String)
}

interface TikTokListener {
    fun onInterstitialRequested()
    fun onDownloadRequested(url: String, name: String)
}

interface DownloadListener {
    fun onDownloadWaiting()
    fun onProgressMessage(message: String)
    fun onDownloadDone()
    fun onDownloadComplete(path: File)
    fun onError(error: String)
}

fun <T> runInBackground(work: () -> T, done: (Result<T>) -> Unit) =
    MainScope().launch { done(runCatching { withContext(Dispatchers.IO) { work() } }) }

class LinkProcessor(private val listener: LinkListener, private val context: Context) {
    fun isValid(text: String) = Patterns.WEB_URL.matcher(text).matches()

    fun isTikTokUrl(text: String) =
        isValid(text) && Uri.parse(text).host.orEmpty().let { it == "tiktok.com" || it.endsWith(".tiktok.com") }

    fun process(url: String) {
        listener.onLoading()
        val api = URL(context.getString(R.string.api_url) + URLEncoder.encode(url, "UTF-8"))
        runInBackground({ Gson().fromJson(api.readText(), TikTokModel::class.java) }) {
            it.onSuccess(listener::onModelLoaded).onFailure { error -> listener.onError(error.toString()) }
        }
    }
}

class TikTokRequester(private val listener: TikTokListener, private val permissionHelper: PermissionHelper) {
    fun fetchDetails(data: Data, cover: String) =
        if (permissionHelper.isGranted()) listener.onDownloadRequested(data.urlVideo, "${data.id}.mp4")
        else listener.onInterstitialRequested()
}

class FileSaver(private val listener: DownloadListener, private val context: Context) {
    private val main = Handler(Looper.getMainLooper())

    fun save(url: String, name: String) {
        listener.onDownloadWaiting()
        runInBackground({ download(URL(url).openConnection(), File(folder(context), name)) }) {
            it.onSuccess { file ->
                listener.onDownloadDone()
                listener.onDownloadComplete(file)
            }.onFailure { error -> listener.onError(error.toString()) }
        }
    }

    private fun download(connection: URLConnection, file: File) = file.apply {
        val buffer = ByteArray(8192)
        var done = 0L
        connection.getInputStream().use { input ->
            outputStream().use { output ->
                generateSequence { input.read(buffer).takeIf { it >= 0 } }.forEach {
                    output.write(buffer, 0, it)
                    done += it
                    val percent = done * 100 / connection.contentLengthLong
                    main.post { listener.onProgressMessage("$percent%") }
                }
            }
        }
    }

    companion object {
        fun folder(context: Context) = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    }
}

object Prefs {
    private fun prefs(context: Context) = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    fun getInt(context: Context, key: String, default: Int) = prefs(context).getInt(key, default)
    fun getBoolean(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)
    fun put(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()
    fun put(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    fun getCache(context: Context): TikModelCache? =
        Gson().fromJson(prefs(context).getString("key_cache", null), TikModelCache::class.java)

    suspend fun saveCache(context: Context, cache: TikModelCache?) =
        withContext(Dispatchers.IO) { prefs(context).edit().putString("key_cache", Gson().toJson(cache)).commit() }
}

class PermissionHelper(private val context: Context) {
    interface Listener {
        fun onPermissionRequested()
    }

    private var activity: Activity? = null

    fun isGranted() = context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED
    fun request(code: Int) = activity?.requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE), code)

    fun requestAccess(activity: Activity) {
        this.activity = activity
        if (!isGranted()) (activity as? Listener)?.onPermissionRequested()
    }

    fun onResult(code: Int) {
        if (!isGranted()) Notifier.toast(context, R.string.txt_permission_refused)
    }

    fun release() {
        activity = null
    }
}
