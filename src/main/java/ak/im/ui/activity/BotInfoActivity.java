/*
 * Looks up the bot named by the intent extra "bot_name" and fills the titled screen's body with
 * its nick and description, or with a no-result text when no bot matches.
 */
package ak.im.ui.activity;

import android.os.Bundle;

import ak.im.R;
import ak.im.module.AKBot;
import ak.im.sdk.manager.BotManager;

/** The bot in extra "bot_name": its name and description. */
public class BotInfoActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_bot_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AKBot bot = BotManager.getSingleton().getBotByName(getIntent().getStringExtra("bot_name"));
        // The channel-info string is reused here, with an empty third argument; a null description
        // is shown as empty text.
        setBody(bot == null ? getString(R.string.ui_no_result)
                : getString(R.string.ui_body_channel_info, bot.nick, bot.description == null ? "" : bot.description, ""));
    }
}
