/*
 * Implements a chat input bar: once inflated it binds its child views, loads emoji data, and
 * builds a paged emoji panel with a dot indicator. There are three panel tabs: character emoji in
 * seven columns, tag-style emoji in six columns, and custom emoticons in five columns. Every panel
 * rebuild follows the same order: a build step refills faceGrids (and faceAdapters for the first
 * two tabs), buildPageIndicator adds one dot per grid, and setupPager installs the pages and
 * resets currentPage, so the three lists stay index-aligned. Clicks on the emoji button, the add
 * button and the text field open one of the face, more and voice panels and hide the others.
 * refreshInputBar turns chatType bit flags into send-bar visibility, enabled controls and hint
 * text. A bot menu, set up through initMenu, swaps the input row for menu items and back, tracked
 * by menuOpen.
 */
package ak.im.ui.view

import ak.im.module.AKBot
import ak.im.module.AKTopic
import ak.im.module.ChatEmoji
import ak.im.module.Emoticon
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EmoticonManager
import ak.im.ui.activity.ActivityBaseApi
import ak.im.ui.activity.EmoticonManagerActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DensityUtils
import ak.im.utils.EmotionDataUtil
import ak.im.utils.EventBusHelper
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.MessageHelper
import ak.im.utils.ScreenUtil
import ak.im.utils.StringUtils
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONArray
import container.ContainerDialog
import event.EmptyEmoticonEvent
import event.ToastEventFactory
import io.reactivex.Observable
import org.jetbrains.anko.doAsync
import constant.ActionConstants
import rx.TopicObserver
import h.ViewUtils
import ak.im.R

/**
 * <p/>
 * 表情，语音，更多等交互图层
 */
class FaceRelativeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle), AdapterView.OnItemClickListener, View.OnClickListener, ContainerDialog {
    /**
     * restoreInputBar makes this visible only when the input text is empty and shows sendBtn
     * instead otherwise. disableInputControls disables it and fades it to half alpha.
     */
    internal var addMoreBtn: ImageView? = null
    /**
     * Its clicks reach onClick, which toggles faceView after closing the keyboard and hiding the
     * voice and more panels.
     */
    private var emojiBtn: ImageView? = null
    private var imageSmlBtn: ImageView? = null
    private var photoSmlBtn: ImageView? = null
    private var videoSmlBtn: ImageView? = null
    private var destroyBtn: ImageView? = null
    private var noshotBtn: ImageView? = null
    /**
     * updateTopics sets its height: wrap content for three or fewer topics, a fixed dimension for
     * more.
     */
    private var topicView: RecyclerView? = null
    private var voiceLayout: View? = null
    private var onlyReadBtn: ImageView? = null
    /**
     * Made visible by showSendBar and hidden by hideSpecialViews, so refreshInputBar's branches
     * decide whether the send row shows.
     */
    private var sendLayout: View? = null
    internal var sendBtn: Button? = null
    private var sendPlusLayout: RelativeLayout? = null
    /**
     * refreshInputBar sets its visibility and text from the chat-mode flags. Every branch of that
     * method that returns early shows it.
     */
    private var groupModeHint: TextView? = null
    private var smallToolBar: View? = null
    /**
     * Created on the first updateTopics call and only refreshed on later calls.
     */
    private var topicAdapter: TopicAdapter? = null
    /**
     * Read only when topicAdapter is first created, so it reaches the adapter only if
     * setTopicClickListener runs before the first updateTopics call.
     */
    private var topicClickListener: View.OnClickListener? = null
    /**
     * Bot menu JSON. showBotMenu and restoreInputBar only log a warning when it is null or has no
     * entries.
     */
    private var menuData: JSONArray? = null
    private var menuBtn: ImageView? = null
    private var voiceBtn: ImageView? = null
    val satelliteSignalListener: View.OnClickListener? = null
    val satelliteInfoListener: View.OnClickListener? = null
    val satelliteSendListener: View.OnClickListener? = null
    val satelliteAutoSendListener: View.OnClickListener? = null
    /**
     * Set through setActivityContext. While it is null, closeInput only logs, and sendEmoticon
     * skips the progress dialog.
     */
    internal var activity: Activity? = null
    /**
     * Its tag holds the last list stored by loadFaceList or loadEmotionList. loadFaceData reads
     * the tag back when faceList is empty.
     */
    private var viewPager: ViewPager? = null
    private var menuDivider: View? = null
    /**
     * 当前表情面板（0：字符表情，1：标签表情，2：自定义表情）
     */
    private var panelMode: Int = 0
    /**
     * One GridView per page, rebuilt from scratch on every panel switch. setupPager wraps it in a
     * PagerAdapter, and pointViews is built with the same count so page index and dot index match.
     */
    private var faceGrids: ArrayList<View>? = null
    private var pageIndicator: LinearLayout? = null
    /**
     * 装点点的集合
     */
    private var pointViews: ArrayList<ImageView>? = null
    /**
     * Pages of character emoji for the seven-column panel, filled by loadFaceList or recovered by
     * loadFaceData.
     */
    private var faceList: List<List<ChatEmoji>>? = null
    /**
     * Pages for the six-column panel, which uses span mode and inserts tag text.
     */
    private var emoticonList: List<List<ChatEmoji>>? = null
    /**
     * 表情选择面板
     */
    private var faceView: View? = null
    private var addOperationView: View? = null
    /**
     * Text field that every insert and delete in onItemClick and the bot menu targets. bindViews
     * attaches the topic and send-plus watchers to it.
     */
    private var inputET: ChatTextInputET? = null
    /**
     * Filled only by buildFaceGrids. buildEmoticonPages empties it and uses EmoticonAdapter with
     * its own click handler, so onItemClick's lookup by currentPage only serves the character and
     * tag panels.
     */
    private var faceAdapters: MutableList<FaceAdapter>? = null
    /**
     * 当前表情页
     */
    private var currentPage: Int = 0
    /**
     * Tab button for the character panel. The selected tab is marked with the linegray background
     * and the others with transparent.
     */
    private var emojiImageBtn: ImageButton? = null
    private var asimImageBtn: ImageButton? = null
    /**
     * 输入内容是以字符形式还是半角标签形式
     * 0  ：以字符形式
     * 1  ：以半角标签形式
     */
    private var inputMode = 0
    /**
     * Recipient handed to sendFileMessage. An unset value is sent as an empty string.
     */
    private var chatWith: String? = null
    private var containerView: View? = null
    /**
     * Kept so destroy can dispose it.
     */
    private var topicDisposable: TopicObserver? = null
    /**
     * Kept so setupPager can remove the previous listener before adding a new one; otherwise every
     * panel switch would add another listener firing on each page change.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /**
     * Looked up with the same id as addOperationView, so switchToMimoTalkView and the add-more
     * toggle change the visibility of one panel.
     */
    private var utilGrid: ChatUtilGridView? = null
    private var mimoTalkHint: TextView? = null
    /**
     * Attached to inputET in bindViews and detached by removeTopicWatcher.
     */
    private val topicWatcher = TopicWatcher(this)
    val time: Long = 100L
    /**
     * Attached in bindViews. removeSendPlusWatcher replaces it with inputWatcher.
     */
    private val sendPlusWatcher = SendPlusWatcher(this)
    private val inputWatcher = InputWatcher(this)
    /**
     * Starts true, so the refreshMenu call inside initMenu opens the menu first. showBotMenu sets
     * it back to true only inside its posted runnable, after the items are added.
     */
    private var menuOpen = true
    internal var initialized = true

