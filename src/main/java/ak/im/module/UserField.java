/*
 * Field definition fixed to type user, with the id and name passed through to BaseField.
 */
package ak.im.module;

/**
 * 审批流程中由系统填写的申请人字段，详情列表不单独显示它
 */
public class UserField extends BaseField {
    public UserField(String id, String name) {
        super(id, name, "user");
    }
}
