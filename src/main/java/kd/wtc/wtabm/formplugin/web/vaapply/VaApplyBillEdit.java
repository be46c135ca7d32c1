/*
 * Runs the edit form of a vacation application bill: it sets the window caption, guards
 * operations, and keeps entry rows, time summaries and hand-over fields in step with the model.
 * beforeDoOperation routes each operation key. Save and submit go through saveOrSubmit, whose
 * dealSingle first runs the embedded child page's checks and its ensure operation, then writes the
 * child's VaInfoVo into the entries. closedCallBack merges rows returned under newentry and
 * editrow, while afterBindData and afterDoOperation recompute times. The page cache holds
 * singlePageId and the FORCE_CLOSE flag, which beforeClosed reads before warning about unsaved
 * child changes.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaApplyServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.web.applybill.service.BillCheckService;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillKDString;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.web.WTCBaseBillCommon;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeBreastDayTypeEnum;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * Also a Consumer of PackageDataEvent: initialize registers this instance on the entryentity grid,
 * so accept receives that grid's package-data events and can adjust each row's operation column.
 */
public class VaApplyBillEdit extends HRCoreBaseBillEdit implements Consumer<PackageDataEvent> {

    private static final Log LOG = LogFactory.getLog(VaApplyBillEdit.class);

    /**
     * Callback id of the leave confirmation; the literal "back" passed in
     * showDateChangeNotifyAndCancelClose must equal it, or confirmCallBack never closes the page.
     */
    private static final String BACK_ID = "back";

    /**
     * Page cache key whose value "1" marks the page as allowed to close without the unsaved-change
     * prompt. dealSingle and confirmCallBack write it, and beforeClosed reads it.
     */
    protected static final String FORCE_CLOSE = "force_close";

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String WTABM_FORMPLUGIN = "wtc-wtabm-formplugin";

