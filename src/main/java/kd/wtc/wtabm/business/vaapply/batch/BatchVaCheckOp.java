/*
 * Runs before the operation transaction and collects every person or row that fails its check as a
 * separate error on the operation result.
 */
package kd.wtc.wtabm.business.vaapply.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

/**
 * 批量休假的校验操作：假单信息页的确定逐人校验并算出时长，单据的保存、提交逐行校验；不通过的人各记一条错误
 */
public class BatchVaCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Each data entity is routed by its entity type name: the batch info form goes to the info
        // service bean, with the operation options; any other entity is checked row by row as a
        // batch bill.
        for (DynamicObject data : e.getDataEntities()) {
            (BatchVaApplyService.VA_INFO_FORM.equals(data.getDynamicObjectType().getName())
                ? WTCAppContextHelper.getBean(BatchVaInfoService.class).checkVaInfoRows(data, getOption())
                : BatchVaApplyService.INSTANCE.checkBillRows(data)).forEach(getOperationResult()::addErrorInfo);
        }
    }
}
