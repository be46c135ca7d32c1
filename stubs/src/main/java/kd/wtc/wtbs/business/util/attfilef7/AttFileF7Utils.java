// Stand-in for the attendance base service's attendance-file picker helpers.
package kd.wtc.wtbs.business.util.attfilef7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttFileF7Utils {

    private AttFileF7Utils() {
    }

    /** The business ids (boid) of attendance-file versions. */
    public static List<Long> batchQueryAttFileBoidByVid(List<Long> vids) {
        List<Long> boids = new ArrayList<>();
        for (DynamicObject version : new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObjectArray(
            new QFilter("id", "in", vids).toArray())) {
            boids.add(version.getLong("boid"));
        }
        return boids;
    }
}
