// Stand-in for the form platform's base-data control: records created by the org, or shared (no org).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "=", 0L));
    }
}
