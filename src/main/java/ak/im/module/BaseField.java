/*
 * Immutable value type for one workflow form field; id, name and type are fixed at construction,
 * and BaseWorkflow keys its field map by id.
 */
package ak.im.module;

/**
 * 审批流程表单中的一个字段，type 如 "datetime"、"department"、"user"、"attachment"
 */
public class BaseField {
    private final String id;
    private final String name;
    private final String type;

    public BaseField(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
