/*
 * mUsers starts as an empty list and stays non-null unless reassigned.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * 公开用户查询的一页结果
 */
public class AddressBookInfo {
    public long mTotalCount;
    public List<User> mUsers = new ArrayList<>();
}
