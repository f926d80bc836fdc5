/*
 * Loads the approval workflow definitions from the server into a process-wide singleton holder and
 * answers lookups of a workflow, or of one of its fields, by id. initWorkflowData sends a
 * "workflow.list" get query through ManagerIQ and parses the reply as a WorkflowListResponse. Only
 * when the return code is zero does it replace the map with workflows built from each
 * WorkflowInfo. loadSuccess records the outcome of the last load. Other threads see the map and
 * the flag because they are a ConcurrentHashMap and a volatile field.
 */
package ak.im.sdk.manager;

import android.content.Context;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.UserField;
import ak.im.utils.Log;
import iq.ManagerIQ;

/**
 * 审批流程管理: the approval workflow definitions (form fields) of the enterprise, loaded from the
 * server after each login.
 */
public class WorkflowManager {
    private static final String TAG = "WorkflowManager";
    /** The field the system fills with the applicant. */
    private static final String APPLICANT_TYPE = "applicant";

    public static class WorkflowStateHolder {
        private static final WorkflowStateHolder INSTANCE = new WorkflowStateHolder();

        public static WorkflowStateHolder getInstance() {
            return INSTANCE;
        }

        /**
         * Keyed by workflow id; empty until the first accepted load, so every lookup returns null
         * before then.
         */
        private final Map<String, BaseWorkflow> workflows = new ConcurrentHashMap<>();
        /**
         * False before the first load and after any refused or failed load; a successful load sets
         * it true until the next call.
         */
        private volatile boolean loadSuccess;

        private WorkflowStateHolder() {
        }

        /**
         * Blocking load of the workflow definitions; approval-notice sessions are shown only after
         * it succeeded.
         */
        public void initWorkflowData(Context context) {
            try {
                Akeychat.WorkflowListResponse response = Akeychat.WorkflowListResponse.parseFrom(
                        ManagerIQ.query("workflow.list", IQ.Type.get, null));
                // A non-zero return code leaves the previous definitions in place; only the flag
                // changes.
                if (response.getResult().getReturnCode() != 0) {
                    Log.w(TAG, "workflows refused:" + response.getResult().getDescription());
                    loadSuccess = false;
                    return;
                }
                // Cleared only after the reply was parsed and accepted, so a refused reply or a
                // query that throws keeps the earlier definitions readable.
                workflows.clear();
                for (Akeychat.WorkflowInfo info : response.getWorkflowsList()) {
                    BaseWorkflow workflow = new BaseWorkflow(info.getId(), info.getName());
                    for (Akeychat.WorkflowField field : info.getFieldsList()) {
                        // A field whose type equals "applicant" becomes a UserField with only id
                        // and name; every other type is kept as a BaseField carrying its type
                        // string.
                        workflow.addField(APPLICANT_TYPE.equals(field.getType())
                                ? new UserField(field.getId(), field.getName())
                                : new BaseField(field.getId(), field.getName(), field.getType()));
                    }
                    workflows.put(workflow.getId(), workflow);
                }
                loadSuccess = true;
                Log.i(TAG, "workflows loaded:" + workflows.size());
            } catch (Exception e) {
                Log.w(TAG, "load workflows failed:" + e.getMessage());
                loadSuccess = false;
            }
        }

        public boolean getLoadSuccess() {
            return loadSuccess;
        }

        public BaseWorkflow getBaseWorkflowById(String workflowId) {
            return workflowId == null ? null : workflows.get(workflowId);
        }

        public BaseField getBaseFieldByWorkflowIdAndFieldId(String workflowId, String fieldId) {
            BaseWorkflow workflow = getBaseWorkflowById(workflowId);
            // Returns null for a null or unknown workflow id or a null field id; otherwise it
            // returns whatever the workflow's field map holds for that id.
            return workflow == null || fieldId == null ? null : workflow.getFields().get(fieldId);
        }
    }
}
