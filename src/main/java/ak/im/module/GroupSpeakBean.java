/*
 * Immutable record of one message sent in a group, tagged with the year-month string used to count
 * a member's messages per month; equals is not overridden, so equal records are not merged.
 */
package ak.im.module;

/**
 * 群内的一次发言记录，按月统计发言次数用
 */
public class GroupSpeakBean {
    private final String groupName;
    private final String uniqueId;
    private final String yearMonthTime;

    public GroupSpeakBean(String groupName, String uniqueId, String yearMonthTime) {
        this.groupName = groupName;
        this.uniqueId = uniqueId;
        this.yearMonthTime = yearMonthTime;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getYearMonthTime() {
        return yearMonthTime;
    }
}
