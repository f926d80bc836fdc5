/*
 * Looks up the channel named by the "channel_name" extra in ChannelManager and fills the body
 * string with its nick, description and org, with a missing description or org replaced by an
 * empty string. If no channel matches, the page shows the no-result string instead.
 */
package ak.im.ui.activity;

import android.os.Bundle;

import ak.im.R;
import ak.im.module.AKChannel;
import ak.im.sdk.manager.ChannelManager;

/** The channel in extra "channel_name": its name, description and organisation. */
public class ChannelInfoActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_channel_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AKChannel channel = ChannelManager.getSingleton().getChannelByName(getIntent().getStringExtra("channel_name"));
        setBody(channel == null ? getString(R.string.ui_no_result)
                : getString(R.string.ui_body_channel_info, channel.nick, channel.description == null ? "" : channel.description,
                channel.org == null ? "" : channel.org));
    }
}
