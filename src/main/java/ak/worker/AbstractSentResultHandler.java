package ak.worker;

import app.chat.handler.SentResultListener;

import ak.im.module.ChatMessage;
import ak.im.utils.EventBusHelper;

import event.ProgressEvent;
import event.SentResponse;

/**
 * 消息发送结果处理基类
 */

public abstract class AbstractSentResultHandler implements SentResultListener {
    /**
     * Last percentage reported; because it starts at 0, a first report of 0% sends no event.
     */
    int progress=0;

    /**
     * Reports the upload progress as a percentage; an event is sent only when the value changes.
     *
     * @param uploaded     uploaded size
     * @param total        total size
     * @param chatMessage  Chat Message to be sent
     */
    void reportProgress(long uploaded, long total, ChatMessage chatMessage){
        int current=0;
        // A zero total is skipped, which avoids a division by zero.
        if(total==0)return;
        // For example, 512 of 2048 bytes gives 25.
        current = (int) (uploaded*100/total);
        if(progress==current) return;
        progress=current;
        EventBusHelper.sendEvent(new ProgressEvent(ProgressEvent.SENDING,current,chatMessage));
    }


    @Override
    public abstract void onSentResult(ChatMessage chatMessage, SentResponse response);
}
