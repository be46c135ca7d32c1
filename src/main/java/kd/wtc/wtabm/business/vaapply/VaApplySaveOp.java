package kd.wtc.wtabm.business.vaapply;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;

/**
 * 休假单的保存、提交：不论单据来自 PC、卡片、移动端、变更还是导入，都按 PC 单据的算法重算各行时长，并由各行得出单据头
 */
public class VaApplySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> bills = Arrays.asList(e.getDataEntities());
        new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, bills, null).refresh();
        bills.forEach(VaApplyService::setHeader);
    }
}