    /**
     * Builds the custom-emoticon panel. It copies and sorts the current emoticons, puts an add
     * placeholder in front while there are fewer than 100, and splits the list into pages of ten.
     * Each page gets a five-column GridView with its own click listener, and faceAdapters is left
     * empty.
     */
    private fun buildEmoticonPages() {
        faceGrids = ArrayList()
        faceAdapters = ArrayList()
        val list = ArrayList<Emoticon>()
        // Placeholder entry; the only field set here is time, assigned a drawable resource. The
        // click handler below recognizes it by position 0 and an empty id.
        val emoticon = Emoticon()
        emoticon.time = R.drawable.emoticon_add
        list.addAll(EmoticonManager.instance.currentEmoticon.values)
        // Sorting is skipped for zero or one emoticon, where order cannot change.
        if (list.size > 1) {
            list.sortWith(EmoticonComparator())
        }
        // With 100 or more emoticons no placeholder is added, so the first cell of page one is a
        // real emoticon and gets sent on click.
        if (list.size < 100) {
            list.add(0, emoticon)
        }
        //根据获取的list进行分页
        val data = ArrayList<ArrayList<Emoticon>>()
        val size = list.size
        if (size <= 0) return
        // Pages hold ten emoticons each, and the page count is ceil(size / 10). With 13
        // entries (the add placeholder included) that gives two pages, covering indices 0–9 and
        // 10–12.
        val maxPage = Math.ceil(size / 10.0).toInt()
        for (i in 1..maxPage) {
            // The i == 1 branch gives 0, the same value the general formula 10 * (i - 1) would
            // give, so page i always starts at index 10 * (i - 1).
            var start = if (i == 1) 0 else 10 * (i - 1)
            // end is inclusive and clamped to the last index. Example: with 13 entries, page 2
            // starts at 10, its end 19 is clamped to 12, and the page holds three items.
            var end = start + 9
            if (end >= size) {
                end = size - 1
            }
            Log.d(TAG, "start : $start , end : $end")
            val sonList = ArrayList<Emoticon>()
            // Copies end - start + 1 items while advancing start, so start no longer marks the
            // page start after this loop.
            for (j in 0..end - start) {
                sonList.add(list[start])
                start++
            }
            Log.d(TAG, "page $i emoticon size is " + sonList.size)

            data.add(sonList)
        }
//接着设置Viewpager
        data.forEachIndexed { index, emojiGrid ->
            val gridView = GridView(context)
            val adapter = EmoticonAdapter(emojiGrid,gridView.context)
            gridView.adapter = adapter
            gridView.numColumns = 5
            gridView.setBackgroundColor(Color.TRANSPARENT)
            // The pager's current width is split across five columns, so this needs viewPager to
            // be laid out already.
            gridView.columnWidth = viewPager!!.width / 5
            gridView.horizontalSpacing = 1
            gridView.verticalSpacing = 1
            gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            gridView.cacheColorHint = 0
            gridView.selector = ColorDrawable(Color.TRANSPARENT)
            gridView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            gridView.gravity = Gravity.CENTER
            faceGrids!!.add(gridView)
            gridView.setOnItemClickListener { adapterView, view, i, l ->
                val emoticon = data[index][i]
                // A click at position 0 with a null or empty id is treated as the add placeholder
                // and posts EmptyEmoticonEvent. Every other cell is sent as an emoticon message.
                if (i==0&&emoticon.id.isNullOrEmpty()){
                    EventBusHelper.sendEvent(EmptyEmoticonEvent())
                }else{
                    sendEmoticon(emoticon)

                }
            }

        }


    }

