// Stand-in for the attendance base service's unified bill helpers.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BillUnifyService {

    private BillUnifyService() {
    }

    /** The current version ids of the user's enabled attendance files. */
    public static List<Long> getCurrUserAttFileTop1Ver(Long userId, String appId, String entityId, String propKey) {
        List<Long> versions = new ArrayList<>();
        QFilter filter = new QFilter("attperson", "=", userId).and(new QFilter("enable", "=", "1"));
        for (DynamicObject file : new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(filter.toArray())) {
            if (file.getLong("currentversion.id") != 0L) {
                versions.add(file.getLong("currentversion.id"));
            }
        }
        return versions;
    }
}
