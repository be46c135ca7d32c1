/*
 * Backs the batch leave application edit page, where the user adds leave detail rows through a
 * popup. After data binding it fills date details, refreshes the entry grid and the summary text,
 * then marks the model unchanged. The "addentry" operation opens the popup only once an
 * administrative organization is chosen. When the popup closes, a Base64-serialized
 * BatchBillCheckResult is read from the page cache key "vaReturnToParentData". Its entry data is
 * copied into the model, derived fields are filled, the views and summary are refreshed, and the
 * cache key is removed.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaPropertyHelper;
import kd.wtc.wtabm.common.constants.batch.BatchVaApplyConstants;
import kd.wtc.wtbs.business.bill.batchbill.BillPropertyHelper;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * <p>批量假期申请：单据编辑页 </p>
 */
public class BatchVaApplyBillEdit extends HRCoreBaseBillEdit implements BatchVaApplyConstants {

    /**
     * The service bean is looked up once per plugin instance and shared by every handler below.
     */
    private BatchVaApplyService batchVaApplyService = WTCAppContextHelper.getBean(BatchVaApplyService.class);

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 填充申请明细中的 开始时间、结束时间、假期类型、开始午别、结束午别、假期单位
        batchVaApplyService.fillVaEntryDateInfo(this.getView(), -1);
        // Redraws the entry grid so the values just filled are shown.
        this.getView().updateView("entryentity");
        // 更新顶部文字描述
        batchVaApplyService.refreshVaInfoSummary(this.getView());
        // Marks the model unchanged after the programmatic fills above, so opening the page does
        // not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 操作执行前事件
     * @param evt 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate op = (AbstractOperate)evt.getSource();
        String operateKey = op.getOperateKey();
        // 一、获取当前的行政组织
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (WTCStringUtils.equals(operateKey, "addentry")) {
            // Reads the id of the referenced organization; it is 0 when no organization is set.
            long adminOrgId = dataEntity.getLong("adminorg.id");
            if (adminOrgId == 0) {
                getView().showTipNotification(VaKDStringHelper.chooseAdminOrg());
                // Cancelling stops the "addentry" operation, and the return skips opening the
                // popup.
                evt.setCancel(true);
                return;
            }
            this.showAddNewPage();
        }
    }

    /**
     * 准备弹窗 打开添加新假期页面
     */
    private void showAddNewPage() {
        FormShowParameter batchVaInfoForm = batchVaApplyService.getBatchVaInfoForm(false);
        // The callback id "addentry" routes the popup's close event back into closedCallBack
        // below.
        batchVaInfoForm.setCloseCallBack(new CloseCallBack(this, "addentry"));
        this.getView().showForm(batchVaInfoForm);
    }


    /**
     * 打开的批量假期【点确定】后的返回结果
     *
     * @param evt 打开的批量假期【点确定】后的返回结果
     */
    @SuppressWarnings("all")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (WTCStringUtils.equals(actionId, "addentry")) {
            BatchBillCheckResult batchBillCheckResult = this.getVaInfoReturnData();
            // For "addentry", rows are added only when every check in the result passed; otherwise
            // the cached result is left in place.
            if (batchBillCheckResult != null && batchBillCheckResult.isAllSuccess()) {
                this.addEntryRows((DynamicObject) batchBillCheckResult.getData());
                this.clearVaInfoReturnDataCache();
            }
        } else if (WTCStringUtils.equals(actionId, "modifyentry")) {
        } else if ("ensure".equals(actionId)) {
            BatchBillCheckResult batchBillCheckResult = this.getVaInfoReturnData();
            if (batchBillCheckResult != null) {
                // The "ensure" branch adds rows from any non-null result, without checking
                // isAllSuccess.
                this.addEntryRows((DynamicObject) batchBillCheckResult.getData());
                this.clearVaInfoReturnDataCache();
            }
        }
    }

    /**
     * 添加明细
     *
     * @param batchVaInfoDyn 批量假期申请单据数据包
     */
    private void addEntryRows(DynamicObject batchVaInfoDyn) {
        // A null package or an empty entry collection leaves the model untouched.
        if (Objects.isNull(batchVaInfoDyn)) {
            // 批量假期数据包为空
            return;
        }
        DynamicObjectCollection entryColl = batchVaInfoDyn.getDynamicObjectCollection("entryentity");
        if (WTCCollections.isEmpty(entryColl)) {
            // 明细集合为空
            return;
        }
        IDataModel model = this.getModel();
        // Values are copied in init mode until endInit further down, after both grids have been
        // redrawn.
        model.beginInit();
        // The map pairs source fields of the returned package with fields of this bill's model,
        // and the helper copies values by those pairs.
        Map<String, String> billModelPropertyMap = BatchVaPropertyHelper.getBillModelPropertyMap();
        // 构建属性值复制器
        BillPropertyHelper billPropertyHelper = new BillPropertyHelper(model, batchVaInfoDyn);
        billPropertyHelper.setPropertyMap(billModelPropertyMap);
        // 写入界面
        billPropertyHelper.setModelDataValue();

        // 提交数据给 BOS 框架更新缓存
        model.updateCache();

        // 填充单据型：审批申请明细中的字段数据
        batchVaApplyService.fillVaEntryInfo(this.getView(), -1);

        // 填充申请明细中的 开始时间、结束时间、假期类型、开始午别、结束午别、假期单位
        batchVaApplyService.fillVaEntryDateInfo(this.getView(), -1);

        // Both the sub-entry and the entry grids are redrawn, since the fills above can change
        // either.
        this.getView().updateView("subentryentity");
        this.getView().updateView("entryentity");
        model.endInit();

        // 更新顶部的假期信息
        batchVaApplyService.refreshVaInfoSummary(this.getView());
    }

    /**
     * 打开添加/修改假期操作返回的数据<br>
     *
     * @return 添加假期操作返回的批量请假的数据
     */
    private BatchBillCheckResult getVaInfoReturnData() {
        IPageCache pageCache = this.getView().getPageCache();
        // A missing or empty cache value yields null, which the callers treat as "nothing
        // returned".
        String dataStr = pageCache.get("vaReturnToParentData");
        if (HRStringUtils.isNotEmpty(dataStr)) {
            return (BatchBillCheckResult)SerializationUtils.deSerializeFromBase64(dataStr);
        }
        return null;
    }

    /**
     * 清空批量假期返回数据的缓存信息<br>
     */
    private void clearVaInfoReturnDataCache() {
        // Removing the key keeps a later popup close from reusing an old result.
        this.getPageCache().remove("vaReturnToParentData");
    }

}
