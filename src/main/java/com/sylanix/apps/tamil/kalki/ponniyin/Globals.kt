/*
 * Holds process-wide state for the audio book player and the helpers that Activities share. The
 * state is the playing book, section and chapter ids plus chaptersList, a mixed list of section
 * headers and chapters; the name and count lookups read it, so callers must fill the list and set
 * the ids before asking for names. It also defines the string keys for Intent extras and
 * SharedPreferences. Most UI helpers are Activity or View extensions that either start another app
 * through an Intent or show a dialog and then hand it the caller's handlers. The HTTP and zip
 * download helpers report back only through the callbacks passed in.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.data.ChapterData
import com.sylanix.apps.tamil.kalki.ponniyin.data.SectionMeta
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.CustomDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.LoadingDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.MessageDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.ProgressBarDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.PromoAppDialog
import com.sylanix.apps.tamil.kalki.ponniyin.util.ZipFileDownloader
import com.sylanix.apps.tamil.kalki.ponniyin.util.ZipFileDownloaderListener
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tag used by log, logE and the HTTP failure handlers below, so filtering Logcat on it shows all
 * of their output together.
 */
const val WHILOGS = "WHILOGS"
fun log(message: String) {
    Log.d(WHILOGS, message)
}

/**
 * Ids of the audio chapter, section and book now playing. They start at 0 and are matched against
 * chaptersList by the name lookups below.
 */
var currentPlayingChapterId = 0
var currentPlayingSectionId = 0
var currentPlayingBookId = 0
/**
 * Holds SectionMeta headers and ChapterData entries side by side. Every lookup here filters by
 * type with an is check, skips any other item, and scans the whole list on each call.
 */
var chaptersList: MutableList<Any> = ArrayList()

/**
 * Example: a list with one SectionMeta (id 2) and three ChapterData with sectionId 2 gives 3 for
 * sectionId 2 and 0 for any other id. An empty list gives 0.
 */
fun getChapterCount(sectionId: Int): Int {
    var count = 0
    chaptersList.forEach {
        if(it is ChapterData && it.sectionId == sectionId) count++
    }
    return count
}

/**
 * Recomputed on every read by counting SectionMeta items, so it follows the list's current
 * contents and nothing is cached.
 */
val sectionsCount: Int get() {
    var count = 0
    chaptersList.forEach {
        if(it is SectionMeta) count++
    }
    return count
}

/**
 * The !! turns a null result from loadAudioBookMeta into a NullPointerException, so callers must
 * pass only ids whose audio book metadata can be loaded.
 */
fun getCurrentPlayingAudioBookName(app: ReaderApplication, bookId: Int): String {
    return  app.loadAudioBookMeta(bookId)!!.title
}

/**
 * Returns the title of the first SectionMeta whose id equals currentPlayingSectionId. If none
 * matches, for example before chaptersList is filled, it returns an empty string.
 */
val currentPlayingAudioBookSectionName: String get() {
    chaptersList.forEach {
        if(it is SectionMeta && it.id == currentPlayingSectionId)
            return it.title
    }
    return ""
}

/**
 * A chapter matches only when both its sectionId and chapterId equal the playing ids, so the same
 * chapterId can appear under different sections without clashing.
 */
val currentPlayingAudioBookChapterName: String get() {
    chaptersList.forEach {
        if(it is ChapterData && it.sectionId == currentPlayingSectionId && it.chapterId == currentPlayingChapterId)
            return it.chapterName
    }
    return ""
}

/**
 * Unlike log, this passes the throwable so its stack trace appears in Logcat. With a null
 * throwable only the message is written.
 */
fun logE(e: Throwable?, message: String) {
    Log.e(WHILOGS, message, e)
}

/**
 * Keys for Intent extras; the sending and receiving screens must use the same constant for a value
 * to arrive.
 */
const val IntentBookTitle = "BookTitle"
const val IntentBackgroundId = "BackgroundId"
const val IntentFontSize = "FontSize"
const val IntentFontFace = "FontFace"
const val IntentPageId = "PageId"
const val IntentSectionId = "SectionId"
const val IntentBookId = "BookId"
const val IntentChapterId = "ChapterId"
const val IntentScreenOrientation = "ScreenOrientation"

const val DefaultReadModeIndex = 1
const val DefaultFontSizeIndex = 2
const val DefaultScreenOrientation = false
const val DefaultFontFaceIndex = 0

