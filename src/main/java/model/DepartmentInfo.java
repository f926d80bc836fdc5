package model;

import java.util.List;

/** One page of a department: sub-departments (OrganizationBean) and users (User), plus the department's user total. */
public class DepartmentInfo {
    public List<Object> items;
    private final long totalCount;

    public DepartmentInfo(List<Object> items, long totalCount) {
        this.items = items;
        this.totalCount = totalCount;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
