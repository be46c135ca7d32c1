/*
 * Before the save or submit transaction runs, every vacation bill's rows are checked through
 * VaBillCheckService. Each error it returns is recorded on the operation result. Each bill's
 * header fields are then rebuilt from its rows via VaApplyService.setHeader.
 */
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
 * 休假单的保存、提交：不论单据来自 PC、卡片、移动端、变更还是导入，都按 PC 单据的算法重算各行时长并做休假信息页的校验，
 * 不通过的行各记一条错误；再由各行得出单据头
 */
public class VaApplySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<DynamicObject> bills = Arrays.asList(e.getDataEntities());
        new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, bills, null).checkRows(getOption())
            .forEach(getOperationResult()::addErrorInfo);
        // This runs for every bill, including those that just received errors, so the header's
        // type names and dates match the rows being saved.
        bills.forEach(VaApplyService::setHeader);
    }
}