/**
 * SharedPreferences keys. The stored key is the string value, not the constant's name, so changing
 * a value makes data saved under the old string unreachable after an update.
 */
const val PrefWhatsNew = "PrefWhatsNew"
const val PrefStoreVersionNo = "PrefStoreVersionNo"
const val PrefAppCurrentVersionNo = "PrefAppCurrentVersionNo"
const val PrefAdsRemoved = "ADS_REMOVED"
const val PrefAppInstallDate = "INSTALLED_DATE"
const val PrefDisLikedArticles = "PrefDisLikedArticles"
const val PrefLikedArticles = "PrefLikedArticles"
const val PrefFavoriteArticles = "PrefFavoriteArticles"

/**
 * Keys under which updateShelf and updateAudioShelf keep their "~~"-joined shelf strings.
 */
const val PrefStoreShelfBooks = "StoreShelfBooks"
const val PrefAudioShelfBooks = "StoreAudioShelfBooks"

const val PrefActivityOpenCount = "ACTIVITY_OPEN_COUNT"
const val PrefRateUsHasUserRated = "PrefRateUsHasUserRated"
const val PrefRateUsHasUserDenied = "PrefRateUsHasUserDenied"
const val PrefRateUsTotalTimesOpened = "AppTotalTimesOpened"
const val PrefArticleActivityOpenCount = "ActivityOpenCount"
const val PrefAdsRemovedBannerClosed = "ADS_REMOVED_BANNER_CLOSED"
const val PrefAllNotifPromoShown = "IS_NOTIf_PROMO_SHOWN"
const val PrefArticleViewSeen = "ArticleViewSeen"
const val PrefArticleFirstTime = "IS_ARTICLE_OPENED"
const val PrefArticleFontSize = "PrefArticleFontSize"
const val PrefBookmarkResetInformed = "IS_BOOKMARK_RESET_SHOWN"
const val PrefFirstTimeInstall = "IS_INSTALL_DATE_RECEIVED"
const val PrefUserShownGesturesHelp = "PrefUserShownGesturesHelp"

const val BMLTagTitle = "title"
const val BMLTagChapter = "chapter"
const val BMLTagPara = "para"
const val BMLTagImage = "img"
const val BMLTagImageCr = "imgcr"
const val BMLTagHeader1 = "header1"
const val BMLTagHeader2 = "header2"
const val BMLTagHeader3 = "header3"
const val BMLTagBook = "book"
const val BMLTagPageHeading = "page_heading"
const val BMLTagDesc = "desc"


/**
 * Has the same value as the "~~" separator that updateShelf and updateAudioShelf put between
 * entries, although those functions write the literal rather than this constant.
 */
const val BMLMarker = "~~"

/**
 * Name of the SharedPreferences file that updateShelf and updateAudioShelf open in MODE_PRIVATE.
 */
const val AppPref = "sylanix.reader.pref"

const val AppLastOpenedDate = "AppLastOpenedDate"

/**
 * show() is called before setDialog. Android runs a Dialog's onCreate during its first show(), so
 * anything created there already exists when the title, message and handler are applied. A null
 * okHandler becomes an empty lambda, so the dialog always receives a handler.
 */
fun Activity.showMessageDialog(title: String, message: String, okHandler: (() -> Unit)? = null) {
    val dlg = MessageDialog(this)
    dlg.show()
    dlg.setDialog(title, message, okHandler ?: {})
}

/**
 * Same flow as showMessageDialog, but the action is required and cancelability can be set. With
 * isCancelable false, the back key and taps outside no longer dismiss the dialog.
 */
fun Activity.showMessage(title: String, message: String, isCancelable:Boolean = true,  action: () -> Unit) {
    val dlg = MessageDialog(this)
    dlg.show()
    dlg.setCancelable(isCancelable)
    dlg.setDialog(title, message, action)
}

/**
 * A null action is passed to CustomDialog unchanged; a non-null one pairs a label with the code to
 * run.
 */
fun Activity.informUser(title: String, message: String, action: Pair<String, () -> Unit>? = null) {
    val dlg = CustomDialog(this)
    dlg.show()
    dlg.setDialog(title, message, action)
}

/**
 * Each option pairs a label with its handler. setCancelable runs after the dialog is shown and
 * filled, and it decides whether back or an outside tap may close it without either option
 * running.
 */
