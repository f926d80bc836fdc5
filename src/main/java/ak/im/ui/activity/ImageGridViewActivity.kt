/*
 * Lets the user pick pictures and videos from the device's MediaStore in a grid, browse them by
 * folder through a drop-down popup, preview the choice and return the chosen paths to the caller
 * as an activity result. At startup, getAllAlbum runs on a background thread to build the folder
 * list. The UI thread then checks storage permission and pages in recent images through
 * queryImages, 1000 rows at a time. Scrolling to the bottom of the grid repeats that paging,
 * either for recent pictures or for videos. The folders list, map, imageUris and videoMap are
 * filled at startup or while paging, and they are read later when a folder is chosen or the
 * selection is confirmed. Confirming runs buildSelectedImages on an I/O thread, which resizes
 * GIFs, makes video thumbnails and copies or compresses still images; returnResult then sets the
 * result and finishes, while selection changes arrive through EventBus from the grid adapter and
 * the preview screen.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.R
import ak.im.module.ImageFolder
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.view.ImageDirPopupWindow
import ak.im.ui.view.ImageGridAdapter
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.AkeyChatUtils
import ak.im.utils.BitmapUtil
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tbruyelle.rxpermissions2.Permission
import constant.ActionConstants
import event.PhotoSelectEvent
import gif.GifResizer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Collections
import kotlin.math.max
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import h.ViewUtils

/**
 * 图片选择
 */
class ImageGridViewActivity : SwipeBackActivity(), ImageDirPopupWindow.OnImageDirSelected {


    /**
     * Set from the screen in onCreate and used only to size the folder popup to 70% of the screen
     * height.
     */
    private var screenHeight: Int = 0
    /**
     * Page size for image queries. The load-more check also uses it: when imagePaths.size is an
     * exact multiple of it, the last page came back full and another is requested. For example,
     * 1000 rows gives 1000 % 1000 == 0, so another page is loaded, while 1437 rows leaves 437 and
     * paging stops.
     */
    val imagePageNum = 1000
    /**
     * Counts every row, across all pages, that passed the extension check in queryImages.
     */
    internal var totalCount = 0
    private var gridView: GridView? = null
    private var backView: View? = null
    private var titleView: TextView? = null
    private var rightView: TextView? = null
    private var confirmButton: Button? = null
    /**
     * Maximum number of selectable items handed to the grid adapter. onCreate always overwrites
     * this default, depending on purpose.
     */
    private var imageLimit = 99
    /**
     * Taken from the "purpose" intent extra. It selects the emoticon, QR-code and select-image
     * branches in confirm, in the view setup and in the album query.
     */
    private var purpose: String? = null
    /**
     * Set in selected() just before a disk folder is listed. onFolderLoaded dereferences it with
     * !!, so it must be set before that callback runs.
     */
    private var currentDir: File? = null
    /**
     * File paths of every video loaded so far, in page order. It is the grid data when the
     * all-videos folder is shown, and its size plus needDropSize gives the next video page offset.
     */
    private var videoPaths = mutableListOf<String>()
    private var adapter: ImageGridAdapter? = null
    private var popupWindow: ImageDirPopupWindow? = null

    /**
     * Name of the folder now on screen. It starts as allPicName, is compared against folder names
     * in selected() and in the load-more callback, and becomes the title when nothing is selected.
     */
    private var currentFolder: String? = null
    /**
     * Records the value passed to onImagesLoaded.
     */
    private var loaded = false
    /**
     * Localized names of the two virtual folders, filled in onCreate. They act as map keys, while
     * folders found on disk are keyed by their directory path, so the two kinds of key do not mix.
     */
    var allPicName = ""
    var allVideoName = ""

    /**
     * Folder lookup by key, sharing the same ImageFolder objects as folders, so a count change
     * made through one is seen through the other.
     */
    val map = hashMapOf<String, ImageFolder>()
    /**
     * Absolute image path to its MediaStore content Uri. Only the API 29+ branch of getAllAlbum
     * fills it. Preview uses it to pass Uris, and on API 30+ it is used to copy originals through
     * the content resolver.
     */
    val imageUris = hashMapOf<String, Uri>()
    /**
     * Video file path to its VideoInfo, filled while paging videos. A selected path found here is
     * treated as a video, not an image, in both confirm paths.
     */
    private val videoMap = hashMapOf<String, VideoInfo>()
    /**
     * Scratch list that queryImages clears and refills with only the current page's accepted
     * images. onImagesLoaded appends it to thumbPaths.
     */
    private val videoList = mutableListOf<VideoInfo>()
    /**
     * Every DATA path returned by the image queries, including rows rejected by extension. Its
     * size is therefore the row offset of the next MediaStore page.
     */
    private var imagePaths = mutableListOf<String>()
    /**
     * Entries shown in the folder popup. getAllAlbum adds disk folders and inserts the all-videos
     * entry at position 1; the first non-empty image page appends the recent-pictures entry.
     */
    private val folders = arrayListOf<ImageFolder>()


    /**[AbsListView.OnScrollListener]
    图片滑动事件监听
     */
    class LoadMoreListener(var call: LoadMoreCallback) : AbsListView.OnScrollListener {
        // Acts only when scrolling stops with the last item visible. The first time the bottom is
        // reached at a new position and screen Y, the pair is recorded and one load runs. Another
        // stop at the same position and Y fires again. Any other stop, including one away from the
        // bottom, clears the record to 0/0. For example, stopping at position 999, Y 1800 records
        // the pair and loads; stopping there again loads once more.
        override fun onScrollStateChanged(p0: AbsListView, p1: Int) {
            if (p1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (p0.lastVisiblePosition == p0.count - 1) {
                    //获得GridView最后一个Item的Y坐标
                    val v = p0.getChildAt(p0.childCount - 1)
                    val locat = IntArray(2)
                    v.getLocationOnScreen(locat)
                    val y = locat[1]
                    if (p0.lastVisiblePosition != getLastVisiblePosition && lastVisiblePositionY != y) {
                        //记录已经加载过的position和y
                        getLastVisiblePosition = p0.lastVisiblePosition
                        lastVisiblePositionY = y
                        call.execute()
                        return
                    }
                    if (p0.lastVisiblePosition == getLastVisiblePosition && lastVisiblePositionY == y) {
                        call.execute()
                    }
                }
                getLastVisiblePosition = 0
                lastVisiblePositionY = 0
            }
        }

        // Movement itself is ignored; only the idle state in onScrollStateChanged decides whether
        // more data is loaded.
        override fun onScroll(p0: AbsListView?, p1: Int, p2: Int, p3: Int) {
            //滑动中
        }

