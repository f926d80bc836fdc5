package events;

import ak.im.module.OrganizationBean;

/** Posted when an organization entry was synchronized; type TYPE_MINE = the own one. */
public class OrganizationBeanSyncEvent {
    public static final int TYPE_MINE = 1;

    public final OrganizationBean bean;
    public final int type;

    public OrganizationBeanSyncEvent(OrganizationBean bean, int type) {
        this.bean = bean;
        this.type = type;
    }
}