fun Activity.askUser(title: String, message: String, option1:  Pair<String, () -> Unit>, option2:  Pair<String, () -> Unit>, isCancelable :Boolean = true) {
    val dlg = CustomDialog(this)
    dlg.show()
    dlg.setDialog(title, message, option1, option2)
    dlg.setCancelable(isCancelable)
}

/**
 * Takes the ImageLoader singleton and calls init with a default configuration built from the
 * activity on every call. The image is cached in memory and on disk and decoded as ARGB_8888, and
 * R.drawable.no_image is shown if loading fails. The loader is returned so the caller can use it
 * further.
 */
fun showImage(activity: Activity, url: String, imageView: ImageView): ImageLoader {
    val imageLoader = ImageLoader.getInstance()
    val config = ImageLoaderConfiguration.Builder(activity).build()
    imageLoader.init(config)
    val options =
            DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .showImageOnFail(R.drawable.no_image)
                    .build()
    imageLoader.displayImage(url, imageView, options)
    return imageLoader
}

/**
 * Logs a SELECT_CONTENT event whose content_type parameter is the given value, so different
 * screens or actions are told apart only by that string.
 */
fun sendFirebaseEvent(analytics: FirebaseAnalytics, value: String) {
    val bundle = Bundle().apply {
        putString("content_type", value)
    }
    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
}

/**
 * A tap starts the on_click animation, and the handler runs only from onAnimationEnd. The action
 * is therefore delayed by the animation's length. Calling this again replaces the view's earlier
 * click listener.
 */
fun ImageView.buttonPress(context: Context, handler: () -> Unit) {

    val animFadeOn = AnimationUtils.loadAnimation(context, R.anim.on_click);
    animFadeOn.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(anim:Animation) {}
        override fun onAnimationStart(anim: Animation) {}
        override fun onAnimationEnd(anim: Animation) {
            handler()
        }
    })
    this.setOnClickListener {
        this.startAnimation(animFadeOn);
    };
}

/**
 * Same flow as buttonPress but with the lighter on_click_lite animation.
 */
fun ImageView.buttonLitePress(context: Context, handler: () -> Unit) {

    val animFadeOn = AnimationUtils.loadAnimation(context, R.anim.on_click_lite);
    animFadeOn.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(anim:Animation) {}
        override fun onAnimationStart(anim: Animation) {}
        override fun onAnimationEnd(anim: Animation) {
            handler()
        }
    })
    this.setOnClickListener {
        this.startAnimation(animFadeOn);
    };
}

/**
 * Same behaviour as View.buttonPress below, which also plays on_click and then runs the handler
 * when the animation ends.
 */
fun View.clickAnimation(context: Context, handler: () -> Unit) {

    val animation = AnimationUtils.loadAnimation(context, R.anim.on_click);
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(anim:Animation) {}
        override fun onAnimationStart(anim: Animation) {}
        override fun onAnimationEnd(anim: Animation) {
            handler()
        }
    })
    this.setOnClickListener {
        this.startAnimation(animation);
    };
}

/**
 * Lite variant for any View: it plays on_click_lite and then runs the handler when the animation
 * ends.
 */
fun View.liteClickAnimation(context: Context, handler: () -> Unit) {

    val animation = AnimationUtils.loadAnimation(context, R.anim.on_click_lite);
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(anim:Animation) {}
        override fun onAnimationStart(anim: Animation) {}
        override fun onAnimationEnd(anim: Animation) {
            handler()
        }
    })
    this.setOnClickListener {
        this.startAnimation(animation);
    };
}

/**
 * Kotlin picks the most specific receiver type, so calling buttonPress on a Button resolves here
 * and plays button_click instead of on_click.
 */
fun Button.buttonPress(context: Context, handler: () -> Unit) {
    val animFadeOn = AnimationUtils.loadAnimation(context, R.anim.button_click);
    animFadeOn.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(anim:Animation) {}
        override fun onAnimationStart(anim: Animation) {}
        override fun onAnimationEnd(anim: Animation) {
            handler()
        }
    })
    this.setOnClickListener {
        this.startAnimation(animFadeOn);
    };
}

/**
 * Fallback for any View that is neither an ImageView nor a Button. It behaves like
 * ImageView.buttonPress.
 */
