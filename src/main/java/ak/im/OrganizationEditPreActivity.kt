/*
 * Shows the current user's organization and department screen. init reads the signed-in user and
 * asks OrgDepartmentManger for its detailed org text. Only when that text is non-empty does it
 * build an OrgDepartmentAdapter with a click listener and attach it to the RecyclerView.
 */
package ak.im

import app.selroza.OrgDepartmentAdapter

import ak.im.module.User
import ak.im.modules.display_name.OrgDepartmentManger
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.SwipeBackActivity

import android.os.Bundle
import android.view.Window

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class OrganizationEditPreActivity : SwipeBackActivity() {

    private var currentUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organization_edit_pre)
        init()
    }

    private fun init() {
        currentUser = UserManager.getInstance().userMe


        val orgAndDepartment =
            OrgDepartmentManger.getDetailOrgNameWithGroupDuty(currentUser)

        // With null or empty org data, the list is left without an adapter or a layout manager.
        if (!orgAndDepartment.isNullOrEmpty()) {

            val adapter = OrgDepartmentAdapter(this@OrganizationEditPreActivity, true)
            adapter.setOnViewClickListener(OrgViewClickListener())

            findViewById<RecyclerView>(R.id.rv_pre_org_dep).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rv_pre_org_dep).adapter = adapter
        }
    }

}
