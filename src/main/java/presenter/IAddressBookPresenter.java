/*
 * Declares what an address-book screen asks of its presenter: loading pages of the organisation
 * tree, searching, opening departments, counting users, and keeping a selection of users. Items
 * are addressed by list position. The selection is read back both as objects and as a list of
 * strings.
 */
package presenter;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.OrganizationBean;
import ak.im.module.User;

/** The address book (organisation tree, search, selection of users). */
public interface IAddressBookPresenter {
    void destroy();

    void cancelQuery();

    int getChildUserCount(int groupPosition, OrganizationBean org);

    int getNoOrgUserCount();

    int getOrgPosition(OrganizationBean org);

    List<Object> getSelectedUser();

    ArrayList<String> getSelectedUserJidList();

    long getTotalUserCount();

    void handleItemClickWhenDisplayMode(int position);

    void handleItemClickWhenSelectMode(int position);

    void handleSelectedItemClick(int position);

    void handleUserClickWhenSelectMode(User user);

    int indexOfUser(User user);

    void loadAddressPage(int page, boolean needShowDialog, boolean clearOldList);

    void loadNextPage(long departmentId, int pageNumber);

    void queryAddressBook(String keyword, boolean needShowDialog);

    void queryDepartment(long departmentId, boolean needShowDialog);

    void removeSelectedUser(User user);
}