fun View.buttonPress(context: Context, handler: () -> Unit) {
    val animFadeOn = AnimationUtils.loadAnimation(context, R.anim.on_click);
    animFadeOn.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(anim:Animation) {}
        override fun onAnimationStart(anim: Animation) {}
        override fun onAnimationEnd(anim: Animation) {
            handler()
        }
    })
    this.setOnClickListener {
        this.startAnimation(animFadeOn);
    };
}


/**
 * Runs on the UI thread, so it may be called from any thread. It first tries the market: scheme
 * for the store app. If no activity resolves it, it tries the web page. If neither resolves,
 * nothing happens and no error is shown.
 */
fun Activity.openPlayStore(appId: String) {
    runOnUiThread {
        val marketIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appId)
                )
        marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent)
        } else {
            // If PlayStore app not found in mobile, then open PlayStore in browser
            val webIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" +
                                            appId
                            )
                    )
            webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (webIntent.resolveActivity(packageManager) != null) {
                startActivity(webIntent)
            }
        }
    }
}

/**
 * Same two-step flow as openPlayStore, but it targets the publisher's listing instead of a single
 * app id.
 */
fun Activity.openPlayStoreChannel() {
    runOnUiThread {
        val marketIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:Example_Publisher")
                )
        marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent)
        } else {
            // If PlayStore app not found in mobile, then open PlayStore in browser
            val webIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=Example_Publisher")
                    )
            webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (webIntent.resolveActivity(packageManager) != null) {
                startActivity(webIntent)
            }
        }
    }
}

/**
 * The banner width in dp comes from the container, so an adaptive anchored size fits it. The
 * AdView is built, given the banner unit id, asked to load, and then added to the layout; this
 * adds a new AdView on every call.
 */
fun showBanner(activity: Activity, layout: ViewGroup) {
    val display = activity.windowManager.defaultDisplay
    val metrics = DisplayMetrics()
    display.getMetrics(metrics)
    val density = metrics.density
    var adWidthPixels = layout.width.toFloat()
    // the layout is not measured yet, so fall back to the screen width
    if (adWidthPixels == 0f) {
        adWidthPixels = metrics.widthPixels.toFloat()
    }
    // Example: a 1080 px wide layout at density 2.75 gives 392 dp after truncation. That width is
    // what the adaptive size is computed from.
    val adWidth = (adWidthPixels / density).toInt()
    val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    val adView = AdView(activity)
    adView.setAdSize(adSize)
    adView.adUnitId = getAdIdBanner()
    adView.loadAd(AdRequest.Builder().build())
    layout.addView(adView)
}

/**
 * JsonHttpResponseHandler parses the body and calls the onSuccess overload that matches it. The
 * responder receives (success, status code, object, array) with at most one of object and array
 * non-null. For example, a JSON array body gives (true, 200, null, array). A failure always passes
 * nulls for both, whatever the error body held.
 */
fun httpGetJSON(activity: Activity, url: String, responder: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
    val client = AsyncHttpClient()
    // Allows up to two retries per request on this client, which is created anew for each call.
    client.setMaxRetriesAndTimeout(2, 0)
    client.get(activity, url, object : JsonHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
            responder(true, statusCode, null, response)
        }

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
            responder(true, statusCode, response, null)
        }

        // A successful body that is not a JSON object or array still counts as success, but the
        // text is dropped and both JSON arguments are null.
        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseString: String?) {
            responder(true, statusCode, null, null)
        }

        // All three failure overloads log the status code and body, then report false. Callers
        // therefore see the same result whether the error body was text, an object or an array.
        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
            Log.d(WHILOGS, "HTTP Error: Code: $statusCode, Response: $responseString")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONArray?) {
            Log.d(WHILOGS, "HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
            Log.d(WHILOGS, "HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }
    })
}

/**
 * Sends jsonData as UTF-8 text with content type application/json. Responses reach the responder
 * through the same callback mapping as httpGetJSON.
 */
fun httpPostJSON(activity: Activity, url: String, jsonData: JSONObject, responder: (Boolean, Int, JSONObject?, JSONArray?) -> Unit) {
    val client = AsyncHttpClient()
    client.setMaxRetriesAndTimeout(2, 0)
    client.post(activity, url, StringEntity(jsonData.toString(), "UTF-8"), "application/json", object : JsonHttpResponseHandler() {
        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
            responder(true, statusCode, null, response)
        }

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
            responder(true, statusCode, response, null)
        }

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseString: String?) {
            responder(true, statusCode, null, null)
        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
            Log.d(WHILOGS, "HTTP Error: Code: $statusCode, Response: $responseString")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONArray?) {
            Log.d(WHILOGS, "HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }

        override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
            Log.d(WHILOGS, "HTTP Error: Code: $statusCode, Response: $errorResponse")
            Log.e(WHILOGS, "HTTP Error", throwable)
            responder(false, statusCode, null, null)
        }
    })
}

