// Stand-in for the attendance base service's rule lookup of an application bill: the effective rules of a file's org.
package kd.wtc.wtbs.business.web.applybill.operatecore.extend;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.HisDataStatus;

public abstract class WtcAbstractUnityBillAutoOperator {

    /** The entity of the rules this operator applies. */
    protected abstract String getRuleEntity();

    /** The effective rules of the attendance file's org. */
    public List<DynamicObject> getAllRule(long attFileBoId) {
        List<DynamicObject> rules = new ArrayList<>();
        DynamicObject attFile = new HRBaseServiceHelper("wtp_attfile").loadSingle(attFileBoId);
        if (attFile == null) {
            return rules;
        }
        QFilter filter = new QFilter("org", "=", attFile.getLong("org.id"))
            .and(new QFilter("datastatus", "=", HisDataStatus.EFFECTIVE.code));
        for (DynamicObject rule : new HRBaseServiceHelper(getRuleEntity()).loadDynamicObjectArray(filter.toArray())) {
            rules.add(rule);
        }
        return rules;
    }
}
