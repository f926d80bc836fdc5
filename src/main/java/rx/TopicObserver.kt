package rx

import ak.im.module.AKTopic
import observer.BaseObserver

/** Hands every topic list it receives to [onTopics]; dispose() ends the subscription. */
class TopicObserver(private val onTopics: (ArrayList<AKTopic>) -> Unit) : BaseObserver<ArrayList<AKTopic>>() {
    override fun onNext(t: ArrayList<AKTopic>) {
        onTopics(t)
    }
}
