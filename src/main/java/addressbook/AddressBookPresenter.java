/*
 * Drives an address-book screen that shows users and departments in one mixed list and lets people
 * be picked, with members of a named group blocked from selection. Three loaders share one loading
 * flag and one subscription, so at most one request is live and a new one disposes the old:
 * public-user search (queryAddressBook and loadAddressPage), department browsing (queryDepartment)
 * and department paging (loadNextPage). Each runs its query on the io scheduler and gets the
 * result on the main thread, where the view fills the shared items list. Selection clicks are
 * reported to UserManager's listeners, and the view is refreshed at the clicked row.
 */
package addressbook;

import ak.im.module.AddressBookInfo;
import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;

import android.text.TextUtils;

import ak.im.utils.StringUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import listener.UserSelectListener;

import model.DepartmentInfo;

import observer.BaseObserver;

import presenter.IAddressBookPresenter;


import ui.AddressBookView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import ak.im.R;

public class AddressBookPresenter implements IAddressBookPresenter {
    private final AddressBookView view;
    /**
     * Set before a request starts and cleared by every callback of that request; while it is true,
     * new load calls return early.
     */
    private boolean loading;
    /**
     * Observer of the current request; it is disposed before each new request and in destroy and
     * cancelQuery.
     */
    private BaseObserver subscription;
    /**
     * Server-reported total, set by a search result or a root department query; loadNextPage
     * compares it with the number of users loaded so far.
     */
    private long totalUserCount;
    /**
     * Last department given to queryDepartment; inflateAndQueryDepartment reads it, so it must be
     * set before that chain is subscribed.
     */
    private long departmentId;
    public String searchKeyword;
    public String groupName;
    /**
     * Mixed list of User and OrganizationBean rows, the same object given to view.initAdapter, so
     * it is only cleared in place and never reassigned.
     */
    private List<Object> items;
    private String tag = "IAddressBookOrgArchPresenterImpl";
    private final int pageSize = 20;
    /**
     * Names of the current group's members; stays null when groupName is empty or no such group
     * exists, and then nobody is excluded from selection.
     */
    private Set<String> groupMemberNames;

    public AddressBookPresenter(AddressBookView view,String groupName) {
        this.view = view;
        this.groupName = groupName;
        items = new ArrayList<>();
        initGroupMembers();
    }

    /**
     * Counts only User rows and skips departments; for example, [dept, user, user] gives 2.
     */
    private long countUsers(){
        if (items == null)
            return 0L;
        long totalCount = 0L;
        for(Object item : items){
            if(item instanceof User)
                totalCount ++;
        }
        return totalCount;
    }
    /**
     * Looks up the group before wiring the adapter, so the view gets the member set, possibly
     * null, together with the list.
     */
    private void initGroupMembers(){
        if(!TextUtils.isEmpty(groupName)){
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            if(group != null)
                groupMemberNames = group.getMemberNamesSet();
        }
        view.initAdapter(items,groupMemberNames);
    }

    /**
     * Runs inside Observable.create, so the queryPublicUser call happens on the io thread; it
     * emits one AddressBookInfo and then completes, reading searchKeyword at call time.
     */
    private void queryPublicUsers(int page, ObservableEmitter<AddressBookInfo> emitter) throws Exception {
        emitter.onNext(UserManager.getInstance().queryPublicUser(searchKeyword,page,pageSize,true,null));
        emitter.onComplete();
    }

    /**
     * Inflates the fetched organization tree first, then asks for page 1 of the stored
     * departmentId, so departments are in place before their users are fetched.
     */
    private ObservableSource<DepartmentInfo> inflateAndQueryDepartment(ArrayList<OrganizationBean> list) throws Exception {
        EnterpriseManager.getInstance().inflateOrganizationData(list,true);
        return UserManager.getInstance().queryDepartment(departmentId,1,pageSize,true);
    }