    /**
     * spanMode chooses inputMode 1 (tag insertion) or 0 (character insertion), which onItemClick
     * reads on each tap. The method resets the grids and adapters and creates one GridView per
     * page of list. Every grid routes item clicks to this view's onItemClick.
     */
    private fun buildFaceGrids(list: List<List<ChatEmoji>>?, columns: Int, spanMode: Boolean) {
        inputMode = if (spanMode) 1 else 0
        faceGrids = ArrayList()
        faceAdapters = ArrayList()
        // Called for its side effect of recovering faceList from the pager tag when faceList is
        // empty. Its return value is ignored.
        loadFaceData()
        //将获取的表情元素赋值给 GridView 并且设置相应的监听、列数
        list!!.forEach { it ->
            val gridView = GridView(context)
            val adapter = FaceAdapter(gridView.context, it, viewPager!!.width, spanMode)
            gridView.adapter = adapter
            faceAdapters!!.add(adapter)
            gridView.onItemClickListener = this
            // A long press on the delete cell clears the whole input. It finds the item through
            // the adapter at currentPage, which assumes the pressed grid is the page on screen.
            gridView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, i, _ ->
                val emojiTmp = faceAdapters!![currentPage].getItem(i) as ChatEmoji
                if (emojiTmp.id == R.drawable.emoji_delete_default) {
                    inputET!!.setText(null as CharSequence?)
                }
                true
            }
            gridView.numColumns = columns
            gridView.setBackgroundColor(Color.TRANSPARENT)
            // Column width is the pager width divided by the requested column count, for example
            // 1080 / 7 = 154 pixels with integer division.
            gridView.columnWidth = viewPager!!.width / columns
            gridView.horizontalSpacing = 1
            gridView.verticalSpacing = 1
            gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            gridView.cacheColorHint = 0
            gridView.selector = ColorDrawable(Color.TRANSPARENT)
            gridView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            gridView.gravity = Gravity.CENTER
            faceGrids!!.add(gridView)
        }

    }

    /**
     * Shows a waiting dialog when activity is an ActivityBaseApi, then sends the emoticon as an
     * image/gif file message on a background thread. This layout is passed as the last argument to
     * sendFileMessage.
     */
    private fun sendEmoticon(emoticon: Emoticon) {
        val to = chatWith.orEmpty()
        // The local path is resolved from the emoticon URL on the calling thread, before the
        // background work starts.
        val emoticonPath = FileUtil.getEmoticonPath(emoticon.url)
        if (activity != null && activity is ActivityBaseApi) {
            (activity as ActivityBaseApi).showPGDialog(activity!!.getString(R.string.waiting))
        }
        //后台线程等待文件下载完成后发送图片
        doAsync {
            MessageHelper.sendFileMessage(MessageHelper.EMOTICON_DURATION, emoticonPath, "image/gif", "emoticon", to, this@FaceRelativeLayout)
        }
    }

    private fun showSendBar() {
        ViewUtils.visible(sendLayout)
        ViewUtils.visible(smallToolBar)
    }

    /**
     * Closes both panels and passes an empty list to updateTopics, which also shrinks topicView to
     * wrap content.
     */
    private fun hideTopics() {
        ViewUtils.gone(addOperationView)
        ViewUtils.gone(faceView)
        updateTopics(ArrayList())
    }

    /**
     * Needs topicView to be bound. Example: four topics exceed three, so the list gets the fixed
     * topic_layout_h height and scrolls inside it.
     */
    private fun updateTopics(list: ArrayList<AKTopic>) {
        val params = topicView!!.layoutParams
        if (list.size <= 3) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            params.height = topicView!!.resources.getDimensionPixelOffset(R.dimen.topic_layout_h)
        }
        topicView?.layoutParams = params
        val context = topicView!!.context
        // The first call sets the adapter, click listener, layout manager and one divider
        // decoration. Later calls only refresh the data, so the decoration is never added twice.
        if (topicAdapter == null) {
            topicAdapter = TopicAdapter(context, list)
            topicView?.adapter = topicAdapter
            topicAdapter?.setClickListener(topicClickListener)

            topicView?.layoutManager = LinearLayoutManager(context)
            val itemDecorationBuilder = RecyclerViewItemDecoration.Builder.newBuilder()
            // Dividers are 1 pixel high with the topic item margins on each side.
            itemDecorationBuilder.setColor(R.color.white_bg_divider_color).setHeight(1).setMarginLeft(context.resources.getDimensionPixelSize(R.dimen.topic_item_ml)).setMarginRight(context.resources.getDimensionPixelSize(R.dimen.topic_item_mr))
            topicView?.addItemDecoration(RecyclerViewItemDecoration(context, itemDecorationBuilder.build()))
        } else {
            topicAdapter?.refreshTopics(list)
        }
    }

    /**
     * Walks the children backwards so that removing one does not shift the indices still to be
     * visited. Only the six core controls survive; bot menu items and dividers are removed.
     */
    private fun removeMenuChildren() {
        val container = menuBtn!!.parent as ViewGroup
        //移除容器中的其它Item
        for (i in container.childCount - 1 downTo 0) {
            val childAti = container.getChildAt(i)
            if (childAti !== inputET && childAti !== menuDivider && childAti !== emojiBtn && childAti !== voiceBtn && childAti !== sendPlusLayout && childAti !== menuBtn) {
                container.removeView(childAti)
            }
        }
    }

    /**
     * Returns true only when faceList is already non-empty. Otherwise it rebuilds faceList from
     * the pager tag, keeping only elements that are lists, and still returns false.
     */
    private fun loadFaceData(): Boolean {
        if (faceList != null && faceList!!.isNotEmpty()) {
            return true
        }
        // After initPanels the tag holds emoticonList, because loadEmotionList runs after
        // loadFaceList and overwrites it.
        if (viewPager != null && viewPager!!.getTag() != null && viewPager!!.getTag() is List<*>) {
            val list = ArrayList<List<ChatEmoji>>()
            (viewPager!!.getTag() as List<*>).forEach { e ->
                if (e is List<*>) {
                    list.add(e as List<ChatEmoji>)
                }
            }
            faceList = list
        }
        return false
    }


    /**
     * Puts the text-input row back after the bot menu. It removes the menu items, shows the core
     * controls, picks the add or send button from the text, and sets menuOpen to false. It does
     * nothing but log when menuData is empty.
     */
    private fun restoreInputBar() {
        val data = this.menuData

        if (data == null || data.size < 1) {
            Log.w(TAG, "illegal data")

        } else {

            // The closed-menu icon marks that the next tap on menuBtn will open the menu again.
            menuBtn!!.setImageResource(R.drawable.ic_menu_closed)
            removeMenuChildren()
            ViewUtils.visible(sendPlusLayout)
            ViewUtils.visible(voiceBtn)
            ViewUtils.visible(emojiBtn)

            val text = inputET?.text
            if (text == null || text.isEmpty()) {
                ViewUtils.visible(addMoreBtn)
            } else {
                ViewUtils.visible(sendBtn)
            }
            ViewUtils.visible(smallToolBar)

            ViewUtils.visible(inputET)
            menuOpen = false
        }
    }

    /**
     * Disables the input controls and fades them to half alpha while the chat is in audio mode.
     * The !! calls throw if bindViews did not find one of these views. sendBtn is disabled but
     * keeps full alpha.
     */
    private fun disableInputControls() {
        emojiBtn!!.isEnabled = false
        photoSmlBtn!!.isEnabled = false
        videoSmlBtn!!.isEnabled = false
        imageSmlBtn!!.isEnabled = false
        onlyReadBtn!!.isEnabled = false
        inputET!!.isEnabled = false
        addMoreBtn?.isEnabled = false
        sendBtn?.isEnabled = false
        inputET!!.alpha = 0.5f
        emojiBtn!!.alpha = 0.5f
        addMoreBtn!!.alpha = 0.5f
        photoSmlBtn!!.alpha = 0.5f
        videoSmlBtn!!.alpha = 0.5f
        imageSmlBtn!!.alpha = 0.5f
        onlyReadBtn!!.alpha = 0.5f
    }

    /**
     * Undoes disableInputControls. Null-safe calls skip any view that was not found.
     */
    private fun enableInputControls() {
        emojiBtn?.isEnabled = true
        photoSmlBtn?.isEnabled = true
        videoSmlBtn?.isEnabled = true
        imageSmlBtn?.isEnabled = true
        onlyReadBtn?.isEnabled = true
        inputET?.isEnabled = true
        addMoreBtn?.isEnabled = true
        sendBtn?.isEnabled = true
        inputET?.alpha = 1f
        emojiBtn?.alpha = 1f
        addMoreBtn?.alpha = 1f
        photoSmlBtn?.alpha = 1f
        videoSmlBtn?.alpha = 1f
        imageSmlBtn?.alpha = 1f
        onlyReadBtn?.alpha = 1f
    }

    /**
     * Hides the send row, the tool bar, the voice panel with its hints, and both panels, and
     * empties the topic list.
     */
    private fun hideSpecialViews() {
        ViewUtils.gone(sendLayout)
        ViewUtils.gone(smallToolBar)

        ViewUtils.gone(voiceLayout)
        ViewUtils.gone(findViewById(R.id.tv_hint))//用于录音备注显示
        ViewUtils.gone(findViewById(R.id.iv_hint))
        ViewUtils.gone(addOperationView)
        ViewUtils.gone(faceView)
        updateTopics(ArrayList())
    }

    /**
     * Reads the tag-style pages from EmotionDataUtil and calls initAKEmotionData once when they
     * are null or empty, then stores the result as the pager tag.
     */
    private fun loadEmotionList() {
        emoticonList = EmotionDataUtil.emotionList
        if (emoticonList != null) {
            if (emoticonList!!.isEmpty()) {
                EmotionDataUtil.initAKEmotionData()
                emoticonList = EmotionDataUtil.emotionList
            }
        } else {
            EmotionDataUtil.initAKEmotionData()
            emoticonList = EmotionDataUtil.emotionList
        }
        viewPager?.tag = emoticonList
    }

    /**
     * Each call installs a new adapter and replaces the page listener, and resets the pager and
     * currentPage to the first page.
     */
    private fun setupPager() {
        viewPager?.adapter = PagerAdapter(faceGrids)
        viewPager?.currentItem = 0
        currentPage = 0
        // Detaches the previous listener before creating a new one, so only one listener updates
        // currentPage and the dots.
        pageChangeListener?.let { viewPager?.removeOnPageChangeListener(it) }
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                currentPage = position
                drawPoint(position)
                // The position is in range only if buildPageIndicator ran after the grids were
                // built, because both lists then have the same size.
                pointViews!![position].setBackgroundResource(R.drawable.moon_page_selected)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        }
        viewPager?.addOnPageChangeListener(pageChangeListener!!)
    }

    /**
     * Same load pattern as loadEmotionList, for the character pages.
     */
    private fun loadFaceList() {
        faceList = EmotionDataUtil.faceList
        if (faceList != null) {
            if (faceList!!.isEmpty()) {
                EmotionDataUtil.initAKEmotionData()
                faceList = EmotionDataUtil.faceList
            }
        } else {
            EmotionDataUtil.initAKEmotionData()
            faceList = EmotionDataUtil.faceList
        }
        viewPager?.tag = faceList
    }

    /**
     * Adds one unselected dot per page and marks the first as selected, matching setupPager's
     * reset to page 0. Call it after the grids are built and before setupPager.
     */
    private fun buildPageIndicator() {
        pointViews = ArrayList()
        pageIndicator?.removeAllViews()
        for (i in faceGrids!!.indices) {
            val imageView = ImageView(context)
            imageView.setBackgroundResource(R.drawable.moon_page_unselected)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            pageIndicator?.addView(imageView, params)
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.moon_page_selected)
            }
            pointViews?.add(imageView)
        }
    }

    /**
     * Looks up the child views and wires the tab buttons. Each tab rebuilds grids, indicator and
     * pager and records panelMode, which refreshEmoticon reads.
     */
    private fun bindViews() {
        containerView = findViewById(R.id.FaceRelativeLayout)
        viewPager = findViewById(R.id.vp_contains)
        inputET = findViewById(R.id.chat_content)
        pageIndicator = findViewById(R.id.iv_image)
        emojiImageBtn = findViewById(R.id.iv_emoji_image)
        asimImageBtn = findViewById(R.id.iv_asim_image)

        emojiImageBtn?.setOnClickListener {

            // Marks the character tab as selected and clears the other two tabs.
            asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
            emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.linegray))
            val emotionBtn = findViewById<ImageButton>(R.id.iv_emoticon_img)
            emotionBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
            // Seven columns with character insertion (inputMode 0).
            buildFaceGrids(faceList, 7, false)
            buildPageIndicator()
            setupPager()
            panelMode = 0
        }
        asimImageBtn?.setOnClickListener {
            // On API 23 and later the theme-aware getColor overload is used. Both branches apply
            // the same colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.linegray, null))
                emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent, null))
            } else {
                asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.linegray))
                emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
            }
            val emotionBtn = findViewById<ImageButton>(R.id.iv_emoticon_img)
            emotionBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
            // Six columns with tag insertion (inputMode 1).
            buildFaceGrids(emoticonList, 6, true)
            buildPageIndicator()
            setupPager()
            panelMode = 1
        }
        findViewById<ImageButton>(R.id.iv_emoticon_img)?.setOnClickListener {
            // Marks the custom tab and rebuilds its pages.
            initEmoticon()
            panelMode = 2
        }
        // Called without a null check, so the layout must contain emoticon_set.
        findViewById<ImageButton>(R.id.emoticon_set).setOnClickListener {
            val intent = Intent(context, EmoticonManagerActivity::class.java)
            context.startActivity(intent)
        }
        faceView = findViewById(R.id.ll_facechoose)
        addOperationView = findViewById(R.id.ll_add_operation)
        addMoreBtn = findViewById(R.id.chat_add_more_btn)
        addMoreBtn?.setOnClickListener(this)
        emojiBtn = findViewById(R.id.chat_emoji_btn)
        emojiBtn?.setOnClickListener(this)

        voiceLayout = findViewById(R.id.ll_voice)
        sendBtn = findViewById(R.id.chat_normal_sendbtn)
        sendPlusLayout = findViewById(R.id.send_plus_layout)
        groupModeHint = findViewById(R.id.tv_group_mode_hint)
        smallToolBar = findViewById(R.id.small_tool_bar)
        sendLayout = findViewById(R.id.ll_send_layout)
        imageSmlBtn = findViewById(R.id.image_sml_btn)
        photoSmlBtn = findViewById(R.id.photo_sml_btn)
        videoSmlBtn = findViewById(R.id.video_sml_btn)
        onlyReadBtn = findViewById(R.id.iv_only_read)
        destroyBtn = findViewById(R.id.destroy_btn)
        noshotBtn = findViewById(R.id.iv_noshot)
        topicView = findViewById(R.id.rv_topic_view)
        mimoTalkHint = findViewById(R.id.mimoTalkHintTV)

        // The watchers are attached only when the text field exists in the layout.
        if (inputET != null) {
            inputET?.setOnClickListener(this)
            inputET?.addTextChangedListener(topicWatcher)
            inputET?.addTextChangedListener(sendPlusWatcher)
        }
        // Same id as addOperationView, so both fields point at the same view.
        utilGrid =  findViewById(R.id.ll_add_operation)
        ViewUtils.gone(mimoTalkHint)

    }

    /**
     * 获取到布局中的各部件之后，构建Grid和Point
     */
    private fun initPanels() {
        // The order matters. bindViews must set viewPager before the loaders write its tag and
        // before buildFaceGrids reads its width. Grids come before the indicator, and the
        // indicator before the pager.
        bindViews()
        loadFaceList()
        loadEmotionList()
        buildFaceGrids(faceList, 7, false)
        buildPageIndicator()
        setupPager()
    }

    /**
     * Replaces the input row with bot menu items. It hides the input controls and panels and
     * closes the keyboard right away. Inside a posted runnable it removes old items, adds one
     * TextView per menu entry with 1-pixel dividers between them, and sets menuOpen.
     */
    private fun showBotMenu() {
        val data = this.menuData
        if (data == null || data.size < 1) {
            Log.w(TAG, "illegal data")
        } else {
            ViewUtils.gone(inputET)
            ViewUtils.gone(sendPlusLayout)
            ViewUtils.gone(emojiBtn)
            ViewUtils.gone(voiceBtn)
            ViewUtils.gone(smallToolBar)
            ViewUtils.gone(faceView)
            ViewUtils.gone(voiceLayout)
            ViewUtils.gone(addOperationView)
            closeInput()
            menuBtn!!.setImageResource(R.drawable.ic_menu_open)
            // Deferred with post so the widths read below come from a later point on the UI
            // thread, after the views just hidden have had a chance to lay out again.
            menuBtn!!.post(Runnable {
                removeMenuChildren()
                val menus = AKBot.getBotMenuList(menuData)
                val menuCount = menus.size
                val parent = menuBtn!!.parent as ViewGroup
                // Free width in the row: the parent width minus the menu button, horizontal
                // padding and the fixed divider.
                val parentSpace = parent.width - menuBtn!!.width - parent.paddingLeft - parent.paddingRight - menuDivider!!.width
                //减去Divider的总空间
                val dividerSpace = (menuCount - 1) * 1
                // Example: 600 free pixels and 3 menus give (600 - 2) / 3 = 199 pixels per item,
                // using integer division.
                val tvWidth = (parentSpace - dividerSpace) / menuCount
                val textSize = context.resources.getDimension(R.dimen.bot_menu_txt_size)
                val rlPadding = context.resources.getDimensionPixelOffset(R.dimen.bot_menu_l_r_padding)
                for (i in 0 until menuCount) {
                    val tv = TextView(context, null)
                    val params = LinearLayout.LayoutParams(tvWidth, menuBtn!!.height)
                    params.gravity = Gravity.CENTER
                    tv.text = menus[i].name
                    tv.setTextColor(context.resources.getColor(R.color.black))
                    tv.setBackgroundResource(R.drawable.bot_menu_bg_selector)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    tv.layoutParams = params
                    tv.setPadding(rlPadding, 0, rlPadding, 0)
                    tv.isSingleLine = true
                    tv.ellipsize = TextUtils.TruncateAt.END
                    tv.tag = menus[i]
                    tv.gravity = Gravity.CENTER
                    tv.setOnClickListener { v ->
                        val menu = v.tag as AKBot.BotMenu
                        val type = menu.type
                        // Type 1 puts the content in the text field and triggers sendBtn's click
                        // handler. Type 0 opens the content in a web activity. Any other type logs
                        // and posts a toast event.
                        if (type == 1) {
                            //添加到输入框并且发送
                            inputET!!.setText(menu.content)
                            sendBtn?.performClick()
                        } else if (type == 0) {
                            AkeyChatUtils.startWebActivityForBotMenu(menu.content, context as Activity?)
                        } else {
                            Log.w(TAG, "check type:" + menu.type)
                            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(R.string.unsupported_menu_type))
                        }
                    }
                    // Text views go at 3, 5, 7 and so on, and dividers at 4, 6 and so on, so the
                    // first three kept children stay in front. The parent must still have at least
                    // three children after removeMenuChildren for these indices to be valid.
                    // Example: i = 2 puts its item at 7 and its divider at 8.
                    parent.addView(tv, if (i == 0) 3 else 3 + 2 * i)
                    if (i < menuCount - 1) {
                        //不是最后一个Item,则需要填充Divider
                        val divider = View(context)
                        val height = divider.context.resources.getDimensionPixelSize(R.dimen.bot_menu_divider_height)
                        val layoutParams = LinearLayout.LayoutParams(1, height)
                        divider.layoutParams = layoutParams
                        (divider.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER
                        divider.setBackgroundColor(divider.context.resources.getColor(R.color.lightgray))
                        parent.addView(divider, if (i == 0) 4 else 4 + 2 * i)
                    }
                }
                // Set only after the items exist, so a tap on menuBtn before the runnable runs
                // still finds menuOpen in its previous state.
                menuOpen = true
            })

        }

    }

    /**
     * Marks the custom-emoticon tab as selected and rebuilds its pages, dots and pager.
     * refreshEmoticon calls it again to pick up changes.
     */
    fun initEmoticon() {
        asimImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
        emojiImageBtn!!.setBackgroundColor(resources.getColor(R.color.transparent))
        val emoticonBtn = findViewById<ImageButton>(R.id.iv_emoticon_img)
        emoticonBtn!!.setBackgroundColor(resources.getColor(R.color.linegray))
        buildEmoticonPages()
        buildPageIndicator()
        setupPager()

    }

    /**
     * A null observable is ignored. Topic lists pushed by the observable go to updateTopics, and
     * the observer is kept so destroy can dispose it.
     */
    fun addTopicObserver(topicObservable: Observable<ArrayList<AKTopic>>?) {
        if (topicObservable == null) return
        topicDisposable = TopicObserver { list -> updateTopics(list) }

        topicObservable.subscribe(topicDisposable!!)
    }

    /**
     * Hides the tool bar, the custom emoticon tab with its settings button, and the add button,
     * and swaps sendPlusWatcher for inputWatcher.
     */
    fun aiBotHide() {
        ViewUtils.gone(smallToolBar)
        hideEmotionView()
        removeSendPlusWatcher()
        ViewUtils.gone(addMoreBtn)

    }

    /**
     * Hides the soft keyboard for the activity's currently focused view. It does nothing when no
     * activity is set or nothing has focus.
     */
    fun closeInput() {
        if (activity == null) {
            Log.w(TAG, "illegal activity")
        } else {
            val inputMgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (activity!!.currentFocus != null) {
                inputMgr.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

    }

    /**
     * Disposes the topic observer so that no more updateTopics calls arrive.
     */
    fun destroy() {
        topicDisposable?.dispose()
    }

    fun displayVoiceHint() {
        ViewUtils.visible(findViewById(R.id.tv_hint))
        ViewUtils.visible(findViewById(R.id.iv_hint))
    }

    /**
     * Gives the text field focus, then shows the voice panel with its hint text, hint icon and
     * record image.
     */
    fun displayVoiceView() {
        inputET?.requestFocus()
        ViewUtils.visible(voiceLayout)
        ViewUtils.visible(findViewById(R.id.tv_hint))
        ViewUtils.visible(findViewById(R.id.iv_hint))
        ViewUtils.visible(findViewById(R.id.voice_record_img))
    }

    /**
     * The parameter shadows the currentPage field. Only the dot at the given index gets the
     * selected background; all others are reset.
     */
    fun drawPoint(currentPage: Int) {
        for ((i, point) in pointViews!!.withIndex()) {
            if (currentPage == i) {
                point.setBackgroundResource(R.drawable.moon_page_selected)
            } else {
                point.setBackgroundResource(R.drawable.moon_page_unselected)
            }
        }

    }

    /**
     * ContainerDialog entry point. It returns the root found in bindViews, which is null before
     * inflation finishes.
     */
    override fun getContainerView(): View? {
        return containerView
    }

    /**
     * Gives the small tool bar icons a fixed width and zero weight, laid out by chat type. Types
     * that match none of the branches leave the layout unchanged. The casts assume every icon sits
     * in a LinearLayout.
     */
    fun handleSecondLineToolIcon(type: String) {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.chat_bar_circle_icon_width)
        val screenWidth = ScreenUtil.screenWidth()
        // Channel chats show two icons, each 23dp from the center, and hide the read-only button.
        if (type == "channel") {
            var layoutParams = imageSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.rightMargin = DensityUtils.dip2px(23F)

            layoutParams = photoSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = DensityUtils.dip2px(23F)

            ViewUtils.gone(onlyReadBtn)
            return
        }
        if ((type == "ak_cloud") || (type == "ak_assistant") || (type == "bot")) {
            // Four icons with 45dp outer margins share the rest over three gaps. Example: screen
            // 1080, icon 100, 90dp = 270 pixels gives (1080 - 400 - 270) / 3 = 136 pixels per gap.
            val margin = (screenWidth - itemWidth * 4 - DensityUtils.dip2px(90F)) / 3
            var layoutParams = imageSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = DensityUtils.dip2px(45F)
            layoutParams.rightMargin = 0

            layoutParams = photoSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = margin
            layoutParams.rightMargin = margin

            layoutParams = onlyReadBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = margin

            layoutParams = videoSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.rightMargin = DensityUtils.dip2px(45F)
            layoutParams.leftMargin = 0
            return
        }
        if ((type == "single") || (type == "group") || (type == "ak_broadcast")) {
            // Six icons each get a sixth of the screen and are centered in it. Example: 1080 / 6 =
            // 180, and with a 100-pixel icon, (180 - 100) shr 1 = 40 pixels on each side.
            val margin = screenWidth / 6
            var layoutParams = imageSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = (margin - itemWidth) shr 1
            layoutParams.rightMargin = (margin - itemWidth) shr 1

            layoutParams = photoSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = (margin - itemWidth) shr 1
            layoutParams.rightMargin = (margin - itemWidth) shr 1

            layoutParams = onlyReadBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = (margin - itemWidth) shr 1
            layoutParams.rightMargin = (margin - itemWidth) shr 1

            layoutParams = destroyBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = (margin - itemWidth) shr 1
            layoutParams.rightMargin = (margin - itemWidth) shr 1

            layoutParams = noshotBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = (margin - itemWidth) shr 1
            layoutParams.rightMargin = (margin - itemWidth) shr 1

            layoutParams = videoSmlBtn?.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight = 0f
            layoutParams.width = itemWidth
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            layoutParams.leftMargin = (margin - itemWidth) shr 1
            layoutParams.rightMargin = (margin - itemWidth) shr 1

        }

    }

    /**
     * Returns true only when it actually hid the more panel. It also switches the text field off
     * and hides the mimo-talk hint.
     */
    fun hideAddMoreView(): Boolean {
        if (addOperationView!!.visibility == View.VISIBLE) {
            ViewUtils.gone(addOperationView)
            inputET?.switchOff()
            ViewUtils.gone(mimoTalkHint)
            return true
        }
        return false
    }

    fun hideEmotionView() {
        ViewUtils.gone(findViewById<ImageButton>(R.id.iv_emoticon_img))

        ViewUtils.gone(findViewById<ImageButton>(R.id.emoticon_set))
    }

    /**
     * Returns true only when the face panel was visible and has been hidden.
     */
    fun hideFaceView(): Boolean {
        if (faceView!!.visibility == View.VISIBLE) {
            ViewUtils.gone(faceView)
            return true
        }
        return false
    }

    /**
     * Uses INVISIBLE, so the hints keep their space, while hideSpecialViews removes them with
     * GONE.
     */
    fun hideVoiceHint() {
        ViewUtils.invisible(findViewById(R.id.tv_hint))
        ViewUtils.invisible(findViewById(R.id.iv_hint))
    }

    /**
     * Clears focus from the text field only when it is empty, so a draft keeps focus after the
     * voice panel closes.
     */
    fun hideVoiceView(): Boolean {
        if ((voiceLayout != null) && (voiceLayout?.visibility == View.VISIBLE)) {
            ViewUtils.gone(voiceLayout)
            if (TextUtils.isEmpty(inputET?.text)) {
                inputET?.clearFocus()
            }
            return true
        }
        return false
    }

    /**
     * Stores the data. With at least one entry it binds and shows the menu views, renders the
     * current state through refreshMenu, and sets a toggle on menuBtn. With null or empty data
     * menuBtn is never bound.
     */
    fun initMenu(data: JSONArray?) {
        menuData = data
        if (data != null && data.size >= 1) {
            menuBtn = findViewById(R.id.iv_menu)
            voiceBtn = findViewById(R.id.chat_voice_btn)
            menuDivider = findViewById(R.id.v_menu_divider)
            ViewUtils.visible(menuBtn)
            ViewUtils.visible(menuDivider)
            refreshMenu(data)
            menuBtn!!.setOnClickListener {
                // menuOpen decides the direction: when open, restore the input row; when closed,
                // show the menu.
                if (menuOpen) {
                    restoreInputBar()
                } else {
                    showBotMenu()
                }
            }
        }

    }

    /**
     * Needs bindViews to have found addOperationView; the !! throws otherwise.
     */
    fun isAddMoreViewVisible(): Boolean {
        return addOperationView!!.visibility == View.VISIBLE
    }

    fun isFaceViewVisible(): Boolean {
        return faceView!!.visibility == View.VISIBLE
    }

    fun isVoiceViewVisible(): Boolean {
        return voiceLayout != null && (voiceLayout?.visibility == View.VISIBLE)
    }

    /**
     * Each of the three handled ids hides the competing panels before toggling its own. Opening
     * the face or more panel also broadcasts STOP_PLAY_VIDEO.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.chat_emoji_btn) {
            // 收起输入法
            closeInput()
            //隐藏语音
            hideVoiceView()
            //隐藏更多
            hideAddMoreView()
            //显示表情
            if (faceView!!.visibility == View.VISIBLE) {
                ViewUtils.gone(faceView)
            } else {
                ViewUtils.visible(faceView)
                context.sendBroadcast(Intent(ActionConstants.STOP_PLAY_VIDEO))
            }
            //输入框获得焦点
            inputET?.requestFocus()
        } else if (v.id == R.id.chat_add_more_btn) {
            // 收起输入法
            closeInput()
            //隐藏表情
            hideFaceView()
            //隐藏语音
            hideVoiceView()
            //显示或隐藏更多
            if (addOperationView!!.visibility == View.VISIBLE) {
                ViewUtils.gone(addOperationView)
            } else {
                ViewUtils.visible(addOperationView)
                context.sendBroadcast(Intent(ActionConstants.STOP_PLAY_VIDEO))
            }
            //输入框失去焦点
            inputET?.clearFocus()
        } else if (v.id == R.id.chat_content) {
            // 隐藏表情
            hideFaceView()
            // 隐藏更多
            hideAddMoreView()
            // 隐藏语音
            hideVoiceView()
            //输入框获得焦点
            inputET?.requestFocus()
        }
    }

    /**
     * Runs after the children are inflated, so the findViewById calls in initPanels can find them.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        Log.w(TAG, "onFinishInflate")
        initPanels()
    }

    /**
     * Handles taps in the character and tag panels. The delete cell removes the text before the
     * cursor by emoji rules; any other cell inserts its character, or a tag in span mode, at the
     * cursor.
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

        // The item is looked up through the adapter of currentPage, not the grid that was tapped.
        val emojiTmp = faceAdapters!![currentPage].getItem(i) as ChatEmoji
        val resId = emojiTmp.id

        if (resId == R.drawable.emoji_delete_default) {
            val selection = inputET!!.selectionStart
            val text = inputET!!.text
            // When the cursor is at 0 there is nothing before it, so the delete does nothing.
            if (selection > 0) {
                // When the whole text is one character, the field is cleared wherever the cursor
                // is.
                if (text.length == 1) {
                    inputET!!.setText("")
                } else {

                    val lastTmp = text.subSequence(selection - 1, selection)
                    val startText = text.subSequence(0, selection)
                    // If the character before the cursor is ']', everything from the last '['
                    // before the cursor is deleted. Example: "hi[smile]" with the cursor at 9
                    // becomes "hi". With no '[' before the cursor, all text before it is removed.
                    if ("]".contentEquals(lastTmp)) {
                        //start text的逻辑是处理表情中含有]字符的异常删除
                        val start = startText.toString().lastIndexOf("[")
                        if (start != -1) {
                            inputET!!.text.delete(start, selection)
                        } else {
                            inputET!!.text.delete(0, selection)
                        }
                    } else if (EmotionDataUtil.isAkeyEmotion(text.subSequence(Math.max(selection - 2, 0), selection).toString())) {
                        //检验是否是AKey系统表情
                        inputET!!.text.delete(Math.max(selection - 2, 0), selection)
                    } else {
                        inputET!!.text.delete(Math.max(selection - 1, 0), selection)
                    }
                }
            }
        } else {
            // Entries with an empty character string insert nothing.
            if (!TextUtils.isEmpty(emojiTmp.character)) {
                val selection = inputET!!.selectionStart
                if (inputMode == 0) {
                    //输入真实表情字符
                    if (selection > 0) {
                        val total = selection + emojiTmp.character.length
                        // The limit check adds the inserted length to the cursor position, not to
                        // the full text length, and it is skipped when the cursor is at 0.
                        // Example: with contentSizeLimit 1000, the cap is 5000, so cursor 4999
                        // plus two characters gives 5001 and the tap is ignored.
                        if (total > AccountManager.getInstance().contentSizeLimit() * 5) return
                        inputET!!.text.insert(selection, emojiTmp.character)
                    } else {
                        inputET!!.text.insert(0, emojiTmp.character)
                    }
                } else if (inputMode == 1) {
                    //输入字符标签形式
                    val facesTxt = EmotionDataUtil.addFace(context, emojiTmp.id, emojiTmp.character)
                    if (selection > 0) {
                        val total = selection + emojiTmp.character.length
                        if (total > AccountManager.getInstance().contentSizeLimit() * 5) return
                        inputET!!.text.insert(selection, facesTxt)
                    } else {
                        inputET!!.text.insert(0, facesTxt)
                    }
                }

            }
        }


    }

    /**
     * Rebuilds only while the custom-emoticon tab is showing, so a tab that is not shown is left
     * alone.
     */
    fun refreshEmoticon() {
        //当前如果是表情tab的情况下刷新表情
        if (panelMode == 2) {
            initEmoticon()
        }

    }

    /**
     * Works in three passes. First, the first matching flag picks the layout, and some branches
     * return early. Next, isAudioMode enables or disables the controls. Last, a chain sets the
     * hint text. The two permission booleans are read only inside the branches that need them.
     */
    fun refreshInputBar(chatType: Int, canSmallToolSpeak: Boolean, canDeviceGroupSpeak: Boolean) {
        Log.debug(TAG, "refreshInputBar $chatType")
        // Each flag is one bit tested with a mask. Several can be set at once, and the order of
        // the chains below decides which one wins.
        val isSharableOpraNoAuth = chatType and 0x20 == 0x20

        val isAudioOpra = chatType and 0x1000 == 0x1000
        val isAllShutup = chatType and 0x10000 == 0x10000
        val isForbiddenSpeak = chatType and 0x10 == 0x10
        val isAudioMode = chatType and 0x1 == 0x1
        val isSensitiveMode = chatType and 0x20000 == 0x20000
        //  chatType 含256，即为无敏感模式
        if (chatType and 0x100 == 0x100) {
            // Returning here skips the enable and hint-text passes, so the controls keep their
            // last enabled state.
            this.closeInput()
            this.hideSpecialViews()
            ViewUtils.visible(groupModeHint)
            groupModeHint?.text = StringUtils.getStrByResId(R.string.no_sec_mode_forbidden_send_msg)
            return

        } else if (isSharableOpraNoAuth) {
            //  如果不允许进行该操作
            ViewUtils.visible(findViewById(R.id.mIncludeSatellite))
            this.hideSpecialViews()
            return

        } else if (isSensitiveMode) {
            // Only hides the row here. The hint text is filled by the sensitive-mode branch of the
            // last chain.
            this.closeInput()
            this.hideSpecialViews()
            ViewUtils.visible(groupModeHint)

        } else if (isAllShutup) {
            // Whether members may speak while everyone is muted is decided by canDeviceGroupSpeak.
            if (canDeviceGroupSpeak) {
                //  服务器返回，可以说话
                ViewUtils.gone(groupModeHint)
                this.showSendBar()
            } else {
                //  服务器返回，不可说话
                this.closeInput()
                this.hideSpecialViews()
                ViewUtils.visible(groupModeHint)

            }
        } else if (isForbiddenSpeak) {
            // For a banned-speech chat, canSmallToolSpeak decides between the send row and the
            // hint.
            if (canSmallToolSpeak) {
                //  服务器返回，可以说话
                ViewUtils.gone(groupModeHint)
                this.showSendBar()
            } else {
                //  服务器返回，不可说话
                this.closeInput()
                this.hideSpecialViews()
                ViewUtils.visible(groupModeHint)

            }

        } else if (isAudioOpra && !canSmallToolSpeak) {
            ViewUtils.visible(groupModeHint)
            this.hideSpecialViews()

        } else {
            ViewUtils.gone(groupModeHint)
            this.showSendBar()
        }

        // Runs after every branch that did not return, so audio mode can disable controls even
        // when a branch just showed the send row.
        if (isAudioMode) {
            //  当前是语音模式
            ViewUtils.visible(groupModeHint)
            this.closeInput()
            this.hideTopics()
            this.disableInputControls()
        } else {
            this.enableInputControls()
        }

        // Hint priority: sensitive mode, then banned plus audio, audio, banned, all muted,
        // audioOpra, and finally none. Example: chatType 0x11 with canSmallToolSpeak true shows
        // the send row in the first chain, disables controls in the second, and sets the combined
        // banned & audio text here.
        if (isSensitiveMode) {
            val strFirst = StringUtils.getStrByResId(R.string.server_model_1)
            var strSec = ""
            // A second line with the server status is added only when the status is not
            // "immediately".
            if ("immediately" != AccountManager.getInstance().currentServerStatus) {
                strSec = "\n" + StringUtils.getStrByResId(R.string.server_model_2,
                        AccountManager.getInstance().currentServerStatus)
            }
            if (strSec.isNotEmpty()) {
                val strCon = SpannableStringBuilder()
                val spannableString1 = SpannableString(strFirst)
                val spannableString2 = SpannableString(strSec)
                // The first line is drawn at 1.1 times the text size and the second at normal
                // size.
                val styleSpan1 = RelativeSizeSpan(1.1f)
                val styleSpan2 = RelativeSizeSpan(1.0f)
                spannableString1.setSpan(styleSpan1, 0, spannableString1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString2.setSpan(styleSpan2, 0, spannableString2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                strCon.append(spannableString1)
                strCon.append(spannableString2)
                groupModeHint?.text = strCon
            } else {
                groupModeHint?.text = strFirst
            }
        } else if ((chatType and 0x11) == 0x11) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_was_banned) + " & " + StringUtils.getStrByResId(R.string.group_audio_mode)

        } else if (isAudioMode) {

            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_audio_mode)
        } else if (isForbiddenSpeak) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_was_banned)
        } else if (isAllShutup) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.you_had_ban)
        } else if (isAudioOpra) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_no_black_board)
        } else {
            // Reached only when none of the hint flags apply, for example chatType 0. It hides the
            // hint and shows the send row and enabled controls again.
            ViewUtils.gone(groupModeHint)
            this.showSendBar()
            this.enableInputControls()
        }


    }

    /**
     * Redraws the menu in its current state: with menuOpen true it rebuilds the items, otherwise
     * it restores the input row.
     */
    fun refreshMenu(data: JSONArray) {
        menuData = data
        if (menuOpen) {
            showBotMenu()
        } else {
            restoreInputBar()
        }

    }

    /**
     * Replaces sendPlusWatcher with inputWatcher on the text field.
     */
    fun removeSendPlusWatcher() {
        inputET!!.removeTextChangedListener(sendPlusWatcher)
        inputET?.addTextChangedListener(inputWatcher)

    }

    fun removeTopicWatcher() {
        inputET!!.removeTextChangedListener(topicWatcher)
    }

    /**
     * Needed by closeInput and sendEmoticon, and it decides whether sendEmoticon shows a progress
     * dialog.
     */
    fun setActivityContext(activityContext: Activity) {
        this.activity = activityContext
    }

    fun setActivityWith(with: String) {
        this.chatWith = with
    }

    /**
     * The four satellite setters attach the given listener straight to the matching icon in the
     * satellite include, which refreshInputBar shows when isSharableOpraNoAuth is set.
     */
    fun setSatelliteAutoSendListener(satelliteAutoSendListener1: View.OnClickListener?) {
        findViewById<ImageView>(R.id.mIVAutoSend).setOnClickListener(satelliteAutoSendListener1)
    }

    fun setSatelliteInfoListener(satelliteInfoListener: View.OnClickListener?) {
        findViewById<ImageView>(R.id.mIVInfo).setOnClickListener(satelliteInfoListener)
    }

    fun setSatelliteSendListener(satelliteSendListener: View.OnClickListener?) {
        findViewById<ImageView>(R.id.mIVSend).setOnClickListener(satelliteSendListener)
    }

    fun setSatelliteSignalListener(satelliteSignalListener: View.OnClickListener?) {
        findViewById<ImageView>(R.id.mIVSignal).setOnClickListener(satelliteSignalListener)
    }

    /**
     * Takes effect only if called before the first updateTopics, because the listener is handed to
     * the adapter only when the adapter is created.
     */
    fun setTopicClickListener(clickListener: View.OnClickListener) {
        this.topicClickListener = clickListener
    }

    /**
     * Mixed mode shows the mimo-talk operations, the panel and the hint. Otherwise it restores
     * normal operations and hides both, and the panel is the same view as addOperationView.
     */
    fun switchToMimoTalkView(isMimoTalkMixed: Boolean) {

        if (isMimoTalkMixed) {
            utilGrid?.showMimoTalkOp()
            ViewUtils.visible(utilGrid)
            ViewUtils.visible(mimoTalkHint)
        } else {
            utilGrid?.showNormalOp()
            ViewUtils.gone(mimoTalkHint)
            ViewUtils.gone(utilGrid)
        }
    }

    companion object {
        private const val TAG = "FaceRelativeLayout"
    }
}
