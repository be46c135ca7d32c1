/*
 * Backs the edit page of the batch leave application template bill. It passes entity, permission
 * and parent-F7 parameters before the form opens. "modifyentry" and "modifyentrychange" open an
 * edit popup that receives the serialized bill and the current entry row index. On close, the
 * returned package is written back into that row. Save, submit and submit-effect run a data-rule
 * check and give entry rows ids before the operation. Afterwards, failures are shown through a
 * batch check-result form when one is built. Change detection on close is limited to a fixed set
 * of properties, and row deletion refreshes the summary text.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaPropertyHelper;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.business.bill.batchbill.BillPropertyHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;

/**
 * <p>批量假期申请单模板表单插件</p>
 */
public class BatchVaApplyBillTplEdit extends HRCoreBaseBillEdit {

    /**
     * The service bean is looked up once per plugin instance and used by the edit, close and
     * refresh paths.
     */
    private BatchVaApplyService batchVaApplyService = WTCAppContextHelper.getBean(BatchVaApplyService.class);

    /**
     * 自定义初始化表单插件
     *
     * @param args 参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // These custom parameters travel with the show parameter as plain strings and are read by
        // the base HR plugin or the page itself.
        formShowParameter.setCustomParam("customHREntityNumber", "wtabm_batchvaapply");
        // The permission item id is passed through unchanged.
        String permItemId = "47150e89000000ac";
        formShowParameter.setCustomParam("customHRPermItemId", permItemId);
        // A dotted path that names the adminorg property reached through the attfilebasef7 field.
        String propKey = "attfilebasef7.adminorg";
        formShowParameter.setCustomParam("custom_parent_f7_prop", propKey);
    }

    /**
     * 绑定数据完成后触发此方法
     *
     * @param event 事件
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Clears the dirty flag so that binding alone does not trigger an unsaved-changes prompt.
        this.getModel().setDataChanged(false);
    }

    /**
     * 预置操作，预校验一些不进行后台操作就能提前知道的错误
     *
     * @param beforeDoOperationEventArgs 操作执行前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate)beforeDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        // Both modify keys open the same popup; the operation itself is not cancelled here.
        if (WTCStringUtils.equals(operateKey, "modifyentry")) {
            this.showEditPage();
        } else if (WTCStringUtils.equals(operateKey, "modifyentrychange")) {
            this.showEditPage();
        } else if (Lists.newArrayList("save", "submit", "submiteffect").contains(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 4、校验数据的合法性
            BillResponse billResponse = BatchVaApplyService.INSTANCE.checkDataRule(dataEntity);
            if (!billResponse.isSuccess()) {
                // 不通过则不执行后续操作
                this.getView().showTipNotification(billResponse.topErrMsg());
                // After cancelling, the method still continues to the id fill on the next
                // statement.
                beforeDoOperationEventArgs.setCancel(true);
            }

            // 为申请明细记录填充申请明细ID
            batchVaApplyService.fillEntryId(this.getModel().getDataEntity(true));

        } else if ("discard".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 4、校验数据的合法性
            BillResponse billResponse = BatchVaApplyService.INSTANCE.checkDataRule(dataEntity);
            if (!billResponse.isSuccess()) {
                // 不通过则不执行后续操作
                this.getView().showTipNotification(billResponse.topErrMsg());
                beforeDoOperationEventArgs.setCancel(true);
            }
            this.fillEntryId();
        }
    }

    /**
     * Assigns new ids to entry rows whose id is 0 and leaves rows that already have ids untouched.
     * For example, with 5 rows of which 2 have id 0, genLongIds(2) returns two ids, assigned to
     * those rows in collection order.
     */
    private void fillEntryId() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection vaInfoEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
        // An id of 0 marks a row that has not yet received an id.
        List<DynamicObject> entriesWithoutId = vaInfoEntryColl.stream().filter(item -> item.getLong("id")==0).collect(Collectors.toList());
        if (WTCCollections.isNotEmpty(entriesWithoutId)) {
            // 批量生成ID
            long[] ids = ID.genLongIds(entriesWithoutId.size());
            for (int index = 0; index < entriesWithoutId.size(); index++) {
                DynamicObject vaInfoEntryDy = entriesWithoutId.get(index);
                vaInfoEntryDy.set("id", ids[index]);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (Lists.newArrayList("save", "submit", "submiteffect").contains(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (!operationResult.isSuccess()) {
                // The framework's default message is suppressed, so the failure is shown only
                // once, either by the result form or by showOperationResult.
                operationResult.setShowMessage(false);
                IDataModel model = this.getModel();
                // The entry row count is passed so the check-result form can be built from the
                // operation result.
                int entryRowCount = model.getEntryRowCount("entryentity");
                Object source = afterDoOperationEventArgs.getSource();
                FormShowParameter showParameter = BatchBillUnifyService.getInstance().getBatchBillCheckResultForm(source, operationResult, this.getPageCache(), entryRowCount);
                // Falls back to the plain operation-result display when no check-result form is
                // returned.
                if (showParameter == null) {
                    this.getView().showOperationResult(operationResult);
                } else {
                    this.getView().showForm(showParameter);
                }
                // The summary is refreshed on failure and on success alike, but only success
                // clears the dirty flag.
                batchVaApplyService.refreshVaInfoSummary(this.getView());
            } else {
                batchVaApplyService.refreshVaInfoSummary(this.getView());
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 批量假期，打开添加/修改假期页面<br>
     */
    private void showEditPage() {
        // 1、准备弹窗
        FormShowParameter batchVaInfoForm = batchVaApplyService.getBatchVaInfoForm(true);
        // The popup receives the current row index so it knows which detail row is being edited.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        batchVaInfoForm.setCustomParam("entryCurrentRowIndex", entryCurrentRowIndex);
        // 2、将原始的数据包序列化为 Base64 字符串后传递
        batchVaInfoForm.setCustomParam("sourcedataentity",
            SerializationUtils.serializeToBase64(this.getModel().getDataEntity(true)));
        // The callback id "modifyentry" is what closedCallBack matches to write the result back.
        batchVaInfoForm.setCloseCallBack(new CloseCallBack(this, "modifyentry"));
        this.getView().showForm(batchVaInfoForm);
    }

    /**
     * 修改假期界面点击确定之后的回调
     *
     * @param evt 关闭回调事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (WTCStringUtils.equals(actionId, "modifyentry")) {
            Object returnData = evt.getReturnData();
            // With no return data, the model is left unchanged.
            if (returnData != null) {
                DynamicObject batchVaInfoDyn = (DynamicObject)returnData;
                IDataModel model = this.getModel();
                model.beginInit();
                // 将修改完成返回的数据集刷新到界面上
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                Map<String, String> billModelPropertyMap = BatchVaPropertyHelper.getBillModelPropertyMap();
                // 构建属性值复制器
                BillPropertyHelper billPropertyHelper = new BillPropertyHelper(model, batchVaInfoDyn);
                billPropertyHelper.setPropertyMap(billModelPropertyMap);
                // Directs the copied values into the current entry row.
                billPropertyHelper.setWriteToIndex(entryCurrentRowIndex);
                // 写入界面
                billPropertyHelper.setModelDataValue();

                // 提交数据给 BOS 框架更新缓存
                model.updateCache();

                // 填充单据型：审批申请明细中的字段数据
                batchVaApplyService.fillVaEntryInfo(this.getView(), entryCurrentRowIndex);

                // 填充申请明细中的 开始时间、结束时间、假期类型、开始午别、结束午别、假期单位
                batchVaApplyService.fillVaEntryDateInfo(this.getView(), entryCurrentRowIndex);
                this.getView().updateView("subentryentity");
                this.getView().updateView("entryentity");
                model.endInit();

                // 更新顶部的假期信息
                batchVaApplyService.refreshVaInfoSummary(this.getView());
            }
        }
    }

    /**
     * 在界面关闭之前调用
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        DynamicObject dy = this.getModel().getDataEntity(true);
        // Only these properties keep their change flags; every other property, including fields
        // inside entry rows, is marked unchanged before the close check.
        Set<String> checkChangeProps = Sets.newHashSet("attfilebasef7", "attfilebasef7_id", "vacationtypelist", "startdate", "enddate",
            "unit", "applytime", "adminorg", "adminorg_id", "org", "org_id", "desc", "changetype", "entryentity");
        this.checkChange(dy, checkChangeProps);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        batchVaApplyService.refreshVaInfoSummary(this.getView());
    }

    /**
     * 将不在检查范围内的属性（含分录内属性）标记为未变更
     *
     * @param dy  检测参数 {@link DynamicObject}
     * @param checkChangeProps 需要检查变更的属性名
     */
    @SuppressWarnings("all")
    private void checkChange(DynamicObject dy, Set<String> checkChangeProps) {
        // Clears the business-changed flag of each property whose name is not in the set, then
        // recurses into every row of each collection property.
        DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
        DataEntityState dataEntityState = dy.getDataEntityState();
        for (IDataEntityProperty property : properties) {
            // For a collection property, its own flag is cleared if it is unlisted, and each row
            // is then processed with the same set.
            if (property instanceof DynamicCollectionProperty) {
                if (!checkChangeProps.contains(property.getName())) {
                    dataEntityState.setBizChanged(property.getOrdinal(), false);
                }
                DynamicObjectCollection entryColl = dy.getDynamicObjectCollection(property.getName());
                for (DynamicObject entryDy : entryColl) {
                    checkChange(entryDy, checkChangeProps);
                }
            }
            // Every property, including collection properties, is also checked by name here. For
            // example, "desc" keeps its flag, while a field inside an entry row that is not in the
            // set is cleared even though "entryentity" is listed.
            String name = property.getName();
            if (!checkChangeProps.contains(name)) {
                dataEntityState.setBizChanged(property.getOrdinal(), false);
            }
        }
    }

}