/**
 * The dialog receives its title, description and image URL through its constructor. Only the OK
 * handler is supplied after show().
 */
fun Activity.showPromoDialog(appTitle: String, appDescription: String, appImgUrl: String, okBtnHandler: () -> Unit) {
    val dlg = PromoAppDialog(this, appTitle, appDescription, appImgUrl)
    dlg.show()
    dlg.setDialog(okBtnHandler)
}

/**
 * Shows a ProgressBarDialog at 0 and forwards each reported percentage to it. On completion the
 * dialog is dismissed before onSuccess runs. On failure the dialog is dismissed, a fixed message
 * dialog is shown, and then onFailure runs. The isProgressVisible argument is not read in this
 * function.
 */
fun Activity.downloadZipFile(fileName: String, targetDir: String, fileSizeInKBs: Int, title: String, message: String,
                             isProgressVisible: Boolean = true, url: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
    val dialog = ProgressBarDialog(this)
    dialog.show()
    dialog.setDialog(title, message)
    dialog.setProgress(0)
    ZipFileDownloader(this, fileName, targetDir, fileSizeInKBs, object : ZipFileDownloaderListener {
        override fun zipFileDownloading(percentage: Int) {
            dialog.setProgress(percentage)
        }

        override fun zipFileDownloadCompleted() {
            dialog.dismiss()
            onSuccess()
        }

        // Wrapped in runOnUiThread, so the failure path touches the dialogs on the UI thread
        // whichever thread reports the failure.
        override fun zipFileFailed() {
            runOnUiThread {
                dialog.dismiss()
                showMessage("பதிவிறக்கம் தோல்வி அடைந்தது", "தயவு செய்து தங்கள் மொபைலில் இன்டர்நெட்டை சரிசெய்து, மீண்டும் முயற்சிக்கவும்.") { }
                onFailure()
            }
        }
    }, true).execute(url)
}

/**
 * Uses a LoadingDialog with no progress bar, so zipFileDownloading ignores the percentage.
 * Completion and failure are handled as in downloadZipFile.
 */
fun Activity.downloadUpdatedAudioZipFile(fileName: String, targetDir: String, fileSizeInKBs: Int, title: String,
                                         message: String, url: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
    val dialog = LoadingDialog(this)
    dialog.show()
    dialog.setDialog(title, message)
    ZipFileDownloader(this, fileName, targetDir, fileSizeInKBs, object : ZipFileDownloaderListener {
        override fun zipFileDownloadCompleted() {
            dialog.dismiss()
            onSuccess()
        }

        override fun zipFileFailed() {
            runOnUiThread {
                dialog.dismiss()
                showMessage("பதிவிறக்கம் தோல்வி அடைந்தது", "தயவு செய்து தங்கள் மொபைலில் இன்டர்நெட்டை சரிசெய்து, மீண்டும் முயற்சிக்கவும்.") { }
                onFailure()
            }
        }

        override fun zipFileDownloading(percentage: Int) {}
    }, true).execute(url)
}


/**
 * Opens the page only if some activity resolves the Intent; otherwise the call does nothing. An
 * ActivityNotFoundException raised by startActivity shows a "not found" message instead of
 * crashing.
 */
fun Activity.openFaceBook() {
    runOnUiThread {
        try {
            val facebook =
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/example.publisher")
                    )
            facebook.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (facebook.resolveActivity(packageManager) != null) {
                startActivity(facebook)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: ActivityNotFoundException) {
            showMessage("Sorry", "Facebook Not found")
            {

            }
        }
    }
}

/**
 * Wrapping the send Intent in a chooser makes the system list every app that accepts text/plain,
 * each time the method is called.
 */
fun Activity.shareText(shareText: String) {
    val sharingIntent = Intent(Intent.ACTION_SEND)
    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText )
    sharingIntent.type = "text/plain"
    startActivity(Intent.createChooser(sharingIntent, "பகிருங்கள்"))
}

