/*
 * Workflow definition whose fields are held in a LinkedHashMap keyed by field id, so iteration
 * follows the order of the addField calls.
 */
package ak.im.module;

import java.util.LinkedHashMap;

/**
 * 一个审批流程的定义：字段按定义顺序保存，键为字段id
 */
public class BaseWorkflow {
    private final String id;
    private final String name;
    private final LinkedHashMap<String, BaseField> fields = new LinkedHashMap<>();

    public BaseWorkflow(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void addField(BaseField field) {
        // A repeated id replaces the old field but keeps its first position in the order.
        // getFields returns this same map, not a copy.
        fields.put(field.getId(), field);
    }

    public LinkedHashMap<String, BaseField> getFields() {
        return fields;
    }
}
