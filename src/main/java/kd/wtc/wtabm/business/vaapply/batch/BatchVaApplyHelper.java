/*
 * Loads batch leave applications by id through the HR base service and returns them in a HashMap
 * keyed by each bill's own id.
 */
package kd.wtc.wtabm.business.vaapply.batch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量休假申请单查询
 */
public class BatchVaApplyHelper {

    /**
     * Shared instance; the class has no fields besides this constant.
     */
    public static final BatchVaApplyHelper INSTANCE = new BatchVaApplyHelper();

    /**
     * 按 id 查询批量休假申请单（含分录），selectFields 为空时查全部字段
     */
    public Map<Long, DynamicObject> queryBatchVaBillByIds(List<Long> ids, String selectFields) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        // The id list goes into a single "in" filter, so all bills come back from one query.
        for (DynamicObject bill : HRBaseServiceHelper.create(BatchVaApplyService.BILL)
            .query(selectFields, new QFilter("id", "in", ids).toArray())) {
            // Keyed by the id field of each result, so a repeated id would replace the earlier
            // entry.
            bills.put(bill.getLong("id"), bill);
        }
        return bills;
    }
}