/**
 * Builds a standard watch URL from the video id and opens it with ACTION_VIEW, without a
 * resolveActivity check.
 */
fun Activity.showYoutube(videoId: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)))
}

/**
 * Values the media player state is set to. audioBookMediaPlayerState below starts as not started.
 */
const val mediaPlayerStatePlaying = "mediaPlayerPlaying"
const val mediaPlayerStateBuffering = "mediaPlayerBuffering"
const val mediaPlayerStatePaused = "mediaPlayerPaused"
const val mediaPlayerStateNotStarted = "mediaPlayerNotStarted"

const val PrefAudioBookmarks = "PrefAudioBookmarks"
const val PrefCurrentMediaPlayerId = "PrefCurrentMediaPlayerId"
const val PrefCurrenPlaybackSpeed = "PrefCurrenPlaybackSpeed"
const val PrefAudioBookLastPlayedId = "audioBookLastPlayedId"
const val PrefAudioBookLastPlayedInfo = "audioBookLastPlayedInfo"
const val PrefAudioBookPlayBackSpeed = "audioBookPlayBackSpeed"
const val PrefAudioBookRewardedTimeStamp = "audioBookRewardedTimeStamp"

/**
 * Shared timer state for audio playback. The flag and the two counters start at false and 0, and
 * this file itself never changes them.
 */
var isAudioBookMediaPlayerTimerActive = false
var audioBookMediaPlayerEndTimer = 0
var audioBookMediaPlayerTotalPlayedTime = 0
var audioBookMediaPlayerState = mediaPlayerStateNotStarted

const val mediaPlayerActionKeyValue = "MediaPlayerActionKeyValue"
const val IntentFrom = "MediaPlayerIntentFrom"
const val IntentTiming = "MediaPlayerLastPlayedTiming"

/**
 * Key for the stored FCM device token. Changing the string makes a token stored under the old key
 * unreadable.
 */
const val PrefFCMDeviceToken = "PrefFCMDeviceTokenV4"

const val isTestAds = false

/**
 * Ad unit id used by showBanner when it creates each AdView.
 */
fun getAdIdBanner(): String {
    return "YOUR_BANNER_AD_UNIT_ID"
}

fun getAdIdNative(): String {
    return "YOUR_NATIVE_AD_UNIT_ID"
}

val adIdInterstitial: String get() {
    return "YOUR_INTERSTITIAL_AD_UNIT_ID"
}

val adIdRewarded: String get() {
    return ""
}

const val PrefLastReadSectionId = "LastReadSectionId"
const val PrefLastReadBookId = "LastReadBookId"
const val PrefLastReadChapterId = "LastReadChapterId"
const val PrefLastReadPageId = "LastReadPageId"

const val PrefLastReadBackground = "LastReadBackground"
const val PrefLastReadFontSize = "LastReadFontSize"
const val PrefLastReadFontFace = "LastReadFontFace"
const val PrefLastReadOrientation = "LastReadOrientation"

const val PrefReaderBookmarks = "PrefReaderBookmarks"

/**
 * Appends one entry to the "~~"-joined shelf string; a first entry gets no leading separator.
 * Example: stored "1001~1~1~0~0~2~0~false" plus book 1006 becomes
 * "1001~1~1~0~0~2~0~false~~1006~1~1~0~0~2~0~false". The id is not checked against existing
 * entries, so a second call for the same book appends a second entry.
 */
fun updateShelf(app: ReaderApplication, bookData: BookData) {
    val appPrefs = app.getSharedPreferences(AppPref, Context.MODE_PRIVATE)
    var storeShelfBooks: String = appPrefs.getString(PrefStoreShelfBooks, "")!!
    // isNotBlank means a stored value of only whitespace gets no separator. That whitespace stays
    // in front of the new entry.
    storeShelfBooks = storeShelfBooks + (if (storeShelfBooks.isNotBlank()) "~~" else "") +
        "${bookData.id}~1~1~0~0~2~0~false"

    val editor = appPrefs.edit()
    editor.putString(PrefStoreShelfBooks, storeShelfBooks)
    // apply() writes asynchronously, but the new string is visible to later reads from the same
    // SharedPreferences object straight away.
    editor.apply()
}

/**
 * Same append logic as updateShelf, with the same default fields after the id, but it writes to
 * the audio shelf key.
 */
