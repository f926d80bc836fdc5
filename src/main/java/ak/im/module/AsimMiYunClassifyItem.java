/*
 * Value object for one category with its id, display name and item count, ordered by id.
 */
package ak.im.module;

/**
 * 密云（自己的云存储会话）中的一个收藏分类：0 为未分类，1 为“收藏”
 */
public class AsimMiYunClassifyItem implements Comparable<AsimMiYunClassifyItem> {
    /**
     * The id is fixed at construction, while name and count can change.
     */
    private final Long directoryId;
    private String name;
    private int count;

    public AsimMiYunClassifyItem(long directoryId, String name, int count) {
        this.directoryId = directoryId;
        this.name = name;
        this.count = count;
    }

    public Long getDirectoryId() {
        return directoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 按分类 id 排序，未分类和“收藏”在前
     */
    @Override
    public int compareTo(AsimMiYunClassifyItem other) {
        // Ids compare numerically, so ids 0 and 1 come before any larger id.
        return Long.compare(directoryId, other.directoryId);
    }
}
