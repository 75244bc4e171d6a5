package unnamed

import android.app.*
import android.content.*
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.*
import com.tiktok.downloader.wall.picture.R
import com.tiktok.downloader.wall.picture.ads.appopen.AdAppOpenApplication
import java.io.File
import java.net.URL
import kotlin.reflect.KProperty

// A binding field is the view whose id has the field's name.
private operator fun <T : View> View.getValue(binding: Any, field: KProperty<*>): T =
    findViewById(resources.getIdentifier(field.name, "id", context.packageName))

class ActivityMainBinding(val root: View) {
    val edt: EditText by root
    val btCleanEdt: View by root
    val btPaste: View by root
    val btStartDownload: View by root
    val btDownload: View by root
    val btTikTok: View by root
    val btWatchNow: View by root
    val crPreview: View by root
    val ivPreview: ImageView by root
    val tvAuthor: TextView by root
    val tvTitle: TextView by root
    val frDownloadInstagram: View by root
    val btDownloadInstagram: ImageView by root
    val frameBannerAds: FrameLayout by root
    val lock: View by root
    val diamond = Diamond(root)
    val guide = Guide(root)

    class Diamond(root: View) {
        val crDiamond: View by root
        val tvDiamondCount: TextView by root
        val tvPrice: TextView by root
        val tvSalePrice: TextView by root
        val progressBar: View by root
        val btBuy: View by root
    }

    class Guide(root: View) {
        val btGuideVideoNow: View by root
    }
}

fun View.show() = setVisibility(View.VISIBLE)
fun View.hide() = setVisibility(View.GONE)
fun View.invisible() = setVisibility(View.INVISIBLE)
fun View.onClick(action: () -> Unit) = setOnClickListener { action() }
fun ImageView.loadResource(id: Int) = setImageResource(id)
fun ImageView.load(url: String) =
    runInBackground({ URL(url).openStream().use(BitmapFactory::decodeStream) }) { it.onSuccess(::setImageBitmap) }

@Suppress("DEPRECATION")
open class ProgressController(private val application: AdAppOpenApplication) {
    protected var dialog: ProgressDialog? = null

    fun show() {
        if (dialog == null) dialog = ProgressDialog.show(application.activity, null, null)
    }

    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
}

class DownloadStatus(private val application: AdAppOpenApplication) : ProgressController(application) {
    fun update(message: String) = dialog?.setMessage(message)
    fun showDone() = update(application.getString(R.string.txt_download_complete))
}

class EmptyState(private val context: Context) {
    fun show() = Notifier.toast(context, R.string.txt_no_video)
}

class RateHelper(private val application: AdAppOpenApplication) {
    fun show() {
        val activity = application.activity ?: return
        AlertDialog.Builder(activity).setMessage(R.string.txt_rate).setNegativeButton(R.string.txt_later, null)
            .setPositiveButton(R.string.txt_rate_now) { _, _ ->
                Prefs.put(activity, "key_rate", true)
                Notifier.openPackage(activity, activity.packageName)
            }.show()
    }
}

class ClipboardReader(private val context: Context) {
    fun read() = context.getSystemService(ClipboardManager::class.java)
        .primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
}

object Notifier {
    fun toast(context: Context, resId: Int) = Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()

    fun openPackage(context: Context, pkg: String) {
        runCatching { context.startActivity(view("market://details?id=$pkg")) }
            .onFailure { context.startActivity(view("https://play.google.com/store/apps/details?id=$pkg")) }
    }

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
}

object FileOpener {
    fun open(file: File, activity: Activity) =
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*")) }
}

object Logger {
    fun e(source: Class<*>, message: String) = Log.e(source.simpleName, message)
}

// No analytics service here: events go to the log.
object Analytics {
    fun logEvent(name: String) = Log.i("Analytics", name)
}

class RemoteConfig
