package ak.im.ui.activity

import ak.im.R
import ak.im.module.Server
import ak.im.sdk.manager.ImageLoader
import ak.im.utils.AkeyChatUtils
import ak.view.CircleImageView
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Launcher background step for the chosen server: fetches its logo into the local cache, then
 * shows it next to the server name.
 */
class ServerAsyncTask(private val server: Server) : (AnkoAsyncContext<AKeyLauncherActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<AKeyLauncherActivity>) {
        AkeyChatUtils.downloadServerIcon(server.enterpriseLogo, server.enterpriseId)
        context.uiThread {
            ImageLoader.getInstance().displayLogoImage(server.enterpriseLogo, R.drawable.ic_default_server,
                it.findViewById<CircleImageView>(R.id.server_name_img))
        }
    }
}