    /**
     * Service bean taken from the app context once per plugin instance. It serves the instance
     * calls (setEntryEntity, dealBreastfeedingLeave, handleVisForQuota); most other work goes
     * through static VaApplyService methods.
     */
    VaApplyService vaApplyService = WTCAppContextHelper.getBean(VaApplyService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs event) {
        // Builds the caption from the stored bill. A new bill (null pkId), or an id with no row in
        // wtabm_vaapply, keeps the default caption.
        super.preOpenForm(event);
        FormShowParameter formShowParameter = event.getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            if (pkId != null) {
                String formId = formShowParameter.getFormId();
                HRBaseServiceHelper helper = new HRBaseServiceHelper("wtabm_vaapply");
                DynamicObject dy = helper.queryOne(pkId);
                if (dy == null) {
                    return;
                }
                String applyType = dy.getString("applytyperadio");
                String caption;
                // applytyperadio "2" picks the batch captions, split by ischange, whatever the
                // form id. Otherwise the caption depends on which of four form ids is opening, and
                // any other form id returns without touching the caption.
                if ("2".equals(applyType)) {
                    boolean isChange = dy.getBoolean("ischange");
                    if (isChange) {
                        caption = BatchBillKDString.batchVaChange();
                    } else {
                        caption = BatchBillKDString.batchVa();
                    }
                } else if (HRStringUtils.equals("wtabm_vaapply", formId)) {
                    caption = ResManager.loadKDString("为他人申请休假", "VaApplyBillEdit_09", WTABM_FORMPLUGIN, new Object[0]);
                } else if (HRStringUtils.equals("wtabm_vaupdate", formId)) {
                    caption = ResManager.loadKDString("为他人申请休假变更", "VaApplyBillEdit_10", WTABM_FORMPLUGIN, new Object[0]);
                } else if (HRStringUtils.equals("wtabm_vaapplyself", formId)) {
                    caption = ResManager.loadKDString("休假申请", "VaApplyBillEdit_11", WTABM_FORMPLUGIN, new Object[0]);
                } else if (HRStringUtils.equals("wtabm_vaupdateself", formId)) {
                    caption = ResManager.loadKDString("休假申请变更", "VaApplyBillEdit_12", WTABM_FORMPLUGIN, new Object[0]);
                } else {
                    return;
                }
                // When an attendance file is linked, its localized name is appended after a
                // hyphen, for example caption "-" name.
                DynamicObject attFile = dy.getDynamicObject("attfile");
                if (attFile != null) {
                    caption += "-" + attFile.getLocaleString("name");
                }
                formShowParameter.setCaption(caption);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operation key. Keys that open a page here (opaddnewpage, editrow)
        // always cancel the platform operation. deleteentry is cancelled only when it would leave
        // no row. Save and submit variants are checked in saveOrSubmit, and update is vetted
        // before the update form opens.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        long beginTime = System.currentTimeMillis();
        LOG.info("vaapply beforeDoOperation begin, opkey:{}, time:{}", operateKey, beginTime);
        // When the attendance-file check reports false, the method returns at once, so no
        // key-specific branch runs and the end time is not logged.
        if (!WTCBaseBillCommon.verifyAttFileExist(args, this.getView())) {
            return;
        }
        if (StringUtils.equals(operateKey, "opaddnewpage")) {
            // attfile.id reads 0 when no attendance file is chosen; the add page opens only when
            // one is, but the operation is cancelled in both cases.
            long attfileBo = this.getView().getModel().getDataEntity().getLong("attfile.id");
            if (attfileBo != 0) {
                VaApplyService.showAddNewPage(this.getView(), this);
            }
            args.setCancel(true);
        } else if (HRStringUtils.equals("editrow", operateKey)) {
            VaApplyService.showEditPage(this.getView(), this);
            args.setCancel(true);
        } else if (HRStringUtils.equals("deleteentry", operateKey)) {
            // Deletion passes only with at least two rows and at least one row left after removing
            // the selection. For example, 3 rows with 2 selected pass, while 3 rows with 3
            // selected, or a single row, show the tip and cancel.
            final int[] selectRows = ((EntryGrid)this.getControl("entryentity")).getSelectRows();
            int entrySize = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
            if (entrySize >= 2 && entrySize - selectRows.length >= 1) {
                // ok
            } else {
                this.getView().showTipNotification(ResManager
                    .loadKDString("最少需要保留1条休假信息。", "VaApplyBillEdit_05", WTABM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("submit", operateKey)
            || HRStringUtils.equals("submit-audit", operateKey) || HRStringUtils.equals("submiteffect", operateKey)) {
            saveOrSubmit(args);
        } else if (StringUtils.equals(operateKey, "vadetail")) {
            VaApplyService.showVaDetailPage(this.getView());
        } else if (StringUtils.equals(operateKey, "update")) {
            // Checks run in order: couldChange on the in-memory bill, then a fresh load of the
            // stored bill for ishavechange, then its billstatus, which must be "C" before
            // showUpdateForm receives the primary key as a Long.
            final DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            final Object pkValue = dynamicObject.getPkValue();
            BillResponse billResponse = VaApplyService.couldChange(dynamicObject, op.getEntityId(),
                    BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()));
            if (!billResponse.isSuccess()) {
                this.getView().showTipNotification(billResponse.getMessage().get(0));
                args.setCancel(true);
                return;
            }

            final VaApplyServiceHelper vaApplyServiceHelper = WTCAppContextHelper.getBean(VaApplyServiceHelper.class);
            final DynamicObject billDyn = vaApplyServiceHelper.loadSingle(pkValue);
            final boolean isHaveChange = billDyn.getBoolean("ishavechange");
            if (isHaveChange) {
                this.getView().showTipNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.VACATIONBILL.getBillName()));
                return;
            }

            final String billStatus = billDyn.getString("billstatus");
            if (!"C".equals(billStatus)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("只能变更审核通过的数据。", "VaApplyBillEdit_13", WTABM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }
            VaApplyService.showUpdateForm((Long)pkValue, this.getView());
        } else if (StringUtils.equals(operateKey, "quotainfodetail")) {
            // Quota detail is opened through a newly constructed VaApplyService rather than the
            // injected bean field.
            LOG.info("跳转额度详情开始");
            VaApplyService vaApplyService = new VaApplyService();
            vaApplyService.openQuotaInfoDetailForBillView(this.getView());
        }
        LOG.info("vaapply beforeDoOperation end, opkey:{}, time:{}, usingTime:{}",
            operateKey, System.currentTimeMillis(), System.currentTimeMillis() - beginTime);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Entry times and quota visibility are refreshed only after a successful save, submit,
        // unsubmit, submit-audit, submiteffect or discard; a null or failed result leaves the view
        // as it was.
        super.afterDoOperation(afterDoOperationEventArgs);
        final AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        final String operateKey = op.getOperateKey();
        if (StringUtils.equalsAny(operateKey, "save", "submit", "unsubmit", "submit-audit", "submiteffect", "discard")) {
            if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.refreshEntryEntity();
                vaApplyService.handleVisForQuota(this.getView());
            }
        }
    }

    /**
     * 保存或提交单据
     *
     * @param args
     */
    private void saveOrSubmit(BeforeDoOperationEventArgs args) {
        // The first failing check cancels the operation. Order: dealSingle, then recording the
        // attachment count, then at least one entry row, the hand-over person and reason when
        // isneedhand is set, and finally the stored bill status. isnotleave is unboxed from the
        // model, so the field is expected to hold a value.
        final boolean isNotLeave = (Boolean)this.getModel().getValue("isnotleave");
        // 拦截不规范的操作，比如：子页面没有打开，就直接操作保存或者提交或者其它
        boolean singleOpSuccess = this.dealSingle();
        if (!singleOpSuccess) {
            args.setCancel(true);
            return;
        }
        // Runs before the isnotleave return, so ATTACHMENT_COUNT is set for every operation that
        // gets past dealSingle.
        this.validateAttachment(args);
        // With isnotleave true the method ends here, skipping the row, hand-over and stored-status
        // checks.
        if (isNotLeave) {
            return;
        } else {
            final DynamicObjectCollection collection = this.getView().getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(collection)) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("最少需要保留1条休假信息。", "VaApplyBillEdit_05", WTABM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        final DynamicObject object = this.getView().getModel().getDataEntity();
        // Blank person or reason, checked in that order, each stop the operation with its own tip;
        // neither is checked when isneedhand is false.
        if (object.getBoolean("isneedhand")) {
            if (StringUtils.isBlank(object.getString("handperson"))) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请按要求填写“交接人”。", "VaApplyBillEdit_07", WTABM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }
            if (StringUtils.isBlank(object.getString("handreason"))) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请按要求填写“工作交接说明”。", "VaApplyBillEdit_08", WTABM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Last step: compares the stored status, not the form's copy, against the allowed statuses
        // for the key.
        billStatusCheckForDetail(operateKey, object, args, this.getView());
    }

    /**
     * 单据式展现时，先做时间检查，再执行子页面的确认操作，并把子页面的休假信息写回明细
     */
    private boolean dealSingle() {
        // Only the single bill style with a cached singlePageId does any work; other styles or no
        // cached id return true. A cached id whose child view is gone throws instead of passing.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billStyle = dataEntity.getString("billstyle");
        if (StringUtils.equals(billStyle, BillOpenStyleEnum.SINGLE.getCode())) {
            String singlePageId = this.getPageCache().get("singlePageId");
            if (StringUtils.isNotEmpty(singlePageId)) {
                IFormView childPageView = this.getView().getView(singlePageId);
                if (childPageView == null) {
                    throw new KDBizException(VaKDStringHelper.singlePageClosedErr());
                }
                // The time-range check runs on the child's data before ensure, so a failed time
                // check leaves the child page untouched and returns false after the tip.
                Tuples.Tuple2<Boolean, String> passTimeCheck = WtcTimeRangeControlService.getInstance()
                    .passCheckTime(childPageView.getModel().getDataEntity(true),
                        ApplyBillCheckEnum.VACATIONFORM, BillTypeEnum.VACATIONBILL.getBillName());
                if (passTimeCheck.item1) {
                    // ok
                } else {
                    this.getView().showTipNotification(passTimeCheck.item2);
                    return false;
                }
                // 执行子页面的确认操作
                OperationResult operationResult;
                // Any exception from the child operation is logged and rethrown as a generic
                // business exception, which aborts the parent operation.
                try {
                    operationResult = childPageView.invokeOperation("ensure");
                } catch (Exception e) {
                    LOG.warn("invokeSinglePageOperation.fail,error:{}", e.getMessage());
                    throw new KDBizException(
                        ResManager.loadKDString("操作失败，请联系管理员处理。", "VaApplyBillEdit_14", WTABM_FORMPLUGIN, new Object[0]));
                }
                // A failed ensure shows only the first error or validation message, if any, and
                // returns false.
                if (operationResult.isSuccess()) {
                    // ok
                } else {
                    if (WTCCollections.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                        this.getView().showTipNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
                    }
                    return false;
                }

                // The child leaves its result in its page cache as a base64-serialized VaInfoVo
                // under VA_INFO_VO. An empty value adds no row, and dealSingle still returns true.
                final String returnData = childPageView.getPageCache().get("VA_INFO_VO");
                // 操作成功后，从子页面缓存中取休假信息
                if (StringUtils.isNotEmpty(returnData)) {
                    VaInfoVo vaInfoVo = (VaInfoVo)SerializationUtils.deSerializeFromBase64(returnData);
                    // 不能确定是否和已有数据重复，这里新增或修改明细行
                    VaApplyService.addOrModifySingleEntryRow(this.getView(), vaInfoVo);
                }
                // Set once ensure succeeds, even though saveOrSubmit may still cancel on a later
                // check; from then on beforeClosed no longer prompts about child changes.
                this.getView().getPageCache().put(FORCE_CLOSE, "1");
            }
        }
        return true;
    }

    private void billStatusCheckForDetail(final String operateKey,
        final DynamicObject curBillDyn, BeforeDoOperationEventArgs evt, IFormView iFormView) {
        // New bills return at once, because no stored row exists yet to compare with.
        final BillOperationStatus billPageStatus =
            ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
        if (billPageStatus == BillOperationStatus.ADDNEW) {
            return;
        }
        long billId = curBillDyn.getLong("id");
        // Only billstatus of the stored row with this id is queried. A missing row shows an error
        // and cancels.
        final DynamicObject dynamicObject = VaApplyServiceHelper.INSTANCE
            .queryOriginalOne("billstatus", new QFilter("id", "=", billId));
        if (dynamicObject == null) {
            LOG.info("数据库中单据已不存在， billId:{}", billId);
            iFormView.showErrorNotification(VaKDStringHelper.dataNotExistFail());
            evt.setCancel(true);
            return;
        }
        final String billStatus = dynamicObject.getString("billstatus");
        // save and submit need the stored status to be A or G, the same pair as canEdit.
        // submit-audit and submiteffect pass this check whatever the status.
        if (StringUtils.equals(operateKey, "submit") &&
            !StringUtils.equalsAny(billStatus, "A", "G")) {
            iFormView.showTipNotification(VaKDStringHelper.statusCheckForSubmit());
            evt.setCancel(true);
        }
        if (StringUtils.equals(operateKey, "save") &&
            !StringUtils.equalsAny(billStatus, "A", "G")) {
            iFormView.showTipNotification(VaKDStringHelper.statusCheckForModify());
            evt.setCancel(true);
        }
    }

    /**
     * 把附件面板中的附件数量写入操作参数 ATTACHMENT_COUNT
     */
    private void validateAttachment(BeforeDoOperationEventArgs args) {
        this.getModel().getDataEntity();
        // The count is 0 when the panel's list is null or empty, otherwise its size, passed as a
        // string operation variable; two attachments give "2".
        AttachmentPanel attachmentpanel = (AttachmentPanel)this.getView().getControl("attachmentpanel");
        int attachmentCount = CollectionUtils.isEmpty(attachmentpanel.getAttachmentData()) ? 0 : attachmentpanel.getAttachmentData().size();
        AbstractOperate source = (AbstractOperate)args.getSource();
        LOG.info("ATTACHMENT_COUNT:{}", attachmentCount);
        source.getOption().setVariableValue("ATTACHMENT_COUNT", String.valueOf(attachmentCount));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the newentry and editrow action ids are handled; other callbacks do nothing here.
        // An empty return still refreshes the entry grid and quota visibility.
        String actionId = evt.getActionId();
        if (StringUtils.equalsAny(actionId, "newentry", "editrow")) {
            String returnData = (String)evt.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                // The return data is the same base64-serialized VaInfoVo format that dealSingle
                // reads from the child cache.
                final VaInfoVo vaInfoVo = (VaInfoVo)SerializationUtils.deSerializeFromBase64(returnData);
                // Row add or modify, time summary, policy load and the breastfeeding-leave
                // handling run between beginInit and endInit; the entryapplytime and row writes
                // below come after endInit.
                this.getView().getModel().beginInit();
                if (HRStringUtils.equals(actionId, "newentry")) {
                    VaApplyService.addEntryRow(this.getView(), vaInfoVo);
                    //休假申请页面已选择假期累计
                    VaApplyService.summaryVaTypeTime(this.getView());
                    VaApplyService.loadAttPolicy(this.getView());
                } else if (HRStringUtils.equals(actionId, "editrow")) {
                    VaApplyService.modifyEntryRow(this.getView(), vaInfoVo);
                    //休假申请页面已选择假期累计
                    VaApplyService.summaryVaTypeTime(this.getView());
                    VaApplyService.loadAttPolicy(this.getView());
                }
                vaApplyService.dealBreastfeedingLeave(this.getView());
                this.getView().getModel().endInit();
                // 刷单条的时候，刷新下单条的数据库对象数据
                if (vaInfoVo != null) {
                    // entryapplytime of the returned row is first set to 0, then to the day figure
                    // when the unit is DATE or the hour figure otherwise. For example, a DATE row
                    // gets getEntryVaTimeDay.
                    this.getView().getModel().setValue("entryapplytime", 0, vaInfoVo.getRowIndex());
                    if (HRStringUtils.equals(vaInfoVo.getUnit(), BaseSetTimeUnitEnum.DATE.code)) {
                        this.getView().getModel().setValue("entryapplytime", vaInfoVo.getEntryVaTimeDay(), vaInfoVo.getRowIndex());
                    }
                    else {
                        this.getModel().setValue("entryapplytime", vaInfoVo.getEntryVaTimeHour(), vaInfoVo.getRowIndex());
                    }
                    // 子页面返回的DynamicObject数据写回明细行
                    if (StringUtils.isNoneEmpty(vaInfoVo.getDynamicObjectBase64())) {
                        DynamicObject childPageDynamicObj = (DynamicObject)SerializationUtils.deSerializeFromBase64(vaInfoVo.getDynamicObjectBase64());
                        if (childPageDynamicObj != null) {
                            BillCommonService.writeInfo2Model(childPageDynamicObj, this.getModel().getEntryRowEntity("entryentity", vaInfoVo.getRowIndex()));
                        }
                    }
                }
            }
            this.getView().updateView("entryentity");
            vaApplyService.handleVisForQuota(this.getView());
        }
    }

    @Override
    public void initialize() {
        // Registering the package-data listener here, before the grid is packaged, is what routes
        // row packaging to accept.
        super.initialize();
        this.getView().getFormShowParameter().getStatus();
        final EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addPackageDataListener(this);
    }

    /**
     * 硬编码的规则 可编辑的单据状态 A、G
     *
     * @param billStatus
     * @return
     */
    private static boolean canEdit(final String billStatus) {
        // Editable statuses are exactly A and G; any other value, including null, is not editable.
        return StringUtils.equalsAny(billStatus, "A", "G");
    }

    private static boolean canEdit(final String billStatus, final OperationStatus operationStatus) {
        // Adds the view state: a status of A or G in VIEW mode still gives false. For example,
        // ("A", VIEW) is false and ("G", EDIT) is true.
        boolean canEdit = canEdit(billStatus);
        if (canEdit) {
            canEdit = !OperationStatus.VIEW.equals(operationStatus);
        }
        return canEdit;
    }

    @Override
    public void beforeBindData(EventObject object) {
        super.beforeBindData(object);
        // hasvaplan exists only on some form entities, so its property is looked up in the form
        // metadata first. When present it is false for a new bill and true otherwise;
        // afterBindData or propertyChanged may overwrite it after the attendance-file check.
        final IDataEntityProperty hasVaPlanProp =
            EntityMetadataCache.getDataEntityType(this.getView().getFormShowParameter().getFormId()).getFields().get("hasvaplan");
        if (hasVaPlanProp != null) {
            final BillOperationStatus billStatus = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
            // 根据单据状态设置 hasvaplan，新增时为 false
            this.getModel().setValue("hasvaplan", (BillOperationStatus.ADDNEW == billStatus) ? false : true);
        }
    }
    
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        BillShowParameter formShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        final String entityId = this.getView().getEntityId();
        final BillOperationStatus billStatus = formShowParameter.getBillStatus();
        boolean isChange = this.getModel().getDataEntity().getBoolean("ischange");
        // A new bill that is not a change starts from cleared entries, hand-over fields and
        // attachments; a new change bill keeps the data it opened with.
        if (BillOperationStatus.ADDNEW.equals(billStatus) && !isChange) {
            // 新增且非变更时清空数据
            this.voidData();
        }
        // 可编辑状态且有明细时，重新校验并刷新休假信息
        final DynamicObjectCollection entryCollection = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Full recheck only when the stored status is editable and rows exist; refreshApplyTimes
        // only logs its outcome.
        if (canEdit(getModel().getDataEntity().getString("billstatus")) && CollectionUtils.isNotEmpty(entryCollection)) {
            this.refreshApplyTimes();
        }
        vaApplyService.setEntryEntity(this.getView());
        //休假申请页面已选择假期累计
        VaApplyService.summaryVaTypeTime(this.getView());
        VaApplyService.loadAttPolicy(this.getView());
        // With an attendance file, the file check needs authorization only when applytyperadio is
        // "1". A failure shows its first message; success sets hasvaplan to true where the field
        // exists.
        long attfileBo = this.getView().getModel().getDataEntity().getLong("attfile.id");
        if (attfileBo != 0) {
            boolean needCheckAttFileAuth = "1".equals(this.getModel().getDataEntity(true).getString("applytyperadio"));
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()), entityId);
            final BillEntityCheckService billEntityCheckService =
                VaEntityCheckService.createService(attfileBo, ApplyBillCheckEnum.VACATION, null, needCheckAttFileAuth, applyAttr);
            final BillResponse billResponse = billEntityCheckService.checkAttfile();
            if (!billResponse.isSuccess()) {
                this.getView().showTipNotification(billResponse.getMessage().get(0));
            } else {
                final IDataEntityProperty hasVaPlanProp =
                    EntityMetadataCache.getDataEntityType(this.getView().getFormShowParameter().getFormId()).getFields().get("hasvaplan");
                if (hasVaPlanProp != null) {
                    this.getModel().setValue("hasvaplan", true);
                }
            }
            // 展现的方式
            final boolean isSingle = WTCStringUtils.equals(this.getModel().getDataEntity().getString("billstyle"), BillOpenStyleEnum.SINGLE.getCode());
            if (isSingle) {
                VaApplyService.showSinglePageInContainer(this.getView());
            }
        }
        vaApplyService.dealBreastfeedingLeave(this.getView());
        // The hand-over person and reason are mandatory and visible exactly when isneedhand is
        // set.
        boolean isNeedHand = this.getModel().getDataEntity().getBoolean("isneedhand");
        FieldEdit handPerson = (FieldEdit)this.getView().getControl("handperson");
        FieldEdit handReason = (FieldEdit)this.getView().getControl("handreason");
        handPerson.setMustInput(isNeedHand);
        handReason.setMustInput(isNeedHand);
        this.getView().setVisible(isNeedHand, "handperson", "handreason");
        
