/*
 * After a failed submit or submit-effect on the batch leave application list, this handler takes
 * over showing the failure. It suppresses the default message and takes the primary key of the
 * currently selected row. It then queries that bill to count its entry rows. With that count it
 * shows the batch check-result form, or the plain operation result when no form is built; if the
 * bill is not found, nothing is displayed.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyHelper;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * <p>批量假期申请单(新)列表 </p>
 */
public class BatchVaApplyBillTplList extends HRCoreBaseBillList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (Lists.newArrayList("submit", "submiteffect").contains(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (!operationResult.isSuccess()) {
                // With the default message suppressed, the only display of the failure is the
                // branch below.
                operationResult.setShowMessage(false);
                // 2、列表显示
                // 2.1 获取选中行的标识
                IListView listView = (IListView) this.getView();
                ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
                // The primary key is cast to Long, so the list must supply a Long key.
                long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
                // 2.2 查询数据
                Map<Long, DynamicObject> batchVaBillMap = BatchVaApplyHelper.INSTANCE.queryBatchVaBillByIds(Lists.newArrayList(primaryKeyValue), null);
                DynamicObject dynamicObject = batchVaBillMap.get(primaryKeyValue);
                // If the bill is not in the returned map, nothing is shown, because the default
                // message was already turned off.
                if (dynamicObject != null) {
                    DynamicObjectCollection vaEntryColl = dynamicObject.getDynamicObjectCollection("entryentity");
                    // The row count comes from the stored bill, since the list view holds no entry
                    // model.
                    int entryRowCount = vaEntryColl.size();
                    Object opSource = afterDoOperationEventArgs.getSource();
                    FormShowParameter showParameter = BatchBillUnifyService.getInstance().getBatchBillCheckResultForm(opSource, operationResult, this.getPageCache(), entryRowCount);
                    if (showParameter == null) {
                        this.getView().showOperationResult(operationResult);
                    } else {
                        this.getView().showForm(showParameter);
                    }
                }

            }
        }

    }

}