        // Position and screen Y of the last item when a load last fired; 0 means nothing is
        // recorded.
        var getLastVisiblePosition = 0
        var lastVisiblePositionY = 0

        // Implemented in initView, where it decides which folder gets another page.
        interface LoadMoreCallback {
            fun execute()
        }
    }



    /**
     * 请求存储权限
     */
    @SuppressLint("CheckResult")
    fun requestStoragePermission() {
        // Without mounted external storage there is nothing to list, so only a toast is shown and
        // no query starts.
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED != state) {
            iBaseActivity.showToast(R.string.no_find_storge)
            return
        }
        // Called with the storage permission name and a message containing the app name, before
        // the grant check below.
        AkeyChatUtils.handlePermissionDenied(
            iBaseActivity,
            iBaseActivity.context.getString(
                R.string.boxtalk_request_store,
                AKApplication.getAppName()
            ),
            "android.permission.WRITE_EXTERNAL_STORAGE",
            true
        )
        // With the permission already held, the next page loads at once. The load-more callback
        // relies on this to fetch further image pages through this same method.
        if (AkeyChatUtils.judgeThePermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            loadImages()
        } else {
            // From API 33 on, media read permissions are requested alongside write. Only the first
            // granted result passes filter/take(1), so the subscriber starts at most one load per
            // request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                iBaseActivity.rxPermissions
                    .requestEach(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .filter { it.granted }.take(1)
                    .subscribe { storagePermissionResult(it) }
            } else {
                iBaseActivity.rxPermissions
                    .requestEach(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .filter { it.granted }.take(1)
                    .subscribe { storagePermissionResult(it) }
            }

        }
    }

    /** Runs for the first granted permission only, so one page load starts. */
    private fun storagePermissionResult(p: Permission) {
        if (p.granted) {
            loadImages()
        }
    }


    /**
     * Looks up the thumbnails table by video id and returns the DATA path of the first row. It
     * returns an empty string when the cursor is null or has no rows. The cursor is closed in both
     * cases.
     */
    private fun queryVideoThumbnail(id: String): String {
        val cursor = contentResolver.query(
            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Thumbnails.DATA), "video_id=$id",
            null, null
        )

        var path = ""

