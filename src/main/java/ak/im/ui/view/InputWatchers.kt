package ak.im.ui.view

import ak.im.module.AKTopic
import ak.im.sdk.manager.MessageManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Input bar with a "+" button: the send button replaces "+" while there is text. */
class SendPlusWatcher(private val layout: FaceRelativeLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (!layout.initialized) return
        val hasText = !s.isNullOrEmpty()
        layout.sendBtn?.visibility = if (hasText) View.VISIBLE else View.GONE
        layout.addMoreBtn?.visibility = if (hasText) View.GONE else View.VISIBLE
    }
}

/** Input bar without "+": the send button stays, usable only while there is text. */
class InputWatcher(private val layout: FaceRelativeLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        layout.sendBtn?.visibility = View.VISIBLE
        layout.sendBtn?.isEnabled = !s.isNullOrEmpty()
    }
}

/** Offers the known topics that start with the "#topic" being typed; no topic, no list. */
class TopicWatcher(private val layout: FaceRelativeLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val topic = if (s.isNullOrEmpty()) null else AKTopic.findTopic(s.toString())
        val topics: Observable<ArrayList<AKTopic>> = if (topic.isNullOrEmpty()) {
            Observable.just(ArrayList())
        } else {
            Observable.fromCallable { MessageManager.getInstance().getTopicList(topic) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
        layout.addTopicObserver(topics)
    }
}
