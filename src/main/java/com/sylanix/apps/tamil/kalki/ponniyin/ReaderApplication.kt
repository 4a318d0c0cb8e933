/*
 * Holds process-wide reader state and wraps one private SharedPreferences file that stores flags,
 * counters, shelf and bookmark records, playback positions and speeds. onCreate caches the
 * ads-removed flag and a 12-hour reward window, then registers the audio book notification
 * channel. Store data flows from loadJSONFile, which parses a JSON file in internal storage, into
 * loadStoreJSON, which rebuilds storeData's categories with the user's shelf always at index 0.
 * bookDownloaded, searchStore, setBookData and setAudioBookData then work on those categories, so
 * they see nothing useful until loadStoreJSON has run. Shelf and bookmark lists are stored as
 * records joined by "~~", each holding fields joined by "~".
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import androidx.multidex.MultiDex
import com.sylanix.apps.tamil.kalki.ponniyin.data.AppData
import com.sylanix.apps.tamil.kalki.ponniyin.data.AudioBookmarkData
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookMeta
import com.sylanix.apps.tamil.kalki.ponniyin.data.CategoryData
import com.sylanix.apps.tamil.kalki.ponniyin.data.ReaderBookmarkData
import com.sylanix.apps.tamil.kalki.ponniyin.data.StoreData
import com.sylanix.apps.tamil.kalki.ponniyin.notif.BootReceiver
import com.sylanix.apps.tamil.kalki.ponniyin.notif.NotificationReceiver
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import kotlin.io.use

class ReaderApplication : Application() {

    /**
     * Computed once in onCreate from the stored reward timestamp; setRewardedTimeStamp only writes
     * the preference, so this field changes later only through direct assignment.
     */
    var isUserRewarded = false
    /**
     * Set to true by bookDownloaded; nothing in this class sets it back to false.
     */
    var hasBookDownloaded = false

    /**
     * Filled by setAudioBookData with a BookData instance taken from storeData's categories.
     */
    var audioBookData: BookData? = null

    /**
     * Filled by setBookData in the same way as audioBookData, from storeData's categories.
     */
    var bookData: BookData? = null
    /**
     * Its categories list is cleared and refilled by every call to loadStoreJSON.
     */
    val storeData: StoreData = StoreData()

    /**
     * Kept only in memory; saveFavoriteArticles and loadFavouriteArticles move it to and from the
     * preferences as a "##"-joined string.
     */
    var favoriteArticles = mutableSetOf<String>()

    /**
     * In-memory copy of the ADS_REMOVED preference, read in onCreate and set again by
     * setAdsRemoved.
     */
    var adsRemoved = false

    /**
     * The channel id is also the id given to createNotificationChannel; the other strings are
     * fixed literals, some exposed as vals and some through getter functions that return the same
     * text on every call.
     */
    val audioBookChannelId = "audioBookChannelId"
    fun getAudioBookControlPlayPause() = "ActionPlay"
    val audioBookControlStop = "ActionStop"
    val audioBookControlPlaybackSpeed = "ActionSetPlaybackSpeed"
    val audioBookControlSeeking = "ActionSeekMediaPlayer"

    val audioBookControl30SBackWard = "Action30SecondsBackWard"
    val audioBookControl30SForward = "Action30SecondsForWard"
    fun getAudioBookControlPlayNext() = "ActionPlayNext"
    fun getAudioBookControlPlayPrevious() = "ActionPlayPrevious"

    fun getAudioBookControlPlayNewChapter() = "ActionPlayNewChapter"

    val audioBookControlInitMediaData = "ActionInitMediaData"

    fun getAudioBookIntentFromLaunch() = "IntentFromLaunch"
    val audioBookIntentFromBookReader = "IntentFromBookReader"
    val audioBookIntentFromNotification = "IntentFromNotification"
    val audioBookIntentFromBookMark = "IntentFromBookMark"

    /**
     * Reads the ads flag before anything else so later code can rely on adsRemoved, and creates
     * the notification channel early, before any audio notification can be posted.
     */
    override fun onCreate() {
        super.onCreate()
        adsRemoved = isAdsRemoved()
        createNotificationChannel()
        // The window is 12 * 60 * 60 * 1000 = 43,200,000 ms. A timestamp saved 11 hours ago gives
        // true; the default timestamp of 0 gives a huge difference and so false.
        isUserRewarded =
            (Calendar.getInstance().timeInMillis - getRewardedTimeStamp()) < 12 * 60 * 60 * 1000
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installs the secondary dex files as soon as the base context is attached, before
        // onCreate or any other class loading can need them.
        MultiDex.install(this)
    }

    var isAdsbreak = true

    /**
     * Counts calls and decides whether a rating prompt may show. After an upgrade the counter is
     * set to 1 and false is returned. Within the same version the counter goes 1 -> 2 (false),
     * then at 2 it is reset to 0 and true is returned, then 0 -> 1, 1 -> 2, and so on, so true
     * comes on every third call while the user has neither rated nor denied. A fresh install reads
     * a stored version of 0 and takes the upgrade path.
     */
    fun canRatingNowShown(): Boolean {
        val sharePref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val readerAppCurrentVersionNo = sharePref.getInt("PrefAppCurrentVersionNo", 0)
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        // On API 28+ the long version code is truncated to Int; resetRateusParams uses the same
        // formula, so the stored and the compared values match.
        val appVersionNo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode
        if (appVersionNo > readerAppCurrentVersionNo) {
            // resetRateusParams stores the current version, so the next call takes the else
            // branch; the counter it zeroes is then overwritten with 1 by the next line.
            resetRateusParams()
            setTotalTimesPlayed(1)
            resetNotificationPreferences()

        } else {
            val userRated = sharePref.getBoolean("PrefRateUsHasUserRated", false)
            val userDenied = sharePref.getBoolean("PrefRateUsHasUserDenied", false)
            val noOfTimesPlayed = sharePref.getInt("AppTotalTimesOpened", 0)
            // Once the user has rated or denied, the counter keeps rising on each call and this
            // method returns false from then on.
            if (!userRated && !userDenied && noOfTimesPlayed > 1) {
                resetTotalTimesPlayed()
                return true
            }
            setTotalTimesPlayed(sharePref.getInt("AppTotalTimesOpened", 0) + 1)
        }
        return false
    }

    /**
     * Clears the install-date and promo-shown flags; the only caller here is the version-upgrade
     * branch of canRatingNowShown.
     */
    private fun resetNotificationPreferences() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("IS_INSTALL_DATE_RECEIVED", false)
        editor.apply()
        editor.putBoolean("IS_NOTIf_PROMO_SHOWN", false)
        editor.apply()

        editor.apply()
    }

    /**
     * Overwrites the counter that canRatingNowShown reads back from the same key.
     */
    private fun setTotalTimesPlayed(noOfTimes: Int) {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putInt("AppTotalTimesOpened", noOfTimes)
        editor.apply()
        editor.apply()
    }

    fun resetTotalTimesPlayed() {
        setTotalTimesPlayed(0)
    }

    fun setBookmarkResetInformed() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("IS_BOOKMARK_RESET_SHOWN", true)
        editor.apply()
        editor.apply()
    }

    fun setUserRated() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("PrefRateUsHasUserRated", true)
        editor.apply()
        editor.apply()
    }

    fun setUserDenied() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("PrefRateUsHasUserDenied", true)
        editor.apply()
        editor.apply()
    }

    /**
     * Writes the version code, both rating flags and a zero counter in one editor, so all four
     * values are applied together.
     */
    private fun resetRateusParams() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        editor.putInt(
            "PrefAppCurrentVersionNo",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode
        )
        editor.putBoolean("PrefRateUsHasUserRated", false)
        editor.putBoolean("PrefRateUsHasUserDenied", false)
        editor.putInt("AppTotalTimesOpened", 0)
        editor.apply()
        editor.apply()
    }

    fun hasUserShownGestureHelp(): Boolean {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return sharPref.getBoolean("PrefUserShownGesturesHelp", false)
    }

    fun userHasShownGestureHelp() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("PrefUserShownGesturesHelp", true)
        editor.apply()
        editor.apply()
    }

    /**
     * Returns 10 when no store version has been saved; loadStoreJSON sets storeData.version from
     * the JSON but leaves this preference untouched.
     */
    fun getStoreVersionNo(): Int {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return sharPref.getInt("PrefStoreVersionNo", 10)
    }

    fun setStoreVersionNo(version: Int) {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putInt("PrefStoreVersionNo", version)
        editor.apply()
        editor.apply()
    }

    /**
     * Read only once, in onCreate; afterwards the adsRemoved field is the value in use.
     */
    private fun isAdsRemoved(): Boolean {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return sharPref.getBoolean("ADS_REMOVED", false)
    }

    /**
     * Updates the cached field as well as the preference so the change is visible without a
     * restart.
     */
    fun setAdsRemoved() {
        adsRemoved = true
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("ADS_REMOVED", true)
        editor.apply()
        editor.apply()
    }

    /**
     * Reads the preference on every access rather than caching it.
     */
    val isWhatsNewShown: Boolean
        get() {
            val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getBoolean("PrefWhatsNew", false)
        }

    fun setWhatsNewShown() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("PrefWhatsNew", true)
        editor.apply()
        editor.apply()
    }

    fun getAdsRemovedBannerPref(): Boolean {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return sharPref.getBoolean("ADS_REMOVED_BANNER_CLOSED", false)
    }

    fun setAdsRemovedBannerPref() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("ADS_REMOVED_BANNER_CLOSED", true)
        editor.apply()
        editor.apply()
    }

    /**
     * Counts only Wi-Fi and cellular connections as online; any other transport, or no active
     * network, yields false, as does a missing ConnectivityManager.
     */
    fun isDeviceOnline(): Boolean {
            val connManager: ConnectivityManager? =
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connManager != null) {
                // Below API 23 the older NetworkInfo type check is used, because getActiveNetwork
                // only exists from API 23.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val activeNetwork: NetworkInfo? = connManager.activeNetworkInfo
                    if (activeNetwork != null) { // connected to the internet
                        return activeNetwork.isConnected
                                && (activeNetwork.type == ConnectivityManager.TYPE_WIFI || activeNetwork.type == ConnectivityManager.TYPE_MOBILE)
                    }
                } else {
                    val network = connManager.activeNetwork
                    if (network != null) { // connected to the internet
                        val networkCapabilities =
                            connManager.getNetworkCapabilities(network)
                        // A network whose capabilities cannot be read is treated as offline.
                        return networkCapabilities != null && (networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        ) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    }
                }
            }
            return false
        }

    /**
     * Returns null when the file is absent under filesDir or its text is not a valid JSON object;
     * read errors are thrown as IOException to the caller.
     */
    @Throws(IOException::class)
    fun loadJSONFile(name: String): JSONObject? {
        val file = File("${filesDir.absolutePath}/$name")
        if (file.exists()) {
            val json: String
            val input: InputStream = FileInputStream(file)
            // Closing the reader through use also closes the FileInputStream under it.
            json = input.bufferedReader().use { it.readText() }
            return try {
                JSONObject(json)
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
        return null
    }

    @Throws(JSONException::class)
    fun loadStoreJSON(root: JSONObject) {
        storeData.version = root.getInt("version")

        storeData.categories.clear()

        //BooksCategory
        val books = mutableListOf<BookData>()
        // Each book is parsed once here, so every category that lists the same id holds the same
        // BookData instance; bookDownloaded and searchStore depend on that to spot duplicates.
        var array = root.getJSONArray("Books")
        for (i in 0 until array.length()) {
            val book = BookData()
            book.set(array.getJSONObject(i))
            books.add(book)
        }

        // Libraray Category
        val categoryMine = CategoryData("தங்கள் லைப்ரரி")
        // The shelf keeps the order of ids in the stored shelf string; ids with no matching book
        // in Books are skipped, and an id stored twice adds the book twice.
        for (id in getShelfBookIds()) {
            val book = books.firstOrNull { it.id == id } ?: continue
            categoryMine.pageData.add(book)
        }
        storeData.categories.add(categoryMine)

        //Categories
        array = root.getJSONArray("Categories")
        for (i in 0 until array.length()) {
            val category = array.getJSONObject(i)
            // A category with this exact name is not filled from book_ids; its items are the
            // Promotions entries wrapped as AppData.
            if (category.getString("name") == "கட்டுரைகள்") {
                val articlesCategory = CategoryData("கட்டுரைகள்")
                val promoArray = root.getJSONArray("Promotions")
                for (j in 0 until promoArray.length()) {
                    val promo = promoArray.getJSONObject(j)
                    val appData = AppData()
                    appData.set(promo)
                    articlesCategory.pageData.add(appData)
                }
                storeData.categories.add(articlesCategory)
                continue
            }
            val categoryData = CategoryData()
            categoryData.set(category)

            // Ids with no matching book are skipped through return@forEach, so the category keeps
            // only books that exist in Books.
            category.getIntArray("book_ids").forEach {
                val book = books.firstOrNull { candidate -> candidate.id == it } ?: return@forEach
                categoryData.pageData.add(book)
            }
            storeData.categories.add(categoryData)
        }
        // Promotions is read a second time, so the same promotion entries appear both here and in
        // the special-named category when it is present.
        val appcategory = CategoryData("எமது பிற செயலிகள்")
        val promoArray = root.getJSONArray("Promotions")
        for (j in 0 until promoArray.length()) {
            val promo = promoArray.getJSONObject(j)
            val appData = AppData()
            appData.set(promo)
            appcategory.pageData.add(appData)
        }
        storeData.categories.add(appcategory)
    }

    /**
     * Adds the book to category 0, the shelf, once, however many categories hold it.
     */
    fun bookDownloaded(bookId: Int) {
        hasBookDownloaded = true
        // Relies on loadStoreJSON having put the shelf at index 0; the loop also scans that shelf
        // itself, where a book already present is skipped by the contains check.
        val downloadedBooks: CategoryData = storeData.categories[0]
        //find the book and add it to the first category
        storeData.categories.forEach {
            val book = it.pageData.firstOrNull { entry -> entry is BookData && entry.id == bookId }
            if (book != null && !downloadedBooks.pageData.contains(book)) {
                downloadedBooks.pageData.add(book)
            }
        }
    }

    /**
     * Scans every entry of Books; if several share the id, the last one wins, and if none match, a
     * BookData that was never set is returned rather than null.
     */
    @Throws(JSONException::class)
    fun getBookData(root: JSONObject, bookId: Int): BookData {
        val bookData = BookData()
        val array = root.getJSONArray("Books")
        for (i in 0 until array.length()) {

            val bookJSON = array.getJSONObject(i)
            if (bookJSON.getInt("id") == bookId)
                bookData.set(array.getJSONObject(i))
        }
        return bookData
    }

    /**
     * Seeds the shelf only when the key is absent, so a shelf the user has already emptied, stored
     * as an empty string, is kept.
     */
    fun addPackagedBookToShelf() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        if (!sharPref.contains("StoreShelfBooks")) {
            val stringBuilder = StringBuilder()
            val editor = sharPref.edit()
            // A single record with no "~~", so getShelfBooks and getShelfBookIds each see exactly
            // one entry, and getShelfBookIds parses 1006 from the text before the first "~".
            stringBuilder.append("1006~1~1~0~0~2~0~false")
            editor.putString("StoreShelfBooks", stringBuilder.toString())
            editor.apply()
        }
    }

    /**
     * Splits the stored shelf on "~~" and gives each record to ReaderBookmarkData.setData; an
     * absent or empty value returns an empty array.
     */
    fun getShelfBooks(): Array<ReaderBookmarkData> {
        val bookmarks = mutableListOf<ReaderBookmarkData>()
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val marksData = sharPref.getString("StoreShelfBooks", "") ?: return bookmarks.toTypedArray()
        if (marksData.isEmpty()) return bookmarks.toTypedArray()

        marksData.split("~~").forEach {
            val bookmark = ReaderBookmarkData()
            bookmark.setData(it)
            bookmarks.add(bookmark)
        }
        return bookmarks.toTypedArray()
    }

    /**
     * Keeps only the leading "~" field of each shelf record, parsed as Int; e.g.
     * "1006~1~...~~1010~2~..." gives [1006, 1010].
     */
    fun getShelfBookIds(): Array<Int> {
        val bookmarks = mutableListOf<Int>()
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val marksData = sharPref.getString("StoreShelfBooks", "") ?: return bookmarks.toTypedArray()
        if (marksData.isNotEmpty()) {
            marksData.split("~~").forEach {
                val bookProgress = it.split("~")
                // A leading field that is not a number drops that record instead of throwing.
                bookmarks.add(bookProgress[0].toIntOrNull() ?: return@forEach)
            }
        }
        return bookmarks.toTypedArray()
    }

    /**
     * Same parsing as getShelfBookIds, applied to the separate audio shelf key.
     */
    fun getDownloadedAudioBookIds(): Array<Int> {
        val audioBookmarks = mutableListOf<Int>()
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val audioMarksData =
            sharPref.getString("StoreAudioShelfBooks", "") ?: return audioBookmarks.toTypedArray()
        if (audioMarksData.isNotEmpty()) {
            audioMarksData.split("~~").forEach {
                val bookProgress = it.split("~")
                audioBookmarks.add(bookProgress[0].toIntOrNull() ?: return@forEach)
            }
        }
        return audioBookmarks.toTypedArray()
    }

    /**
     * Checks every BookData in every category and collects those for which hasKeyword is true; the
     * filter lambda appends matches to result as it goes, so results follow the order in which
     * books are first met.
     */
    fun searchStore(keyword: String): Array<BookData> {
        val result = mutableListOf<BookData>()
        storeData.categories.forEach { cat ->
            val res = cat.pageData.filter {
                if (it !is BookData) return@filter false
                // A book already collected from an earlier category is not tested again, so each
                // shared instance appears at most once.
                if (result.contains(it)) return@filter false
                else it.hasKeyword(keyword).also { matches ->
                    if (matches) {
                        result.add(it)
                    }
                }
            }
        }
        return result.toTypedArray()
    }

    /**
     * Parses the reader bookmark preference on each access; an absent or empty value gives an
     * empty array, otherwise one ReaderBookmarkData per "~~" record.
     */
    val readerBookMarks: Array<ReaderBookmarkData>
        get() {
            val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val marksData = sharPref.getString("PrefReaderBookmarks", "")
                ?: return arrayOf<ReaderBookmarkData>()
            val marks: MutableList<ReaderBookmarkData> = ArrayList()
            if (marksData.isEmpty()) {
                return arrayOf<ReaderBookmarkData>()
            }
            val readerBookmarks = marksData.split("~~").toTypedArray()
            for (bookMark in readerBookmarks) {
                val readerBookmarkData = ReaderBookmarkData()
                readerBookmarkData.setData(bookMark)
                marks.add(readerBookmarkData)
            }
            return marks.toTypedArray()
        }


    /**
     * Same record format and empty handling as readerBookMarks, applied to the audio bookmark key
     * and AudioBookmarkData.
     */
    fun getAudioBookMarks(): Array<AudioBookmarkData> {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val marksData = sharPref.getString("PrefAudioBookmarks", "")
            ?: return arrayOf<AudioBookmarkData>()
        val marks: MutableList<AudioBookmarkData> = ArrayList()
        if (marksData.isEmpty()) {
            return arrayOf()
        }
        val audioBookmarks = marksData.split("~~").toTypedArray()
        for (bookMark in audioBookmarks) {
            val audioBookmarkData = AudioBookmarkData()
            audioBookmarkData.setData(bookMark)
            marks.add(audioBookmarkData)
        }
        return marks.toTypedArray()
    }

    /**
     * Every category is scanned and each match overwrites bookData, so the last category holding
     * the id decides; with no match the previous value stays. Since loadStoreJSON shares
     * instances, all matches are normally the same object.
     */
    fun setBookData(bookId: Int) {
        storeData.categories.forEach {
            val books = it.pageData.filter { entry -> entry is BookData && entry.id == bookId }
            if (books.isNotEmpty()) {
                bookData = books[0] as BookData
            }
        }
    }

    /**
     * Follows the same rules as setBookData but writes audioBookData.
     */
    fun setAudioBookData(bookId: Int) {
        storeData.categories.forEach {
            val books = it.pageData.filter { entry -> entry is BookData && entry.id == bookId }
            if (books.isNotEmpty()) {
                audioBookData = books[0] as BookData
            }
        }
    }

    /**
     * Joins the two parts with "/" and checks only that something exists at that path.
     */
    fun hasLocalAssetFile(filePath: String, fileName: String): Boolean {
        return File("$filePath/$fileName").exists()
    }

    /**
     * The book whose id equals PackagedBookId is read from the APK assets; any other book from
     * <filesDir>/<id>/<id>.json. A missing file throws an IOException subclass and bad JSON throws
     * JSONException.
     */
    @Throws(JSONException::class, IOException::class)
    fun loadBookMeta(bookId: Int): BookMeta {
        val bookMeta = BookMeta(bookId)
        val input: InputStream = if (bookId == PackagedBookId) {
            assets.open("$bookId.json")
        } else {
            FileInputStream(File("${filesDir.absolutePath}/$bookId/$bookId.json"))
        }
        val json = input.bufferedReader().use { it.readText() }
        bookMeta.setContent(JSONObject(json))
        return bookMeta
    }

    /**
     * Has no asset branch: audio book metadata is always read from <filesDir>/<id>/<id>.json.
     */
    @Throws(JSONException::class, IOException::class)
    fun loadAudioBookMeta(bookId: Int): BookMeta {
        val bookMeta = BookMeta(bookId)
        val input: InputStream = FileInputStream(File("${filesDir.absolutePath}/$bookId/$bookId.json"))
        val json = input.bufferedReader().use { it.readText() }
        bookMeta.setContent(JSONObject(json))
        return bookMeta
    }

    /**
     * Stores the current time in milliseconds for noOfDaysSinceLastOpened.
     */
    fun setAppOpened() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putLong("AppLastOpenedDate", Date().time)
        editor.apply()
        editor.apply()
    }

    /**
     * Whole days since setAppOpened, rounded down; with no stored time the default is now, giving
     * 0.
     */
    val noOfDaysSinceLastOpened: Int
        get() {
            val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val timestamp = sharPref.getLong("AppLastOpenedDate", Date().time)
            // A day is 86,400,000 ms, so a gap of 47 hours (169,200,000 ms) gives 1.
            return ((Date().time - timestamp) / (24 * 60 * 60 * 1000)).toInt()
        }

    /**
     * Disables BootReceiver and NotificationReceiver through the package manager; this setting
     * persists across restarts, and DONT_KILL_APP keeps the running process alive while it
     * changes.
     */
    fun stopWakeLockService(context: Context) {
        var component = ComponentName(context, BootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            component,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        component = ComponentName(context, NotificationReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Tries the market: scheme first and falls back to the web store URL; if neither resolves to
     * an activity, nothing starts.
     */
    fun openPlayStore(appId: String) {
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
        // Required because the activity is started from the Application context, which is not an
        // Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appId")
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    /**
     * Reads and writes the token under a fixed key; commit writes to disk before the setter
     * returns.
     */
    var fcmDeviceToken: String
        get() {
            val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getString("PrefFCMDeviceTokenV4", "").toString()
        }
        set(newToken) {
            val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putString("PrefFCMDeviceTokenV4", newToken)
            editor.commit()
            editor.apply()
        }

    /**
     * Joins the in-memory set with "##", so an article id containing "##" would split into two
     * entries on reload.
     */
    fun saveFavoriteArticles() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putString("PrefFavoriteArticles", favoriteArticles.joinToString(separator = "##"))
        editor.commit()
        editor.apply()
    }

    /**
     * Adds to the set rather than replacing it. An empty saved string splits into one empty entry,
     * and an absent key leaves the set unchanged.
     */
    fun loadFavouriteArticles() {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val favorites = sharPref.getString("PrefFavoriteArticles", null)
        if (favorites != null) {
            favoriteArticles.addAll(favorites.split("##"))
        }
    }

    fun saveArticleViewFontSize(fontSize: Float) {
        val sharPref: SharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putFloat("PrefArticleFontSize", fontSize)
        editor.commit()
        editor.apply()
    }

    /**
     * Returns 0f when no size has been saved.
     */
    val articleViewFontSize: Float
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getFloat("PrefArticleFontSize", 0f)
        }

    /**
     * Stored under ACTIVITY_OPEN_COUNT, a separate key from articleActivityOpenCount, so the two
     * counters never share a value.
     */
    var activityOpenCount: Int
        get() {
            val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getInt("ACTIVITY_OPEN_COUNT", 0)
        }
        set(count) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putInt("ACTIVITY_OPEN_COUNT", count)
            editor.apply()
            editor.apply()
        }

    val isArticleSeen: Boolean
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getBoolean("IS_ARTICLE_OPENED", false)
        }

    fun setArticleSeen() {
        val sharPref: SharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putBoolean("IS_ARTICLE_OPENED", true)
        editor.apply()
        editor.apply()
    }

    var isArticleViewed: Boolean
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getBoolean("ArticleViewSeen", false)
        }
        set(status) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putBoolean("ArticleViewSeen", status)
            editor.apply()
            editor.apply()
        }
    /**
     * Uses the ActivityOpenCount key, independent of activityOpenCount.
     */
    var articleActivityOpenCount: Int
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getInt("ActivityOpenCount", 0)
        }
        set(count) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putInt("ActivityOpenCount", count)
            editor.apply()
            editor.apply()
        }
    /**
     * Stored as one raw string; this class sets no format, and callers decide how the ids are
     * joined.
     */
    var likedArticles: String
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getString("PrefLikedArticles", "").toString()
        }
        set(likedIds) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putString("PrefLikedArticles", likedIds)
            editor.apply()
            editor.apply()
        }
    var disLikedArticles: String
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getString("PrefDisLikedArticles", "").toString()
        }
        set(dislikedIds) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putString("PrefDisLikedArticles", dislikedIds)
            editor.apply()
            editor.apply()
        }

    /**
     * Channels exist only from API 26, so older versions skip this. IMPORTANCE_LOW posts without
     * sound, and creating a channel with an existing id again does not replace its importance.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioBookChannel = NotificationChannel(
                audioBookChannelId,
                "audio_book_notification",
                NotificationManager.IMPORTANCE_LOW
            )
            audioBookChannel.description = "Audio Book Notification"
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(audioBookChannel)
        }
    }

    /**
     * Audio book speed, kept under its own key apart from mediaPlayerPlayBackSpeed; both default
     * to 1.0f.
     */
    var audioBookMediaPlayerPlaybackSpeed: Float
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getFloat("audioBookPlayBackSpeed", 1.0f)
        }
        set(playBackSpeed) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putFloat("audioBookPlayBackSpeed", playBackSpeed)
            editor.commit()
            editor.apply()
        }

    /**
     * Returns 0 when no audio book has been played.
     */
    var lastPlayedAudioBookId: Int
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getInt("audioBookLastPlayedId", 0)
        }
        set(id) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putInt("audioBookLastPlayedId", id)
            editor.commit()
            editor.apply()
        }

    /**
     * The value is "section-chapter-timing", as written by setAudioBookLastTiming, with "1-1-0"
     * when nothing is stored for this book.
     */
    fun getAudioBookLastTiming(bookId: Int): String? {
        val sharPref: SharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return sharPref.getString("audioBookLastPlayedInfo$bookId", "1-1-0")
    }

    /**
     * One key per book, e.g. book 12, section 2, chapter 5 at 90000 gives key
     * "audioBookLastPlayedInfo12" with value "2-5-90000".
     */
    fun setAudioBookLastTiming(bookId: Int, sectionId: Int, chapterId: Int, timing: Int) {
        val sharPref: SharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putString("audioBookLastPlayedInfo$bookId", "$sectionId-$chapterId-$timing")
        editor.commit()
        editor.apply()
    }

    /**
     * Returns 0 until setRewardedTimeStamp has run, which puts onCreate outside the reward window.
     */
    fun getRewardedTimeStamp(): Long {
        val sharPref: SharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return sharPref.getLong("audioBookRewardedTimeStamp", 0)
    }

    /**
     * Saves the current time; isUserRewarded only picks it up on the next onCreate.
     */
    fun setRewardedTimeStamp() {
        val sharPref: SharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putLong("audioBookRewardedTimeStamp", Calendar.getInstance().timeInMillis)
        editor.commit()
        editor.apply()
    }

    /**
     * Integer division drops any leftover milliseconds and minutes are not wrapped into hours,
     * e.g. 125,500 gives "02:05" and 3,725,000 gives "62:05".
     */
    fun milliSecondsToMinutesAndSeconds(duration: Int): String {
        val seconds = duration / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        val minutesData = String.format("%02d", minutes)
        val remainingSecondsData = String.format("%02d", remainingSeconds)
        return "$minutesData:$remainingSecondsData"
    }

    /**
     * Returns 0 when no media player id has been saved.
     */
    var currentMediaPlayerId: Int
        get() {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getInt("PrefCurrentMediaPlayerId", 0)
        }
        set(id) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putInt("PrefCurrentMediaPlayerId", id)
            editor.commit()
            editor.apply()
        }

    /**
     * One key per audio id, "VoiceOver" plus the id; returns 0 when nothing has been saved for
     * that id.
     */
    fun getLastPlayedTiming(audioId: Int): Int {
        val sharPref = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        return sharPref.getInt("VoiceOver$audioId", 0)
    }

    fun setLastPlayedTiming(audioId: Int, duration: Int) {
        val sharPref: SharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = sharPref.edit()
        editor.putInt("VoiceOver$audioId", duration)
        editor.commit()
        editor.apply()
    }

    /*
     *   MEDIA PLAYER - PLAYBACK SPEED
     */
    var mediaPlayerPlayBackSpeed: Float
        get() {
            // General media player speed under its own key, independent of
            // audioBookMediaPlayerPlaybackSpeed; returns 1.0f when unset.
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            return sharPref.getFloat("PrefCurrenPlaybackSpeed", 1.0f)
        }
        set(playBackSpeed) {
            val sharPref: SharedPreferences =
                getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            val editor = sharPref.edit()
            editor.putFloat("PrefCurrenPlaybackSpeed", playBackSpeed)
            editor.commit()
            editor.apply()
        }
}