        if (cursor != null && cursor.moveToFirst()) {
            val column_index = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)
            path = cursor.getString(column_index)
        }
        cursor?.close()

        return path

    }


    /**
     * The confirm button starts disabled; refreshView enables and shows it once at least one item
     * is selected.
     */
    private fun initListeners() {
        backView?.setOnClickListener { v -> onBackClick(v) }
        rightView?.setOnClickListener { v -> onConfirmSelection(v) }
        confirmButton?.isEnabled = false
        confirmButton?.setOnClickListener { v -> onConfirmClick(v) }
        findViewById<View>(R.id.imageDirTV).setOnClickListener { v -> onImageDirClick(v) }
    }

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Opens the preview screen for the current selection. An empty or missing selection only shows
     * a toast.
     */
    private fun onConfirmSelection(v: View) {
        val pathList = adapter?.selectedImagePathList
        if (pathList == null || pathList.isEmpty()) {
            iBaseActivity.showToast(R.string.choose_and_picture_preview)
            return
        }
        val videoUrl = arrayListOf<String>()
        val videoThumb = arrayListOf<String>()
        val pathURI = arrayListOf<Uri>()
        // For each selected path that is a video, the video file path and the grid path are added
        // at the same index, keeping videodata and videothumbdata aligned.
        pathList.forEach {
            val videoInfo = videoMap[it]
            if (videoInfo != null) {
                videoUrl.add(videoInfo.filePath)
                videoThumb.add(it)
            }
            // A Uri is added only when one is known, so photodata_uri may be shorter than
            // photodata and is not aligned with it by index.
            imageUris[it]?.let { uri ->
                pathURI.add(uri)
            }
        }

        val intent = Intent(this@ImageGridViewActivity, ImageSelectPreviewActivity::class.java)
        intent.putExtra("purpose", purpose)
        intent.putStringArrayListExtra("photodata", pathList)
        if (pathURI.size > 0) {
            intent.putParcelableArrayListExtra("photodata_uri", pathURI)
        }
        if (videoUrl.size > 0) {
            intent.putStringArrayListExtra("videodata", videoUrl)
            intent.putStringArrayListExtra("videothumbdata", videoThumb)
        }

        intent.putExtra("is_original", findViewById<CheckBox>(R.id.originalBtn).isChecked)
        // The preview result comes back to onActivityResult under request code 17.
        startActivityForResult(intent, 17)
    }

    /**
     * Finishes the selection and returns the chosen files as the activity result. In emoticon
     * mode, a single existing file is returned as-is without compression, or a toast is shown if
     * it exceeds the size limit. Any other emoticon case falls through to the general path below.
     */
    private fun onConfirmClick(v: View) {
        if ("add_emoticon" == purpose) {
            val path = adapter?.selectedImagePathList
            if (path != null && path.size == 1) {
                val file = File(path[0])
                if (file.exists()) {
                    if (file.length() > ActionConstants.EMOTICON_MB) {
                        iBaseActivity.showToast(getString(R.string.emoticon_choose_out));
                    } else {
                        val result = Intent()
                        result.putExtra("add_emoticon", file.absolutePath)
                        setResult(Activity.RESULT_OK, result)
                        finish()
                    }
                    return
                }
            }
        }

        // QR scanning accepts only one image, so a larger selection stops here with a toast.
        if ("select_a_qr_code_img" == purpose) {
            if (adapter!!.selectedImagePathList.size > 1) {
                iBaseActivity.dismissPGDialog()
                iBaseActivity.showToast(getString(R.string.only_a_qr_img_for_scan))
                return
            }
        }


        // The two lists are filled inside buildSelectedImages on the I/O thread and read in
        // returnResult only after observeOn moves the result to the main thread. The progress
        // dialog stays until finish.
        iBaseActivity.showPGDialog(R.string.please_wait)
        val videoUrl = arrayListOf<String>()
        val videoThumb = arrayListOf<String>()
        Observable.just("load")
            .map { buildSelectedImages(videoUrl, videoThumb, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe { returnResult(videoUrl, videoThumb, it) }
    }

    /**
     * Splits the selection three ways: GIFs become shrunken copies, videos fill
     * videoUrl/videoThumb, and still images are returned after copying or compression.
     * compressFiles keeps the selection order. dropFiles marks entries that must skip compression.
     */
    private fun buildSelectedImages(
        videoUrl: ArrayList<String>,
        videoThumb: ArrayList<String>,
        it: String?
    ): ArrayList<String> {
        //需要压缩的文件
        val compressFiles = arrayListOf<String>()
        //跳过压缩
        val dropFiles = arrayListOf<String>()
        // A path that throws here is left out of all three outputs. The finally block still
        // releases the retriever for every path, including those that leave early through
        // return@forEach.
        adapter?.let {
            it.selectedImagePathList?.forEach { path ->
                Log.i("lwxpath", "$path")
                val mediaMetadataRetriever = MediaMetadataRetriever()
                val file = File(path)
                try {
                    if (BitmapUtil.isGifImage(file)) {
                        // For a GIF whose larger side exceeds 150, a 150x150 resized copy is
                        // written to the cache. If resizing fails, the partial output is deleted,
                        // and when no file is left, the original is copied instead. For example,
                        // 400x300 gives 400 > 150 and is resized, while 120x80 is copied
                        // untouched.
                        val zipPath = FileUtil.getGlobalCachePath() + "gif_" + DateUtils.getRightTime() + '_' + file.name
                        val bitmapSize = BitmapUtil.readBitmapSize(file.absolutePath)
                        val size = max(bitmapSize[0], bitmapSize[1])
                        if (size > 150) {
                            val time = DateUtils.getRightTime();
                            try {
                                GifResizer.resizeGif(
                                    FileInputStream(file),
                                    FileOutputStream(File(zipPath)),
                                    150,
                                    150
                                )
                            } catch (t: Throwable) {
                                Log.i("ImageGridViewActivity", "resizeGif failed ,${file.path},reason is ${t.message}")
                                t.printStackTrace()
                                File(zipPath).delete()
                            } finally {
                                Log.i(
                                    "EmoticonManager", "cost time is ${DateUtils.getRightTime() - time},for resize gif"
                                )
                            }
                        }
                        if (!FileUtil.isFileExist(zipPath)) {
                            Log.i("ImageGridViewActivity", "copy file for gif")
                            FileUtil.copyFile(file, zipPath)
                        }
                        // The GIF copy goes into both lists, so it is returned but skipped by the
                        // compression step.
                        dropFiles.add(zipPath)
                        compressFiles.add(zipPath)
                        return@forEach
                    }
                    // Videos are returned by file path and never compressed. When the thumbnail
                    // file for the video is missing, one is made from the frame nearest 1
                    // microsecond: scaled to 480x640 by the retriever on API 27+, or fetched full
                    // size and then zoomed below that.
                    val videoInfo = videoMap[path]
                    if (videoInfo != null) {
                        videoUrl.add(videoInfo.filePath)
                        val videoThumbById = FileUtil.getVideoThumbById(videoInfo.thumbPath, videoInfo.filePath)
                        if (!FileUtil.isFileExist(videoThumbById)) {
                            mediaMetadataRetriever.setDataSource(videoInfo.filePath)
                            ImageUtil.saveBitmapFile(
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                                    mediaMetadataRetriever.getScaledFrameAtTime(
                                        1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 640
                                    )
                                else BitmapUtil.zoomBitmap(mediaMetadataRetriever.getFrameAtTime(1), 480, 640),
                                videoThumbById,
                                Bitmap.CompressFormat.JPEG
                            )
                        }
                        videoThumb.add(videoThumbById)
                        return@forEach
                    }
                    // Only still images that are neither GIFs nor videos reach compression.
                    compressFiles.add(path)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    mediaMetadataRetriever.release()
                }
            }
        }

        // Original quality and QR selection skip compression. From API 30 on, each file with a
        // known content Uri is copied into the cache under a unique name, and that copy is returned
        // instead of the original path.
        if (findViewById<CheckBox>(R.id.originalBtn).isChecked || "select_a_qr_code_img" == purpose) {
            // Only paths with a known Uri are copied. GIF cache copies and paths without an entry
            // in imageUris pass through unchanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {//android 10后的版本，通过uri去拿不到真实路径，无法加载
                val result = arrayListOf<String>()
                compressFiles.forEach {
                    if (imageUris.containsKey(it)) {
                        try {
                            val uri = imageUris[it]
                            // The current result size goes into the name, so two images with the
                            // same file name copied within the same millisecond still get
                            // different names, e.g. T_0_a.jpg and T_1_a.jpg.
                            val tempPath = FileUtil.getGlobalCachePath() + DateUtils.getRightTime() + '_' + result.size + '_' + File(it).name
                            Log.i("ImageGridViewActivity", "tempPath is $tempPath")
                            val tempFile = File(tempPath)
                            tempFile.parentFile?.mkdirs()
                            if (tempFile.exists()) {
                                Log.i("ImageGridViewActivity", "tempPath delete ")
                                tempFile.delete()
                            }
                            // Reads through the content resolver rather than the path, and writes
                            // to the fresh cache path; on any failure the original path is kept.
                            FileUtil.copyFile(contentResolver.openInputStream(uri!!), tempPath)
                            result.add(tempPath)
                        } catch (e: Throwable) {
                            result.add(it)
                            Log.i("ImageGridViewActivity", "copyFile failed,path is $it , reason is ${e.message}")
                        }
                    } else {
                        result.add(it)
                    }
                }
                compressFiles.clear()
                compressFiles.addAll(result)
            }
        } else {
            // Compresses each non-GIF image into the current user's image folder under a
            // time-prefixed name. If the compressed file does not appear, the exception forces the
            // original path to be kept. Each entry is returned in the same order, even one that no
            // longer exists, which is only logged.
            val result = arrayListOf<String>()
            compressFiles.forEach {
                var file = it
                try {
                    if (!dropFiles.contains(file)) {
                        val userMe = UserManager.getInstance().userMe
                        val rightTime = FileUtil.getImagePathByWith(userMe.name) + DateUtils.getRightTime() + '_' + File(it).name;
                        File(FileUtil.getImagePathByWith(UserManager.getInstance().userMe.name)).mkdirs()
                        ImageUtil.compress(file, 1.0, 1.0, rightTime);
                        if (!FileUtil.isFileExist(rightTime)) {
                            throw NullPointerException("file not exist")
                        }
                        file = rightTime
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    Log.i("ImageGridViewActivity", "compress img failed,reason is ${t.message},file is $file")
                }
                if (!FileUtil.isFileExist(file)) {
                    Log.i("ImageGridViewActivity", "send img is not exist,uri is $file")
                }
                result.add(file)
            }
            compressFiles.clear()
            compressFiles.addAll(result)
        }
        return compressFiles
    }

    /**
     * Puts the image paths and both video lists into the result. A list size is never negative, so
     * the video extras are always present, possibly empty, before the activity finishes.
     */
    private fun returnResult(
        videoUrl: ArrayList<String>,
        videoThumb: ArrayList<String>,
        compressFiles: ArrayList<String>
    ) {
        val resultIntent = Intent()
        resultIntent.putStringArrayListExtra("imageUrl", compressFiles)
        if (videoUrl.size >= 0) {
            resultIntent.putStringArrayListExtra("videoUrl", videoUrl)
            resultIntent.putStringArrayListExtra("videoThumbUrl", videoThumb)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Needs popupWindow to exist, which happens only after the first image page has loaded.
     */
    private fun onImageDirClick(v: View) {
        popupWindow!!.setAnimationStyle(R.style.anim_popup_dir)
        popupWindow!!.showAsDropDown(findViewById<RelativeLayout>(R.id.bottomLayout), 0, 0)
    }


    /**
     * Rebuilt after each image page, over the shared folders list, with full width and 70% of the
     * screen height, e.g. 1400 px on a 2000 px screen. This activity handles the popup's folder
     * choice in selected().
     */
    private fun initPopupWindow() {
        popupWindow =
            ImageDirPopupWindow(
                WindowManager.LayoutParams.MATCH_PARENT,
                (screenHeight * 0.7).toInt(), folders,
                LayoutInflater.from(applicationContext).inflate(R.layout.popupwindow_list_layout, null)
            )
        popupWindow!!.setOnImageDirSelected(this)
    }

    /**
     * Case-insensitive extension check. Null gives false, and the last test matches any path
     * ending in "webp", with or without a dot.
     */
    private fun isImageFile(path: String?): Boolean {
        path ?: return false
        val lowerCasePath = path.lowercase()
        return lowerCasePath.endsWith(".jpg") || lowerCasePath.endsWith(".png")
                || lowerCasePath.endsWith(".gif") || lowerCasePath.endsWith(".jpeg") || lowerCasePath.endsWith("webp")
    }

    /**
     * Uses the secure-mode title colors when security mode is on or no login has happened yet,
     * otherwise the normal ones. onCreate registers it for security changes.
     */
    private fun updateTheme() {
        if (AKeyManager.isSecurity() || !AKApplication.isAppHadLogin()) {
            findViewById<View>(R.id.main_head)?.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.sec_title_unpress
                )
            )
            backView?.setBackgroundResource(R.drawable.sec_title_selector)
            rightView?.setBackgroundResource(R.drawable.sec_title_selector)
            titleView?.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color))
            rightView?.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color))
        } else {
            findViewById<View>(R.id.main_head)?.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.unsec_title_unpress
                )
            )
            backView?.setBackgroundResource(R.drawable.unsec_title_selector)
            rightView?.setBackgroundResource(R.drawable.unsec_title_selector)
            titleView?.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color))
            rightView?.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color))
        }
    }

    /**
     * Loads the next image page. The query runs on an I/O thread and its result is delivered on
     * the main thread, where onImagesLoaded hides the progress dialog shown here. Auto-dispose
     * stops delivery once the activity's lifecycle ends.
     */
    private fun loadImages() {
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.showPGDialog(null, getString(R.string.loading_image))
        Observable
            .just("query")
            .map {
                queryImages(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({
                onImagesLoaded(it)
            }, {
                onImagesLoadError(it)
            })
    }

    /**
     * Fetches one page of images newest first, starting at the imagePaths.size offset. API 29+
     * uses Bundle query arguments; older versions append LIMIT offset,count to the sort clause.
     * For example, after 1000 rows the next call asks for rows 1000 to 1999. It always returns
     * true.
     */
    private fun queryImages(it: String): Boolean {
        val now = System.currentTimeMillis();
        videoList.clear()
        val cursor: Cursor?;
        val resolver = contentResolver;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val queryUri = MediaStore.Images.Media.getContentUri("external");
            val queryArgs = Bundle().apply {
                putString(
                    ContentResolver.QUERY_ARG_SQL_SELECTION,
                    MediaStore.Files.FileColumns.MIME_TYPE + " like ? "
                )
                putStringArray(
                    ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    arrayOf("image/%")
                )
                //按照添加时间降序排列
                putStringArray(
                    ContentResolver.QUERY_ARG_SORT_COLUMNS,
                    arrayOf(
                        MediaStore.MediaColumns.DATE_ADDED
                    )
                )
                putInt(
                    ContentResolver.QUERY_ARG_SORT_DIRECTION,
                    ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                )
                //分页
                putInt(
                    ContentResolver.QUERY_ARG_LIMIT,
                    imagePageNum
                )
                putInt(
                    ContentResolver.QUERY_ARG_OFFSET,
                    imagePaths.size
                )
            }
            cursor = resolver.query(
                queryUri, null,
                queryArgs, null
            );
        } else {
            cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media.MIME_TYPE + " like ? ",
                arrayOf("image/%"),
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC LIMIT ${imagePaths.size},${imagePageNum}"
            )
        }
        Log.i("ImageGridViewActivity", "query consume time:${System.currentTimeMillis() - now}")
        // A null cursor throws here and is caught below, leaving the page empty.
        try {
            cursor!!.apply {
                while (moveToNext()) {
                    val long = getLong(getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                    val firstImage = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                    Log.i("ImageGridViewActivity", "lwxsort long is $long,path is $firstImage")
                    val videoInfo = VideoInfo()
                    // Every row is counted before the extension filter, so the next offset stays
                    // at the true MediaStore row position even when rows are skipped.
                    imagePaths.add(firstImage)
                    if (!isImageFile(firstImage)) {
                        Log.i("ImageGridViewActivity", "unSupport type ,ignore")
                        continue
                    }
                    // VideoInfo is reused for images here: thumbPath holds the image path and add
                    // holds DATE_ADDED as text.
                    videoInfo.thumbPath = firstImage
                    videoInfo.add = long.toString()
                    videoList.add(videoInfo)
                    totalCount++
                }
            }
            cursor.close()

        } catch (t: Throwable) {
            Log.d("ImageGridViewActivity", t.message)
            t.printStackTrace()
        }
        // Re-sorts the page newest first by comparing the add text.
        if (videoList.size > 1) {
            videoList.sortWith(Comparator { p0, p1 -> p1!!.add.compareTo(p0!!.add) })
        }
        // The first non-empty page creates the recent-pictures folder, using the newest image as
        // its cover and allImageNum as its count. getAllAlbum has already computed that number
        // because onCreate runs it before this query.
        if (isFirst && videoList.size > 0) {
            isFirst = false;
            val video = videoList[0];//取相册里的第一张图片当默认图
            val e = ImageFolder();
            e.name = allPicName;
            e.firstImagePath = video.thumbPath;
            e.count = allImageNum;
            folders.add(e);
            map[allPicName] = e;
        }
        Log.i("ImageGridViewActivity", "consume time:${System.currentTimeMillis() - now}")
        return true;
    }

    /**
     * Runs on the main thread. It appends the page to thumbPaths, the list the recent-pictures
     * grid was built from, then refreshes the grid and rebuilds the folder popup.
     */
    private fun onImagesLoaded(b: Boolean) {
        loaded = b
        videoList.forEach {
            thumbPaths.add(it.thumbPath)
        }
        iBaseActivity.dismissPGDialog();
        refreshAdapter();
        initPopupWindow();
    }

    /**
     * Only the progress dialog is closed; the grid keeps whatever pages were already loaded.
     */
    private fun onImagesLoadError(t: Throwable) {
        t.printStackTrace();
        iBaseActivity.dismissPGDialog();
    }

    /**
     * Paths shown by the recent-pictures grid. They grow by one page per load and are reused
     * without a new query when that folder is chosen again.
     */
    private var thumbPaths = mutableListOf<String>()

    var isFirst = true

    /**
     * Video rows skipped because their id is not positive or their type is not video. Adding this
     * to videoMap.size keeps the page offset on the true row count: for example, 1000 rows with 3
     * rejected gives 997 + 3 = 1000 for the next offset.
     */
    var needDropSize = 0

    val videoPageNum = 1000
    /**
     * Total image count summed by getAllAlbum. It becomes the count of the recent-pictures folder.
     */
    var allImageNum = 0
    /**
     * Appends one page of videos, newest first, to the given list and to videoMap, starting at
     * offset videoMap.size + needDropSize. Any failure is logged and swallowed, so it always
     * returns true.
     */
    private fun queryVideoList(
        videoList: ArrayList<VideoInfo>,
        now: Long
    ): Boolean {
        try {
            val cursor: Cursor?;
            val resolver = contentResolver;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                val queryUri = MediaStore.Video.Media.getContentUri("external")
                val queryArgs = Bundle().apply {
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SELECTION,
                        MediaStore.Files.FileColumns.MIME_TYPE + " like ? "
                    )
                    putStringArray(
                        ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        arrayOf("video/%")
                    )
                    //按照添加时间降序排列
                    putStringArray(
                        ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        arrayOf(
                            MediaStore.MediaColumns.DATE_ADDED
                        )
                    )
                    putInt(
                        ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                    )
                    //分页
                    putInt(
                        ContentResolver.QUERY_ARG_LIMIT,
                        videoPageNum
                    )
                    putInt(
                        ContentResolver.QUERY_ARG_OFFSET,
                        videoMap.size + needDropSize
                    )
                }
                cursor = resolver.query(
                    queryUri, null,
                    queryArgs, null
                );
            } else {
                cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Images.Media.MIME_TYPE + " like ? ", arrayOf("video/%"),
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC LIMIT ${videoMap.size + needDropSize},$videoPageNum"
                )
            }
            cursor?.use {
                val data = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                val mimeType = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
                val title = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                // An empty cursor adds nothing and leaves the offsets unchanged.
                if (!cursor.moveToFirst()) {
                } else {
                    do {
                        try {
                            val videoInfo = VideoInfo()
                            videoInfo.filePath = cursor.getString(data)
                            videoInfo.mimeType = cursor.getString(mimeType)
                            videoInfo.title = cursor.getString(title)
                            // Any failure reading the date-taken column leaves an empty string.
                            videoInfo.add = try {
                                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
                            } catch (t: Throwable) {
                                ""
                            }
                            // A missing duration becomes an empty string, which formatDuration
                            // turns into an empty result.
                            videoInfo.duration =
                                formatDuration(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)) ?: "")
                            val id = cursor.getLong(idIndex)
                            Log.d("lwx", "id is $id")

                            videoInfo.uri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                id
                            )
                            // The thumbnails table is queried only below API 29; from API 29 on,
                            // the thumbnail path stays empty.
                            val videoThumb =
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                                    getVedioThumbnail(id.toString())
                                } else {
                                    ""
                                }
                            videoInfo.id = id
                            videoInfo.thumbPath = videoThumb
                            // Only rows with a positive id that FileUtil classifies as video are
                            // kept; the rest are counted in needDropSize so paging stays aligned.
                            if (videoInfo.id > 0 && FileUtil.getFileType(videoInfo.filePath, false) == "video") {
                                videoMap[videoInfo.filePath] = videoInfo
                                videoList.add(videoInfo)
                                Log.d("ImageGridViewActivity", videoInfo.toString())
                            } else {
                                needDropSize++
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    } while (cursor.moveToNext())
                    cursor.close()
                }
                Log.i("ImageGridViewActivity", "queryVideo cost time is ${System.currentTimeMillis() - now}")
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.d("ImageGridViewActivity", t.message)
        }
        Log.d("ImageGridViewActivity", "query video size is ${videoList.size}")
        return true
    }

    /**
     * Shows videoPaths in the grid, building the adapter on first use and otherwise refreshing it
     * with the same list and videoMap.
     */
    private fun onVideosLoaded(b: Boolean) {
        iBaseActivity.dismissPGDialog()
        if (adapter == null) {
            adapter = ImageGridAdapter(
                applicationContext,
                videoPaths, R.layout.grid_item, null, true, imageLimit, videoMap
            )
            gridView?.adapter = adapter
        } else {
            Log.i("ImageGridViewActivity", "video path size is ${videoPaths.size}")
            adapter?.refreshData(null, videoPaths, true, videoMap)
        }
    }

    private fun onVideosLoadError(t: Throwable) {
        iBaseActivity.dismissPGDialog()
    }

    /**
     * Returns bare file names from the folder on disk, newest first. onFolderLoaded pairs them
     * with currentDir as the base path.
     */
    private fun listFolderImages(folder: ImageFolder): List<String> {
        val imgList = listImageFiles(folder.dir)
        return imgList
    }

    /**
     * Shows the listed folder, passing its directory as the base path so the adapter receives
     * names, not full paths.
     */
    private fun onFolderLoaded(folder: ImageFolder, imgList: List<String>) {
        popupWindow?.dismiss()
        if (adapter == null) {
            adapter = ImageGridAdapter(
                applicationContext,
                imgList, R.layout.grid_item, currentDir!!.absolutePath, false, imageLimit
            )
            gridView?.adapter = adapter
        } else {
            adapter!!.refreshData(currentDir!!.absolutePath, imgList, false, videoMap)
        }

        findViewById<TextView>(R.id.imageDirTV)?.text = folder.name
    }

    private fun onFolderLoadError(t: Throwable) {
        popupWindow?.dismiss()
    }


    /**
     * Binds the views and installs the load-more callback. Column count and hidden controls depend
     * on screen width and purpose.
     */
    private fun initView() {
        backView = this.findViewById(R.id.tv_title_back)
        titleView = this.findViewById<View>(R.id.image_tv_title_lh) as TextView
        rightView = this.findViewById<View>(R.id.image_btn_right_lh) as TextView
        confirmButton = this.findViewById<View>(R.id.button_confirm) as Button
        val grid = this.findViewById<View>(R.id.image_grid_view) as GridView
        gridView = grid
        grid.setOnScrollListener(LoadMoreListener(object : LoadMoreListener.LoadMoreCallback {

            override fun execute() {
                val folder = map[currentFolder]
                Log.i(
                    "ImageGridViewActivity",
                    "lwx load more ${imagePaths.size}_${videoPaths.size}，size is ${folder?.count},needDropSize is $needDropSize"
                )
                // For the video folder, another page is fetched while loaded plus dropped rows
                // stay below the folder count. For example, with a count of 2500 this gives pages
                // at 0, 1000 and 2000, then stops at 2500.
                if (currentFolder == allVideoName) {
                    if (videoPaths.size + needDropSize < folder!!.count) {
                        queryVideo()
                        return
                    }
                }
                // For recent pictures, a full last page means more may exist, so the permission
                // check runs again; it calls loadImages once access is confirmed. Disk folders are
                // listed whole and never page.
                if (currentFolder == allPicName) {
                    if (imagePaths.size % imagePageNum == 0) {
                        requestStoragePermission()
                        return
                    }

                }
            }

        }))
        // Screens 720 px wide or more get four columns, narrower ones three.
        if (iBaseActivity.getScreenWidth() >= 720) {
            gridView?.numColumns = 4;
        } else {
            gridView?.numColumns = 3
        }
        // QR selection hides the preview button, and plain image selection hides the "original"
        // checkbox.
        if ("select_a_qr_code_img" == purpose) {
            ViewUtils.gone(rightView)
        }
        if (ActionConstants.PURPOSE_SELECT_IMAGE == purpose) {
            ViewUtils.gone(findViewById<CheckBox>(R.id.originalBtn))
        }
    }

    /**
     * Syncs the title and confirm button with the adapter's selection. With nothing selected, the
     * title shows the current folder name and the button is hidden and disabled; otherwise both
     * show the selected count.
     */
    private fun refreshView() {
        val adapter = this.adapter
        if (adapter == null) {
            Log.w("ImageGridViewActivity", "adapter is null")
            return;
        }
        val selectedImagePathList = adapter.selectedImagePathList
        if (selectedImagePathList == null) {
            Log.w("ImageGridViewActivity", "ic_user_selected is null")
            return;
        }
        val selectedCount = selectedImagePathList.size
        if (selectedImagePathList.isEmpty()) {
            titleView!!.text = currentFolder
            confirmButton!!.isEnabled = false
            ViewUtils.gone(confirmButton)
        } else {
            titleView!!.text = getString(R.string.choose_picture_x, selectedCount)
            ViewUtils.visible(confirmButton)
            confirmButton!!.isEnabled = true
            confirmButton!!.text = getString(R.string.ensure_x_x, this.adapter!!.selectedImagePathList.size)
        }
    }

    /**
     * Creates the grid for recent pictures from thumbPaths with no base directory on first load;
     * later loads only notify the existing adapter.
     */
    private fun refreshAdapter() {
        val adapter = this.adapter
        if (adapter == null) {
            this.adapter = ImageGridAdapter(
                applicationContext,
                thumbPaths, R.layout.grid_item, null, true, imageLimit, null
            )
            gridView?.adapter = this.adapter
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Lists image files directly inside the directory by extension, sorted newest first, and
     * returns only their names. A directory that does not exist gives an empty list.
     */
    private fun listImageFiles(path: String): List<String> {
        val files = arrayListOf<File>()
        val result = mutableListOf<String>()
        val directory = File(path)
        if (directory.exists()) {
            directory.listFiles { file: File, filename: String ->
                acceptImageInFolder(
                    file,
                    filename
                )
            }.forEach {
                files.add(it)
            }
            Collections.sort(files, FileModifiedComparator())
            files.forEach {
                result.add(it.name)
            }
        }
        return result
    }


    /**
     * The filter's first argument is the directory being listed, so the directory and name are
     * joined before the extension check.
     */
    private fun acceptImageInFolder(directory: File, filename: String? = null): Boolean {
        val sb = StringBuilder()
        sb.append(directory.absolutePath)
        sb.append(File.separator)
        sb.append(filename)
        return isImageFile(sb.toString())
    }

    /**
     * Sorts files by modification time, newest first. Null or missing files come before existing
     * ones, and two of them compare equal. For example, with a at 200 and b at 100, compare(a, b)
     * gives 100.compareTo(200) = -1, so a comes first.
     */
    class FileModifiedComparator : Comparator<File> {
        override fun compare(lFile: File?, rFile: File?): Int {
            val flt = if (lFile == null || !lFile.exists()) 1 else 0
            val frt = if (rFile == null || !rFile.exists()) 1 else 0
            if (flt != 0 || frt != 0) {
                return if (flt != 0 && frt != 0) {
                    0
                } else if (flt != 0) {
                    -1
                } else {
                    1
                }
            }
            val left: Long = lFile!!.lastModified()
            return rFile!!.lastModified().compareTo(left)
        }
    }

    /**
     * Counts image-extension entries directly in the directory, not in subfolders. A directory
     * that does not exist counts 0.
     */
    private fun countImagesIn(path: String): Int {
        val result = ArrayList<Any>(0)
        val directory = File(path)
        if (directory.exists()) {
            return directory.list { dir, filename ->
                acceptImageInDir(dir, filename)
            }.size
        }
        return 0
    }

    private fun acceptImageInDir(directory: File, filename: String?): Boolean {
        val sb = StringBuilder()
        sb.append(directory.absolutePath)
        sb.append(File.separator)
        sb.append(filename)
        return isImageFile(sb.toString())
    }

    /**
     * Describes one media row. For videos all fields are filled from MediaStore; for images from
     * queryImages only thumbPath and add are used.
     */
    class VideoInfo {
        var uri: Uri? = null
        var id: Long = 0L
        var filePath: String = ""
        var mimeType: String = ""
        var thumbPath: String = ""
        var title: String = ""
        var duration: String = ""
        var add: String = ""

        override fun toString(): String {
            return "VideoInfo(filePath='$filePath', mimeType='$mimeType', thumbPath='$thumbPath', title='$title', duration='$duration', add='$add', uri=$uri, id=$id)"
        }
    }

    /**
     * Turns a millisecond count into HH:MM:SS, padding each part to two digits. For example,
     * "3725000" becomes 3725 s, which is 1 h, 2 min, 5 s, so "01:02:05". Text that is not an
     * integer gives an empty string.
     */
    fun formatDuration(duration: String): String {
        try {
            var du = duration.toInt()
            du /= 1000
            val hour = du / 3600
            val min = du % 3600 / 60
            val second = du % 60
            return ((if (hour.toString().length < 2) "0$hour" else hour).toString() +
                ":" + (if (min.toString().length < 2) "0$min" else min) +
                ":" + if (second.toString().length < 2) "0$second" else second)
        } catch (e: Throwable) {
            e.stackTrace
        }
        return ""
    }


    /**
     * Builds the folder list on a background thread before the first image page loads. On API 29+,
     * each image row is grouped by the directory part of its path, counted into that folder and
     * into allImageNum, and its Uri is stored in imageUris. For example, /sdcard/DCIM/Camera/a.jpg
     * counts toward the folder keyed /sdcard/DCIM/Camera. Older versions get one row per bucket
     * and count images by listing each directory.
     */
    fun getAllAlbum() {
        val now = System.currentTimeMillis()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            try {
                val resolver = contentResolver;
                val queryUri = MediaStore.Images.Media.getContentUri("external");
                val queryArgs = Bundle().apply {
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SELECTION,
                        MediaStore.Files.FileColumns.MIME_TYPE + " like ? "
                    )
                    putStringArray(
                        ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        arrayOf("image/%")
                    )
                }
                val cursor = resolver.query(
                    queryUri, null,
                    queryArgs, null
                );
                cursor?.use {
                    val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                    val buckindex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    val displayName = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    val dataPath = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    while (cursor.moveToNext()) {
                        val image_id = cursor.getLong(idIndex);
                        //文件夹的名字
                        val bucketDisplayName = cursor.getString(buckindex);
                        //文件的名字
                        val fileDisplayName = cursor.getString(displayName);
                        //图片的uri
                        val image_path = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_id);
                        //拿到全路径
                        val filePath = cursor.getString(dataPath)
                        // A missing or empty bucket name is shown as "root". The map key is still
                        // the directory path, so two buckets with the same name stay separate.
                        val m_dirName = if (bucketDisplayName.isNullOrEmpty() || bucketDisplayName.isEmpty()) {
                            "root"
                        } else bucketDisplayName;
                        Log.i("ImageGridViewActivity", "image filePath is $filePath")
                        val m_key = filePath.substring(0, filePath.lastIndexOf("/"));
                        Log.i("ImageGridViewActivity", "image album is $m_key")
                        var m_albumModel: ImageFolder? = map[m_key];
                        if (m_albumModel == null) {
                            m_albumModel = ImageFolder();
                            m_albumModel.setFirstImagePath(filePath);
                            m_albumModel.dir = m_key;
                            m_albumModel.name = m_dirName;
                            folders.add(m_albumModel);
                            map[m_key] = m_albumModel;
                        }
                        m_albumModel.count = m_albumModel.count + 1
                        allImageNum++
                        if (filePath.isNotEmpty()) {
                            imageUris[filePath] = image_path
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.i("ImageGridViewActivity", "MediaStore query image Album failed,reason is ${e.message}")
                e.printStackTrace()
            }
            try {
                // The all-videos entry is skipped for plain image selection. Otherwise its cover
                // is the first video row and its count is the video row total. Inserting at
                // position 1 needs at least one folder already in the list, or the insert throws
                // and the catch below drops the entry.
                if (ActionConstants.PURPOSE_SELECT_IMAGE != purpose) {
                    Log.i("ImageGridViewActivity", "query video now")
                    val resolver = contentResolver;
                    val queryUri = MediaStore.Video.Media.getContentUri("external");
                    val queryArgs = Bundle().apply {
                        putString(
                            ContentResolver.QUERY_ARG_SQL_SELECTION,
                            MediaStore.Files.FileColumns.MIME_TYPE + " like ? "
                        )
                        putStringArray(
                            ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                            arrayOf("video/%")
                        )
                        putStringArray(
                            ContentResolver.QUERY_ARG_SORT_COLUMNS,
                            arrayOf(
                                MediaStore.MediaColumns.DATE_ADDED
                            )
                        )
                    }
                    val queryVideoCursor = resolver.query(
                        queryUri, null,
                        queryArgs, null
                    )
                    if (queryVideoCursor != null && queryVideoCursor.moveToFirst()) {
                        val videoInfo = VideoInfo();
                        val cursor = queryVideoCursor
                        videoInfo.filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                        Log.d("ImageGridViewActivity", "new thumn url is ${videoInfo.filePath}")
                        val e = ImageFolder();
                        e.name = allVideoName;
                        e.firstImagePath = videoInfo.filePath;
                        folders.add(1, e);
                        map[allVideoName] = e;
                        //视频总数
                        val count = queryVideoCursor.count
                        e.count = count
                    }
                    queryVideoCursor?.close()
                }
            } catch (t: Throwable) {
                t.printStackTrace();
            }
        } else {
            try {
                // The closing parenthesis inside the selection string, with the opening one after
                // "group by", makes the query return one row per bucket instead of one row per
                // image.
                val mMediaCursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA),
                    MediaStore.Files.FileColumns.MIME_TYPE + " like ? ) group by " + "(" +
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    arrayOf("image/%"),
                    null
                );
                while (mMediaCursor!!.moveToNext()) {
                    //查询数据
                    val firstImage = mMediaCursor.getString(mMediaCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (!isImageFile(firstImage)) {
                        Log.w("ImageGridViewActivity", "we think it is not image:$firstImage")
                        continue;
                    }
                    //文件夹名，不带全名
                    var dirName = mMediaCursor.getString(mMediaCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    val m_Key = firstImage.substring(0, firstImage.lastIndexOf("/"));
                    Log.i("ImageGridViewActivity", "lwx test $dirName");
                    if (dirName == null || dirName.isEmpty()) {
                        dirName = "root";
                    }
                    var m_Obj = map[m_Key];
                    if (m_Obj == null) {
                        m_Obj = ImageFolder();
                        m_Obj.firstImagePath = firstImage;//把第一张图设为默认图
                        m_Obj.dir = m_Key;//相应的值
                        m_Obj.name = dirName;
                        // The count comes from listing the directory on disk and is added to
                        // allImageNum only once per folder.
                        m_Obj.count = countImagesIn(m_Obj.dir)//计算这个文件夹里的图片数量
                        folders.add(m_Obj);
                        map[m_Key] = m_Obj;
                        allImageNum += m_Obj.count;
                    }
                }

                mMediaCursor.close();

                if (ActionConstants.PURPOSE_SELECT_IMAGE != purpose) {
                    Log.i("ImageGridViewActivity", "query video now")
                    // Requests only the newest video, which becomes the cover of the all-videos
                    // entry inserted at position 1.
                    val queryVideoCursor = contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Images.Media.MIME_TYPE + " like ? ", arrayOf("video/%"),
                        MediaStore.Files.FileColumns.DATE_ADDED + " DESC LIMIT 0,1"
                    );

                    queryVideoCursor?.apply {
                        if (queryVideoCursor.moveToFirst()) {
                            do {
                                val videoInfo = VideoInfo()
                                videoInfo.filePath =
                                    queryVideoCursor.getString(queryVideoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
                                Log.d("lwx", "new thumn url is ${videoInfo.filePath}")
                                val e = ImageFolder();
                                e.name = allVideoName;
                                e.firstImagePath = videoInfo.filePath;
                                folders.add(1, e);
                                map[allVideoName] = e;
                            } while (queryVideoCursor.moveToNext())
                        }
                        queryVideoCursor.close()
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace();
            }

        }
        Log.i("ImageGridViewActivity", "lwx cost time is ${System.currentTimeMillis() - now}")
    }


    /**
     * Wraps the thumbnail query so that any failure gives an empty path instead of stopping the
     * video page.
     */
    fun getVedioThumbnail(id: String): String {
        try {
            return queryVideoThumbnail(id)
        } catch (e: Throwable) {
            e.printStackTrace();
            return ""
        }
    }

    /**
     * Handles the preview screen's answer. When the preview sends back the "add_emoticon" marker,
     * the confirm button is clicked again so onConfirmClick runs; any other OK result is passed
     * straight through and the activity finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 17) {
                if ("add_emoticon" == data?.getStringExtra("add_emoticon")) {
                    confirmButton?.performClick()
                } else {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imagegridview)
        screenHeight = iBaseActivity.getScreenHeight()

        val intent = intent
        if (intent != null) {
            purpose = intent.getStringExtra("purpose")
        }

        imageLimit = AKCAppConfiguration.imgMsgMultiLimit()

        // Emoticon mode allows 0, plain image selection takes "maxNum" from the intent with a
        // default of 8, and every other purpose uses the app's multi-image limit.
        if (purpose != null) {
            imageLimit =
                    when {
                        "add_emoticon" == purpose -> 0
                        ActionConstants.PURPOSE_SELECT_IMAGE == purpose -> intent.getIntExtra("maxNum", 8)
                        else -> AKCAppConfiguration.imgMsgMultiLimit()
                    }
        }

        // The two virtual folder names must exist before initView and the album query, which use
        // them as map keys and for comparisons.
        allPicName = getString(R.string.picture_recently)
        allVideoName = getString(R.string.video_msg_x)
        currentFolder = allPicName

        register()
        initView()
        initListeners()
        iBaseActivity.registerSecurityChangedListener {
            updateTheme()
        }

        iBaseActivity.showPGDialog(null, getString(R.string.loading_image))
        // getAllAlbum finishes before the permission check starts the first image page, so
        // allImageNum, map and imageUris are already filled when queryImages reads them.
        doAsync {
            getAllAlbum()
            uiThread {
                requestStoragePermission()
            }
        }
    }

    /**
     * Unregisters from EventBus, matching register in onCreate, and closes any progress dialog
     * still shown.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregister()
        iBaseActivity.dismissPGDialog()
    }

    /**
     * Applies the selection made in the preview screen. Checked photos become the adapter's
     * selection by original path, and the "original" checkbox follows the first photo's flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotoSelectEvent) {
        val list = event.photos
        val selected = arrayListOf<String>()
        list.forEach {
            if (it.isChecked) {
                selected.add(it.originalPath)
            }
        }
        if (list.size > 0) {
            findViewById<CheckBox>(R.id.originalBtn).isChecked = list[0].isSource
        }
        adapter?.setSelectedImage(selected)
        adapter?.notifyDataSetChanged()
        refreshView()
    }


    /**
     * Loads the next video page into a fresh list on an I/O thread. On the main thread, its paths
     * are appended to videoPaths before the grid is refreshed, so each call extends the list
     * already on screen.
     */
    fun queryVideo() {
        val now = System.currentTimeMillis()
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.showPGDialog(null, getString(R.string.loading_image))
        val videoList = arrayListOf<VideoInfo>()
        Observable
            .just("query")
            .map {
                queryVideoList(videoList, now)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({
                videoList.forEach { info ->
                    videoPaths.add(info.filePath)
                }
                onVideosLoaded(it)
            }, {
                onVideosLoadError(it)
            })
    }


    companion object

    /**
     * Subscribes both onEventMainThread handlers; unregister must be called in onDestroy.
     */
    fun register() {
        EventBus.getDefault().register(this)
    }

    /**
     * Called by the popup when a folder is picked. Picking the current folder only closes the
     * popup. Recent pictures reuse the loaded thumbPaths, while the all-videos entry fetches the
     * next video page on each pick. Any disk folder is listed from disk on an I/O thread.
     * refreshView runs first so that an empty selection shows the new folder name as the title.
     */
    override fun selected(folder: ImageFolder) {
        if (currentFolder == folder.name) {
            popupWindow?.dismiss();
            return;
        }
        currentFolder = folder.name;
        refreshView();

        if (allPicName == folder.name) {
            adapter?.refreshData(null, thumbPaths, true, videoMap)
            findViewById<TextView>(R.id.imageDirTV)?.text = folder.name
            popupWindow?.dismiss()
            return
        }
        if (allVideoName == folder.name) {
            queryVideo()
            findViewById<TextView>(R.id.imageDirTV)?.text = folder.name
            popupWindow?.dismiss()
            return
        }
        currentDir = File(folder.dir)
        Observable
            .just(folder)
            .map {
                listFolderImages(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({
                onFolderLoaded(folder, it)
            }, {
                onFolderLoadError(it)
            })
    }

    /**
     * Must be called once for each register call.
     */
    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Posted by the grid adapter when the selection changes; only the title and confirm button are
     * updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ImageGridAdapter.SelectedChangedEvent) {
        refreshView()
    }

}
