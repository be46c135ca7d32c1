// Stand-in for the attendance base service's attendance-file query: each file with its org.
package kd.wtc.wtbs.business.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.attfileauth.AttFileAuthBase;
import kd.wtc.wtbs.common.model.attfileauth.AttFileInfo;

public class WTCAttFileService {

    private WTCAttFileService() {
    }

    public static List<AttFileInfo> queryAttFileInfoByIds(List<Long> boIds) {
        List<AttFileInfo> infos = new ArrayList<>();
        for (DynamicObject file : new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(
            new QFilter("id", "in", boIds).toArray())) {
            infos.add(new AttFileInfo(new AttFileAuthBase(file.getLong("id"), new AttFileAuthBase(file.getLong("org.id"), null))));
        }
        return infos;
    }
}