    @Override
    public void destroy(){
        // Unlike cancelQuery, this leaves the loading flag as it is.
        if (subscription!= null)
            subscription.dispose();
    }
    @Override
    public void cancelQuery(){
        // Also clears loading, so the next load call is not rejected as still in progress.
        if(subscription!= null){
            subscription.dispose();
            loading = false;
        }
    }
    /**
     * Scans forward from groupPosition, adding one for each User whose department id, compared as
     * a string, equals org.mId. It stops at a user of org's parent department or at any department
     * row with the same parent id as org, org's own row included. For example, starting at [u(A),
     * u(A), dept B] with A and B siblings gives 2. With position 0 and no org, the whole list size
     * is returned.
     */
    @Override
    public int getChildUserCount(int groupPosition, OrganizationBean org){
        int result = 0;
        if(groupPosition == 0 && org == null){
            return items.size();
        }
        for(int i = groupPosition;i<items.size();i++){
            Object obj = items.get(i);
            if(obj instanceof User){
                User user = (User)obj;
                if(Long.toString(user.getmDepartment()).equals(org.mId)){
                    result++;
                    continue;
                }
                if(Long.toString(user.getmDepartment()).equals(org.mParentId)){
                    break;
                }
            } else if(obj instanceof OrganizationBean){
                OrganizationBean dep = (OrganizationBean)obj;
                if(dep.getmParentId().equals(org.getmParentId())){
                    break;
                }
            }
        }
        return result;
    }
    // Counts the users after the last department in the list.
    @Override
    public int getNoOrgUserCount(){
        int result = 0;
        if(items == null){
            return 0;
        }
        // Walks backwards; for example, [dept A, user, dept B, user, user] gives 2, and a list
        // with no departments gives its full user count.
        for(int i = items.size() - 1; i>= 0; i--){
            Object obj = items.get(i);
            if(obj instanceof User){
                result++;
            } else if(obj instanceof OrganizationBean){
                break;
            }
        }
        return result;
    }
    /**
     * Tries list equality first, then falls back to the first department with the same id, so a
     * different instance of that department is still found; returns -1 when neither matches.
     */
    @Override
    public int getOrgPosition(OrganizationBean org){
        int result = items.indexOf(org);
        if(result != -1){
            return result;
        }
        for(Object obj: items){
            if(obj instanceof OrganizationBean && ((OrganizationBean)obj).getmId().equals(org.getmId())){
                return items.indexOf(obj);
            }
        }
        return -1;
    }
    @Override
    public List<Object> getSelectedUser(){
        return UserManager.getInstance().getSelectedUserList();
    }
    /**
     * The raw-list cast means every selected entry must be a User; any other type fails with a
     * ClassCastException inside the loop.
     */
    @Override
    public ArrayList<String> getSelectedUserJidList(){
        ArrayList<String> jlist = new ArrayList<>();
        for(User strUser:(ArrayList<User>) (ArrayList) UserManager.getInstance().getSelectedUserList()){
            jlist.add(strUser.getJID());
        }
        return jlist;
    }

    @Override
    public long getTotalUserCount() {
        return totalUserCount;
    }

    @Override
    public void handleItemClickWhenDisplayMode(int position) {
    }

    /**
     * Assumes the row at position is a User; a department row there would fail the cast.
     */
    @Override
    public void handleItemClickWhenSelectMode(int position) {
        handleUserClickWhenSelectMode((User) items.get(position));
    }

    /**
     * Here position indexes UserManager's selected list, not items.
     */
    @Override
    public void handleSelectedItemClick(int position) {
        handleUserClickWhenSelectMode((User) UserManager.getInstance().getSelectedUserList().get(position));
    }

    /**
     * For an unselected user, listeners get (user, true); this method does not add the user to any
     * list itself. A selected user is removed through UserManager, and listeners then get (user,
     * false). Either way the view refreshes the row given by indexOfUser, which is -1 when the
     * user is not in items.
     */
    @Override
    public void handleUserClickWhenSelectMode(User user) {
        int userIndex = indexOfUser(user);
        ArrayList<UserSelectListener> listeners = UserManager.getInstance().getUserSelectListeners();
        if(!UserManager.getInstance().isUserSelected(user)){
            // The current account and existing group members cannot be selected.
            if(AccountManager.getInstance().getUsername().equals(user.getName()) ||
                    (groupMemberNames != null && groupMemberNames.contains(user.getName()))){
                Log.w(tag,"user is already in the group.user name:" + user.getName());
                return;
            }
            if(listeners != null) {
                for(UserSelectListener listener : listeners){
                    listener.callback(user, true);
                }
            }
            view.refreshViewAfterClickItem(userIndex, -1);
        } else {
            removeSelectedUser(user);
            if(listeners != null){
                for(UserSelectListener listener : listeners){
                    listener.callback(user,false);
                }
            }
            view.refreshViewAfterClickItem(userIndex,-1);
        }
    }

