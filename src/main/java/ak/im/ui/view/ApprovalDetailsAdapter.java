/*
 * Turns a Gson-parsed map of approval form values into two parallel string lists, titles and
 * values, and shows them as key/value rows in a RecyclerView. The constructor and refreshData both
 * pass the map to buildDetails. buildDetails keeps only the entries whose keys match non-user
 * fields of the workflow found by workflowId, in that workflow's field order, and formats each
 * value by its field type. getItemCount and onBindViewHolder read both lists at the same index, so
 * each row adds one title and one value together. refreshData rebuilds the lists but does not
 * notify the adapter itself.
 */
package ak.im.ui.view;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.module.UserField;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import ak.im.R;

/**
 * 审批预览列表Adapter
 */
public class ApprovalDetailsAdapter extends RecyclerView.Adapter{

    private LayoutInflater inflater;
    /**
     * Last map handed to refreshData; when a different map arrives later, this one is cleared
     * before it is replaced.
     */
    private LinkedTreeMap approvalDetails;
    //审批详细列表项标题
    private List<String> titles = new ArrayList<>();
    //审批详细列表项内容
    private List<String> values = new ArrayList<>();
    @NonNull
    private String workflowId;
    private Context context;

    /**
     * The first build runs here, so the lists are filled before any bind; a null map leaves them
     * empty and the list shows zero rows.
     */
    public ApprovalDetailsAdapter(Context context, LinkedTreeMap details, @NonNull String workflowId){
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.workflowId = workflowId;
        refreshData(details);
    }

    //将用户地址填写为昵称
    private String convertAddressToNickname(String address){
        User userByJid = UserManager.getInstance().getUserInfoByName(address, false, false);
        // An unknown address yields an empty string, so the row shows a blank value rather than
        // the raw address.
        return userByJid != null ? userByJid.getNickName() : "";
    }

    //创建列表的标题和内容
    private void buildDetails(LinkedTreeMap details) {
        BaseWorkflow baseWorkflowById = WorkflowManager.WorkflowStateHolder.getInstance().getBaseWorkflowById(workflowId);
        LinkedTreeMap refreshDetails = new LinkedTreeMap<String,BaseField>();
        // Returning here, before titles and values are cleared, leaves the rows from the previous
        // build in place when the workflow or its fields cannot be found.
        if (baseWorkflowById == null) return;
        LinkedHashMap<String, BaseField> fields = baseWorkflowById.getFields();
        if (fields == null) return;
        Collection<BaseField> fieldList = fields.values();
        for (BaseField baseField: fieldList) {
            // User-type fields never produce a row, even if the details map has a value for them.
            if (baseField instanceof UserField) {
                continue;
            }
            String id = baseField.getId();
            // Keys in details that match no workflow field are dropped; insertion order here
            // follows the workflow's field order, not the order of details.
            if (details.containsKey(id)) {
                refreshDetails.put(id, details.get(id));
            }
        }
        titles.clear();
        values.clear();
        for (Object key : refreshDetails.keySet()) {
            String value;
            Object v = refreshDetails.get(key);
            // A key present with a null value produces no row.
            if (v == null) {
                continue;
            }
            //取值为double时需要做转化
            if(v instanceof Double){
                // Gson reads JSON numbers as Double; they are shown in plain notation without a
                // trailing ".0". For example, 1.7E12 becomes "1700000000000" and 3.9 stays "3.9".
                value = BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString();
            }else {
                // Non-number values, including nested Gson maps or lists, are shown through their
                // toString form.
                value = v.toString();
            }
            BaseField fieldById = WorkflowManager.WorkflowStateHolder.getInstance()
                    .getBaseFieldByWorkflowIdAndFieldId(workflowId, (String) key);
            // If the field cannot be found, the row gets an empty title and the type falls back to
            // an empty string.
            String title = (fieldById != null) ? fieldById.getName() : "";
            String type = (fieldById != null) ? fieldById.getType() : "";

            // The "cc" entry and attachment fields are left out of the list.
            if (TextUtils.equals(key.toString(), "cc") || TextUtils.equals(type, "attachment") ) {
                continue;
            }
            // A switch on a null String throws NullPointerException, so a missing type is mapped
            // to the default branch this way.
            if (type == null) {
                type = "";
            }
            String showValue;
            switch (type) {
                case "datetime":
                    // The value must be an integer string such as "1700000000000", which the
                    // Double branch above produces; a fractional value like "3.9" makes
                    // Long.parseLong throw NumberFormatException, and it is not caught here.
                    showValue = DateUtils.getDate(Long.parseLong(value),
                            context.getString(R.string.yyyy_mm_dd_hh_mm));
                    break;

                case "department":
                    OrganizationBean org = EnterpriseManager.getInstance()
                            .getOrganizationById(value);
                    // An unknown department id shows as an empty value.
                    showValue = (org != null) ? org.mDepartment : "";
                    break;

                case "user":
                    showValue = convertAddressToNickname(value);
                    break;

                default:
                    showValue = value;
            }
            // Title and value are appended in the same step, which keeps both lists the same
            // length.
            titles.add(title + ": ");
            values.add(showValue);
        }
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ApprovalViewHolder viewHolder = (ApprovalViewHolder) holder;
        viewHolder.keyView.setText(titles.get(position));
        viewHolder.valueView.setText(values.get(position));
        viewHolder.itemView.setTag(titles);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ApprovalViewHolder(inflater.inflate(R.layout.item_approval_in_details, parent, false));
    }

    /**
     * 刷新当前adapter的数据
     * @param details 刷新的数据
     */
    public void refreshData(LinkedTreeMap details) {
        // A null map is logged and ignored, leaving the current rows untouched.
        if (details == null) {
            Log.w("ApprovalListDetailsAdapter", "ApprovalDetails is null cancel update");
            return;
        }
        if (approvalDetails == null) {
            approvalDetails = details;
        } else {
            //清空原数据
            if (approvalDetails != details) {
                // The previous map is only cleared when it is a different instance; clearing the
                // same instance would empty the data that buildDetails is about to read.
                approvalDetails.clear();
            }
            approvalDetails = details;
        }
        buildDetails(details);
    }

    public static class ApprovalViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView keyView;
        TextView valueView;

        ApprovalViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            keyView = itemView.findViewById(R.id.tv_approval_key);
            valueView = itemView.findViewById(R.id.tv_approval_value);
        }
    }
}