fun updateAudioShelf(app: ReaderApplication, bookData: BookData) {
    val appPrefs = app.getSharedPreferences(AppPref, Context.MODE_PRIVATE)
    var storeAudioShelfBooks: String = appPrefs.getString(PrefAudioShelfBooks, "")!!
    storeAudioShelfBooks = storeAudioShelfBooks + (if (storeAudioShelfBooks.isNotBlank()) "~~" else "") +
        "${bookData.id}~1~1~0~0~2~0~false"

    val editor = appPrefs.edit()
    editor.putString(PrefAudioShelfBooks, storeAudioShelfBooks)
    editor.apply()
}

/**
 * Hides the system bars to give the reader a full screen. Which API is used depends on the Android
 * version, as below.
 */
fun AppCompatActivity.hideSystemNavigationBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and above, swiping from the edge shows the bars temporarily and the navigation
        // bar is colored black. If insetsController is null, nothing is changed.
        window.insetsController?.let {
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            window.setNavigationBarColor(this.getColor(R.color.colorBlack))
            it.hide(WindowInsets.Type.systemBars())
        }
    } else {
        // Below API 30, the deprecated flags hide the navigation and status bars. The system
        // clears these flags when the user interacts with the screen, so the bars can return.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}

/**
 * The result is truncated, not rounded. Example: 10 dp at density 2.75 gives 27.5, which becomes
 * 27 px.
 */
fun Activity.dpToPixel(dp: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
}

/**
 * Divides by scaledDensity, which includes the user's font scale. Example: 42 px with a
 * scaledDensity of 3.0 gives 14 sp.
 */
fun pixelsToSp(activity: Activity, context: Context, px: Float): Float {
    return px / context.resources.displayMetrics.scaledDensity
}

/**
 * Formats a two-digit day and month and a four-digit year separated by slashes. It uses the
 * default time zone and locale and builds a new SimpleDateFormat on each call.
 */
fun getDisplayStringWithSlash(date: Date): String =
    SimpleDateFormat("dd/MM/yyyy").format(date)

/**
 * Integer division drops leftover milliseconds, and minutes are not capped at 59. Example: 125000
 * gives 125 s, which is "02:05", and 3725000 gives 3725 s, which is "62:05".
 */
fun milliSecondsToMinutesAndSeconds(duration: Int): String {
    val totalSeconds = duration / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "${String.format("%02d", minutes)}:${String.format("%02d", seconds)}"
}

const val PackagedBookId = 1006


/**
 * isNull is true both for a missing key and for an explicit JSON null, so both cases return the
 * default. Any other value is returned as stored, with its type unchanged.
 */
fun JSONObject.defaultIfNotFound(argumentName: String, default: Any): Any? {
    if (!this.isNull(argumentName))
        return this.get(argumentName)
    return default
}

/**
 * Each element is read with getInt. An element that cannot be read as an int throws JSONException,
 * and an empty array gives an empty result.
 */
fun JSONArray.intArray(): Array<Int> {
    val list = ArrayList<Int>()

    for(i in 0 until this.length()) {
        list.add(this.getInt(i))
    }

    return list.toTypedArray()
}

/**
 * A missing key gives an empty array instead of an error. A key holding something other than a
 * JSON array still throws from getJSONArray.
 */
fun JSONObject.getIntArray(argument: String): Array<Int> {
    val list = ArrayList<Int>()

    if(this.has(argument)) {
        val jsonArray = this.getJSONArray(argument)
        for(i in 0 until jsonArray.length()) {
            list.add(jsonArray.getInt(i))
        }
    }

    return list.toTypedArray()
}

/**
 * Same rules as getIntArray, except that getString converts non-string elements to their text form
 * rather than failing.
 */
fun JSONObject.getStringArray(argument: String): Array<String> {
    val list = ArrayList<String>()

    if(this.has(argument)) {
        val jsonArray = this.getJSONArray(argument)
        for(i in 0 until jsonArray.length()) {
            list.add(jsonArray.getString(i))
        }
    }

    return list.toTypedArray()
}

/**
 * Puts each pair into this object and returns it, so calls can be chained. A repeated name
 * overwrites the earlier value, and a null value removes any existing mapping for that name.
 */
fun JSONObject.arguments(values: Map<String, Any?>): JSONObject {
    values.forEach {(name, value) ->
        this.put(name, value)
    }
    return this
}
