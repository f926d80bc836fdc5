/*
 * Builds a ViewPager of image pages. The tapped message comes from findMessage, overridden here;
 * the others are looked up by unique id in UnstableChatManager or in MessageManager, and each
 * message that is found becomes a page through imageOf. The body shows "position / total" and is
 * rewritten on every page change.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.ui.view.PagerAdapter;

/**
 * The image messages of a chat (extra "message.im.key": their unique ids), one page each, opened
 * at the tapped one (extra "message.im.key.count"); "unstable_chat" says they are kept by
 * UnstableChatManager.
 */
public class ChatImagePreviewActivity extends MessagePreviewActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_chat_images;
    }

    @Override
    protected ChatMessage findMessage() {
        // The tapped message arrives whole, as a Serializable, rather than as an id.
        return (ChatMessage) getIntent().getSerializableExtra("message.im.key.count");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (message == null) return;
        ArrayList<String> uids = getIntent().getStringArrayListExtra("message.im.key");
        if (uids == null) uids = new ArrayList<>();
        // If the tapped message's id is missing from the list, it is appended at the end, so the
        // pager always has it.
        if (!uids.contains(message.getUniqueId())) uids.add(message.getUniqueId());
        boolean unstable = getIntent().getBooleanExtra("unstable_chat", false);
        ArrayList<View> pages = new ArrayList<>();
        int current = 0;
        for (String uid : uids) {
            // The tapped id reuses the message object instead of looking it up again, so the
            // identity check below can find its page.
            ChatMessage m = uid.equals(message.getUniqueId()) ? message : unstable
                    ? UnstableChatManager.getIntance().getUnstableMessageByUniqueID(uid)
                    : MessageManager.getInstance().getOneMessageByUniqueId(uid);
            // current takes the index the next page will get; ids that find nothing add no page
            // and shift later pages down. Example: ids [a, b, c], b not found, c tapped gives
            // pages [a, c], current 1 and body "2 / 2".
            if (m == message) current = pages.size();
            if (m != null) pages.add(imageOf(m));
        }
        int total = pages.size();
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.preview_image_pager);
        pager.setAdapter(new PagerAdapter(pages));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setBody((position + 1) + " / " + total);
            }
        });
        getContentLayout().addView(pager, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels * 2 / 3));
        pager.setCurrentItem(current);
        setBody((current + 1) + " / " + total);
    }
}
