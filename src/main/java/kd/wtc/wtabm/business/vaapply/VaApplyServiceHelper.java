/*
 * Reads leave application bills of entity wtabm_vaapply through the inherited HR base helper;
 * INSTANCE is a shared instance, and queryOriginalOne loads a single bill matching the given
 * filter.
 */
package kd.wtc.wtabm.business.vaapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 休假申请单的数据访问
 */
public class VaApplyServiceHelper extends HRBaseServiceHelper {

    public static final VaApplyServiceHelper INSTANCE = new VaApplyServiceHelper();

    public VaApplyServiceHelper() {
        super("wtabm_vaapply");
    }

    /**
     * 按条件查询库中的单据，不存在时返回 null
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return loadDynamicObject(filter);
    }
}
