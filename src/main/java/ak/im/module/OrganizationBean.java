/*
 * One department record; mParentId links each department to its parent by id, and the shown
 * department-path code walks those links upward.
 */
package ak.im.module;

/**
 * 企业组织架构中的一个部门
 */
public class OrganizationBean {
    public String mId;
    public String mParentId;
    public String mDepartment;

    public String getmId() {
        return mId;
    }

    public String getmParentId() {
        return mParentId;
    }
}
