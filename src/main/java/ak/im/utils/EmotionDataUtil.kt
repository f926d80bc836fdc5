package ak.im.utils

import ak.im.R
import ak.im.module.ChatEmoji
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan

/**
 * The emoji panels of the input bar: faceList holds Unicode emoji (inserted as they are),
 * emotionList the AKey tag emotions ("[name]", inserted through addFace). Each page ends with the
 * delete key (id emoji_delete_default).
 */
object EmotionDataUtil {
    private const val PAGE_SIZE = 20
    private val TAG_NAMES = listOf(
        "smile", "laugh", "wink", "love", "cool", "shy", "cry", "angry", "surprise", "sleepy",
        "think", "ok", "good", "clap", "pray", "strong", "rose", "heart", "cake", "gift",
        "sun", "moon", "coffee", "beer", "bye", "hug", "sweat", "dizzy", "kiss", "yeah"
    )

    @JvmStatic
    var emotionList: List<List<ChatEmoji>>? = null
        private set

    @JvmStatic
    var faceList: List<List<ChatEmoji>>? = null
        private set

    private var faceCharacters: Set<String> = emptySet()

    @JvmStatic
    @Synchronized
    fun initAKEmotionData() {
        val faces = (0x1F600..0x1F637).map { String(Character.toChars(it)) }
        faceCharacters = faces.toSet()
        faceList = paginate(faces.map { emoji(0, it) })
        emotionList = paginate(TAG_NAMES.map { emoji(0, "[$it]") })
    }

    /** A Unicode emoji of the face panel (two UTF-16 units). */
    @JvmStatic
    fun isAkeyEmotion(text: String): Boolean = faceCharacters.contains(text)

    /** The text to insert for an emotion; with an image id the tag is drawn as that image. */
    @JvmStatic
    fun addFace(context: Context, id: Int, character: String): CharSequence {
        val span = SpannableString(character)
        if (id != 0 && id != R.drawable.emoji_delete_default) {
            span.setSpan(ImageSpan(context, id), 0, character.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }

    private fun paginate(items: List<ChatEmoji>): List<List<ChatEmoji>> =
        items.chunked(PAGE_SIZE).map { page -> page + emoji(R.drawable.emoji_delete_default, "") }

    private fun emoji(id: Int, character: String) = ChatEmoji().apply {
        this.id = id
        this.character = character
    }
}