    /**
     * Matches by list equality first, then by user name; returns -1 if neither finds a User.
     */
    @Override
    public int indexOfUser(User user) {
        int index = items.indexOf(user);
        if (index == -1) {
            for(int i =0,n= items.size();i<n;i++){
                Object obj = items.get(i);
                if(obj instanceof User && ((User)obj).getName().equals(user.getName())){
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * A call made while loading returns without starting a request. A successful reply records the
     * total and, when clearOldList is set, empties items before handing the users and keyword to
     * the view.
     */
    @Override
    public void loadAddressPage(int page, final boolean needShowDialog, final boolean clearOldList) {
        if(needShowDialog)
            view.showQueryingDialog();
        if(loading){
            Log.w(tag,"loading address book");
            return;
        }
        loading = true;
        if(subscription != null)
            subscription.dispose();
        subscription = new BaseObserver<AddressBookInfo>(){
            @Override
            public void onComplete() {
                loading =false;
                view.dismissQueryingDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
                view.setLoadStatus(3,null,16842960L);
                loading = false;
            }

            @Override
            public void onNext(AddressBookInfo obj) {
                loading = false;
                view.dismissQueryingDialog();
                totalUserCount = obj.mTotalCount;
                List<User> us = obj.mUsers;
                // Clearing in place keeps the list object the adapter holds, and the notify runs
                // before new users are filled in, so old rows are dropped first.
                if(clearOldList){
                    items.clear();
                    view.notifyDataSetChanged();
                }
                if(us != null)
                    view.fillDataInSearchMode(searchKeyword,us);
            }
        };
        Observable.<AddressBookInfo>create(emitter -> queryPublicUsers(page, emitter))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscription);
    }

    /**
     * Refuses to load when the User rows already reach totalUserCount and reports status 2
     * instead; for example, a total of 45 with 40 users loaded proceeds, while 45 stops. The
     * departmentId parameter shadows the field and does not update it.
     */
    @Override
    public void loadNextPage(long departmentId, int pageNumber) {
        Log.i(tag,"total count is:" + totalUserCount +",current size:" + items.size());
        if(totalUserCount <= countUsers()){
            Log.w(tag,"load all users do not need load more");
            view.setLoadStatus(2,null,departmentId);
            return;
        }
        if(loading){
            Log.w(tag,"loading next page address book");
            return;
        }
        loading = true;
        if(subscription != null)
            subscription.dispose();
        // String form of the id, used as the key when filling the view.
        final String depId = departmentId + StringUtils.getEmptyString();
        subscription = new BaseObserver<DepartmentInfo>(){
            @Override
            public void onComplete() {
                view.dismissQueryingDialog();
                loading = false;
            }

            @Override
            public void onError(Throwable e) {
                loading =false;
                e.printStackTrace();
                view.showToast(R.string.load_err_try_later);
                view.dismissQueryingDialog();
                view.setLoadStatus(3,null,departmentId);
            }

            @Override
            public void onNext(DepartmentInfo departmentInfo) {
                loading = false;
                List<Object> us = departmentInfo.items;
                view.dismissQueryingDialog();
                view.fillData(depId, us);
            }
        };
        // pageNumber goes straight to the query, with pageSize 20.
        UserManager.getInstance().queryDepartment(departmentId,pageNumber,pageSize,false)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscription);
    }
    /**
     * Stores the keyword for queryPublicUsers to read, then reloads from page 0 with the list
     * cleared.
     */
    @Override
    public void queryAddressBook(String keyword,final boolean needShowDialog){
        searchKeyword = keyword;
        loadAddressPage(0,needShowDialog,true);
    }

    /**
     * An id of exactly zero marks the root: its result resets totalUserCount and clears items
     * before filling. A negative id takes the organization-tree path but skips this reset.
     */
    @Override
    public void queryDepartment(long departmentId, final boolean needShowDialog){
        if(needShowDialog)
            view.showQueryingDialog();
        if(loading){
            Log.w(tag,"loading address book");
            return;
        }
        loading = true;
        if(subscription != null)
            subscription.dispose();
        // Must come before subscribe, since the root path reads this field when the flatMap runs.
        this.departmentId = departmentId;
        subscription = new BaseObserver<DepartmentInfo>(){
            @Override
            public void onComplete() {
                loading =false;
                view.dismissQueryingDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                view.dismissQueryingDialog();
                view.showToast(R.string.load_err_try_later);
                loading = false;
            }

            @Override
            public void onNext(DepartmentInfo departmentInfo) {
                loading = false;
                view.dismissQueryingDialog();
                if(departmentInfo == null){
                    Log.w(tag,"query result is empty");
                    return;
                }
                if(departmentId == 0){
                    totalUserCount = departmentInfo.getTotalCount();
                    view.setTotalUser(totalUserCount);
                    items.clear();
                    view.notifyDataSetChanged();
                }
                List<Object> us = departmentInfo.items;
                if(us != null)
                    view.fillData(departmentId + StringUtils.getEmptyString(),us);
            }
        };

        // The root level first loads the organization tree from the server.
        Observable<DepartmentInfo> observable;
        if(departmentId <= 0){
            observable = EnterpriseManager.getInstance().queryOrganizationFromServer().
                    flatMap(list-> inflateAndQueryDepartment(list));
        } else {
            // Other departments ask for page 1 directly, without fetching the tree again.
            observable = UserManager.getInstance().queryDepartment(this.departmentId,1,pageSize,false);
        }
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscription);
    }

    /**
     * Only drops the user from UserManager; listeners are told by handleUserClickWhenSelectMode,
     * not here.
     */
    @Override
    public void removeSelectedUser(User user){
        UserManager.getInstance().removeSelectedUser(user);
    }
}