        this.getView().updateView("entryentity");
        // Cleared after all the binding writes above, so opening the form does not itself count as
        // an unsaved change.
        this.getModel().setDataChanged(false);
        this.vaApplyService.handleVisForQuota(this.getView());
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // A change to entryapplytime is only logged; the attfile branch resets and rechecks the
        // bill.
        if (StringUtils.equals(name, "entryapplytime")) {
            LOG.info("Changed Property:{}", name);
        } else if (StringUtils.equals(name, "attfile")) {
            // Choosing another attendance file first clears entries, hand-over values and
            // attachments, even when the new value is empty, in which case no check runs.
            this.voidData();
            // 数据变更联动处理
            long attfileBo = this.getView().getModel().getDataEntity().getLong("attfile.id");
            boolean needCheckAttFileAuth = "1".equals(this.getModel().getDataEntity(true).getString("applytyperadio"));
            // 假勤档案为空时不做检查
            if (attfileBo != 0) {
                UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()),
                    this.getView().getEntityId());
                final BillEntityCheckService billCommonCheckHelper =
                    VaEntityCheckService.createService(attfileBo, ApplyBillCheckEnum.VACATION, null, needCheckAttFileAuth, applyAttr);
                final BillResponse billResponse = billCommonCheckHelper.checkAttfile();
                final IDataEntityProperty hasVaPlanProp =
                    EntityMetadataCache.getDataEntityType(this.getView().getFormShowParameter().getFormId()).getFields().get("hasvaplan");
                if (hasVaPlanProp != null) {
                    // hasvaplan mirrors the check result. A failure with a message returns before
                    // the panels change, while a failure with no message still falls through to
                    // the panel setup below.
                    this.getModel().setValue("hasvaplan", billResponse.isSuccess());
                }
                if (!billResponse.isSuccess()) {
                    final List<String> message = billResponse.getMessage();
                    if (!CollectionUtils.isEmpty(message)) {
                        this.getView().showTipNotification(message.get(0));
                        return;
                    }
                }
                // 附件面板与政策面板的展示处理
                final Container attachFlex = this.getView().getControl("attachflex");
                attachFlex.setCollapse(true);
                this.getView().setVisible(Boolean.TRUE, "attachmentpanel");
                this.getView().setVisible(Boolean.FALSE, "attlackflex");
                final Container attPolicyFlex = this.getView().getControl("attpolicyflex");
                attPolicyFlex.setCollapse(true);
            }
        }
        // Checked apart from the chain above; isneedhand only affects the hand-over fields.
        if (HRStringUtils.equals(name, "isneedhand")) {
            setHandleMustInput(this.getView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only Yes on the "back" confirmation closes. FORCE_CLOSE and the cleared change flag let
        // the resulting beforeClosed pass without prompting again.
        if (MessageBoxResult.Yes.equals(result)) {
            if (BACK_ID.equals(messageBoxClosedEvent.getCallBackId())) {
                this.getView().getPageCache().put(FORCE_CLOSE, "1");
                // 强制关闭前清除数据变更标记
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 忽略父页面上这些属性的变更标记
        final List<String> prop = Lists.newArrayList("personid", "attfile", "vacationtypelist", "hasvaplan");
        VaApplyBillEdit.setDataChangedFalse(this.getModel().getDataEntity(), prop);
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final String billStyle = dataEntity.getString("billstyle");
        final String forceClose = this.getPageCache().get(FORCE_CLOSE);
        // The prompt applies only to single style and only while FORCE_CLOSE is not "1".
        if (StringUtils.equals(billStyle, BillOpenStyleEnum.SINGLE.getCode())
            && !StringUtils.equals(forceClose, "1")) {
            // 单据式展现且非强制关闭时，检查未保存的变更
            this.dealSingleClosed(event);
        }
    }

    /**
     * Child-page property names never reported as unsaved changes in dealSingleClosed; parent
     * properties are not filtered by this set.
     */
    private final Set<String> unChangeSet = Sets.newHashSet("datechange", "spvacationtype");

    private void dealSingleClosed(BeforeClosedEvent evt) {
        // Collects at most maxChangeSet display names: first from this page's biz-changed
        // properties, then from the child's when its model reports a change. Properties without a
        // display name are skipped. For example, 3 parent and 2 child changes give 4 names plus
        // the omission suffix; 2 in all give the two joined by the split string.
        String singlePageId = this.getPageCache().get("singlePageId");
        if (StringUtils.isNotEmpty(singlePageId)) {
            IFormView childPageView = this.getView().getView(singlePageId);
            if (childPageView == null) {
                throw new KDBizException(VaKDStringHelper.singlePageClosedErr());
            }
            Iterable<IDataEntityProperty> bizChangedProperties =
                this.getView().getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
            final String split = VaKDStringHelper.split();
            final String changeHeadDesc = VaKDStringHelper.changeSetDesc();
            final int maxChangeSet = 4;
            List<String> localValues = Lists.newArrayListWithCapacity(10);
            for (final IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                final LocaleString displayName = bizChangedProperty.getDisplayName();
                if (displayName == null) {
                    continue;
                }
                final String localeValue = displayName.getLocaleValue();
                if (localValues.size() < maxChangeSet) {
                    localValues.add(localeValue);
                }
            }
            final IDataModel childModel = childPageView.getModel();
            final DynamicObject childDataEntity;
            // A child model that throws while reading its data ends the check, and the close
            // proceeds without a prompt.
            try {
                childDataEntity = childModel.getDataEntity();
            } catch (KDException ex) {
                LOG.info("子页面异常关闭或者还未加载成功。", ex);
                return;
            }

            boolean childDataChanged = childModel.getDataChanged();
            if (childDataChanged) {
                final Iterable<IDataEntityProperty> childChangedProperties =
                    childDataEntity.getDataEntityState().getBizChangedProperties();
                for (final IDataEntityProperty bizChangedProperty : childChangedProperties) {
                    final LocaleString displayName = bizChangedProperty.getDisplayName();
                    if (displayName != null && !this.unChangeSet.contains(bizChangedProperty.getName())) {
                        final String localeValue = displayName.getLocaleValue();
                        if (localValues.size() < maxChangeSet) {
                            localValues.add(localeValue);
                        }
                    }
                }
            }
            // 发现情况，需要告知
            if (WTCCollections.isNotEmpty(localValues)) {
                String join = String.join(split, localValues);
                String changeDescResult = changeHeadDesc.concat(join);
                // The suffix is added whenever the list reached 4 entries, including when exactly
                // 4 changes exist.
                if (localValues.size() >= maxChangeSet) {
                    changeDescResult = changeDescResult.concat(VaKDStringHelper.omit());
                }
                if (WTCStringUtils.isNotEmpty(changeDescResult)) {
                    this.showDateChangeNotifyAndCancelClose(evt, changeDescResult);
                }
            }
        }
    }

    private void showDateChangeNotifyAndCancelClose(BeforeClosedEvent evt, String changeDesc) {
        // 提示未保存的变更，并取消关闭事件
        final Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
            .loadKDString("返回编辑", "VaApplyBillEdit_15", WTABM_FORMPLUGIN, new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
            .loadKDString("直接退出", "VaApplyBillEdit_16", WTABM_FORMPLUGIN, new Object[0]));

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("back", this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String changeMsg = VaKDStringHelper.checkedChange();
        changeMsg = changeMsg + "\r\n";
        changeMsg = changeMsg + VaKDStringHelper.lostChange();
        this.getView().showConfirm(changeMsg, changeDesc, options, ConfirmTypes.Save,
            confirmCallBackListener, btnNameMaps);
        evt.setCancel(true);
    }

    private static void setDataChangedFalse(DynamicObject dataEntity, List<String> propList) {
        // Clears the biz-changed flag by property ordinal for each listed name present on the
        // entity type, skipping unknown names. For a DynamicComplexProperty, the companion
        // "<name>_id" property is cleared too, for example attfile and attfile_id.
        final IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        final DataEntityPropertyCollection properties = dataEntityType.getProperties();
        final DataEntityState dataEntityState = dataEntity.getDataEntityState();
        for (String prop : propList) {
            IDataEntityProperty iDataEntityProperty = properties.get(prop);
            if (iDataEntityProperty != null) {
                if (iDataEntityProperty instanceof DynamicComplexProperty) {
                    IDataEntityProperty idProperty = properties.get(prop + "_id");
                    if (idProperty != null) {
                        dataEntityState.setBizChanged(idProperty.getOrdinal(), false);
                    }
                }
                dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }
    }

    private void setHandleMustInput(IFormView view) {
        // Unlike afterBindData, turning isneedhand off also empties both hand-over values, so
        // nothing stays in the fields it hides.
        boolean isNeedHand = (boolean)view.getModel().getValue("isneedhand");
        ((TextEdit)view.getControl("handperson")).setMustInput(isNeedHand);
        ((TextEdit)view.getControl("handreason")).setMustInput(isNeedHand);
        if (!isNeedHand) {
            view.getModel().setValue("handperson", null);
            view.getModel().setValue("handreason", null);
        }
        view.setVisible(isNeedHand, "handperson", "handreason");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        // After any row deletion, the attendance policy and the per-type time summary are
        // recomputed from the remaining rows.
        VaApplyService.loadAttPolicy(this.getView());
        VaApplyService.summaryVaTypeTime(this.getView());
    }

    private void voidData() {
        // 子集明细数据
        this.getModel().deleteEntryData("entryentity");
        // 主页面的处理量值清除
        this.getModel().setValue("isneedhand", null);
        this.getModel().setValue("handreason", null);
        this.getModel().setValue("handperson", null);
        this.getView().setVisible(Boolean.FALSE, "richtexteditorap");
        // 显示“无假勤档案文本”
        this.getView().setVisible(Boolean.TRUE, "lackpageflex");
        // 附件夹
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanel");
        final List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        attachmentDataList.clear();
        this.getView().setVisible(Boolean.FALSE, "attachmentpanel");
        // 摘要
        Label label = (Label)this.getView().getControl("sumstr");
        label.setText(null);

        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        // Self-service entities (wtabm_vaapplyself, wtabm_vaupdateself) show the attachment panel
        // again and hide attlackflex.
        if (StringUtils.equalsAny(entityName, "wtabm_vaapplyself", "wtabm_vaupdateself")) {
            this.getView().setVisible(Boolean.TRUE, "attachmentpanel");
            this.getView().setVisible(Boolean.FALSE, "attlackflex");
        }
    }

    private void refreshApplyTimes() {
        // Runs the vacation bill check in refresh mode on the current bill alone; the result is
        // only logged, never shown, and it does not stop the binding.
        DynamicObject billDyn = this.getModel().getDataEntity();
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()),
            this.getView().getEntityId());
        BillCheckService vaBillCheckService =
            new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, Collections.singletonList(billDyn), applyAttr);
        BillResponse billResponse = vaBillCheckService.refresh();
        LOG.info("重新校验所有校验项并生成休假信息结果：{}，提示信息：{}", billResponse.isSuccess(), billResponse.getMessage());
    }

    private void refreshEntryEntity() {
        // For each row, copies the day total into entryapplytime when entryunit is DATE, or the
        // hour total otherwise. For example, a DATE row with entryvatimeday 1.5 shows 1.5. The
        // row's change flag for that field is then cleared, so the copy does not count as an edit.
        this.getView().updateView("entryentity");
        final DynamicObjectCollection entries =
            this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
            final DynamicObject entry = entries.get(rowIndex);
            if (HRStringUtils.equals(entry.getString("entryunit"), BaseSetTimeUnitEnum.DATE.code)) {
                this.getView().getModel().setValue("entryapplytime", entry.getBigDecimal("entryvatimeday"), rowIndex);
            }
            else {
                this.getView().getModel().setValue("entryapplytime", entry.getBigDecimal("entryvatimehour"), rowIndex);
            }
            List<String> prop = Lists.newArrayList("entryapplytime");
            VaApplyBillEdit.setDataChangedFalse(entry, prop);
        }
        //休假申请页面已选择假期累计
        VaApplyService.summaryVaTypeTime(this.getView());
    }

    @Override
    public void accept(PackageDataEvent pkEvent) {
        // 按特殊假类型和单据状态控制明细操作列的显示与锁定
        String spVaType = pkEvent.getRowData().getString("specialvatype");
        long specialVaMethodId = pkEvent.getRowData().getLong("specialvamethod.id");

        final DynamicObject bill = (DynamicObject)pkEvent.getRowData().getParent();
        final Object source = pkEvent.getSource();
        // Only operation-column cells are changed; their formatted value is the list of column
        // items.
        if (source instanceof OperationColumn) {
            List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("vadetail".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // 哺乳假且方式不是晚到、早走时才显示休假明细
                    if (StringUtils.equals(spVaType, SpecialVaTypeEnum.LACTATION_TYPE.vaType)
                        && BaseSetTimeBreastDayTypeEnum.COME_LATE.id != specialVaMethodId
                        && BaseSetTimeBreastDayTypeEnum.GO_EARLY.id != specialVaMethodId) {
                        operationColItem.setVisible(true);
                        operationColItem.setLocked(false);
                    }
                    else {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
                else if ("editrow".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // editrow is hidden and locked when the bill status and view status fail
                    // canEdit; otherwise its state is left unchanged.
                    final OperationStatus status = this.getView().getFormShowParameter().getStatus();
                    if (bill != null && !canEdit(bill.getString("billstatus"), status)) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        }
    }
}
