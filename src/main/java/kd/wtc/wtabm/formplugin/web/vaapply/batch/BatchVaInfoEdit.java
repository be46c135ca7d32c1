/*
 * Drives the child form where one entry of a batch leave application is added or edited, opened
 * from a parent page whose optional custom parameter entryCurrentRowIndex marks the row being
 * edited (absent means a new entry). On binding it copies organisation data, the bounds of the
 * other rows' leave dates and the count of other rows from the parent model. The attendance-file
 * and leave-type pickers are filtered before opening, and the picker's close callback turns the
 * selected files into entry rows. The ensure operation checks date rules first, passes the
 * serialized parent bill and row index to validation, and then either returns the data to the
 * parent and closes or shows the errors. Data for the add path goes back through the parent page
 * cache key vaReturnToParentData.
 */
package kd.wtc.wtabm.formplugin.web.vaapply.batch;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaInfoService;
import kd.wtc.wtabm.common.constants.batch.BatchVaInfoConstants;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaTypeSelectVo;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.business.web.mservice.IHRCSMService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;

/**
 * 说明：【批量假单信息】编辑页面的插件，主要处理假单信息的显示与编辑。
 */
public class BatchVaInfoEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener, BatchVaInfoConstants {

    private static final Log LOG = LogFactory.getLog(BatchVaInfoEdit.class);

    /**
     * Service bean resolved once per plugin instance; it rebuilds the edit form and runs the
     * date-rule check.
     */
    private BatchVaInfoService batchVaInfoService = WTCAppContextHelper.getBean(BatchVaInfoService.class);

    /**
     * Lazily resolved parent view, cached here so later calls skip the lookup.
     */
    private IFormView parentPageView = null;

    /**
     * Looks the parent up by the parent page id on first use and caches it; if none is found it
     * throws a business exception, so callers always receive a non-null view.
     */
    private IFormView getParentPageView() {
        if (parentPageView == null) {
            parentPageView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        }
        if (parentPageView == null) {
            throw new KDBizException(VaKDStringHelper.parentPageViewErr());
        }
        return parentPageView;
    }

    /**
     * Registers this plugin as the before-F7 handler for both pickers, which beforeF7Select then
     * tells apart by control key; the null checks let the form omit either control.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit attFileEdit = (BasedataEdit) this.getControl("attfilef7");
        if (attFileEdit != null) {
            attFileEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit vaTypeEdit = (BasedataEdit) this.getView().getControl("vacationtype");
        if (vaTypeEdit != null) {
            vaTypeEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * In ADDNEW status the time-range control starts from an empty VaInfoVo in EDIT mode and the
     * applied-time text is hidden. In any other status advconap is hidden, the form is rebuilt for
     * the apply method and the time text is filled in. Both branches copy the parent data.
     */
    @Override
    public void afterBindData(EventObject evt) {
        LOG.info("【批量假单信息】afterBindData");
        super.afterBindData(evt);
        boolean addNew = OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus();
        if (addNew) {
            // 设置日期范围控件初始参数
            CustomControl customControl = (CustomControl) this.getView().getControl("wtctimerange");
            WtcTimeRangeModel wtcTimeRangeModel = VaInfoService.initWtcTimeRangeModel(new VaInfoVo(), WtcTimeRangeTypeEnum.EDIT);
            customControl.setData(wtcTimeRangeModel);
            this.getView().setVisible(Boolean.FALSE, "applytimetxt");
            // 从父单同步主表数据。
            syncMainToInfo();
        } else {
            this.getView().setVisible(Boolean.FALSE, "advconap");
            this.getView().setVisible(Boolean.TRUE, "applytimetxt");
            // 刷新查询由于申请方式产生的不同的界面
            batchVaInfoService.initEditVaInfoForm(this.getView());
            // 从父单同步主表数据。
            syncMainToInfo();
            // 初始化日期文本信息
            BatchVaApplyService.INSTANCE.setVaTimeText(this.getModel());
            this.getView().updateView("flexpanelap3");
        }
    }

    /**
     * 从父单同步主表数据到当前表单的模型中。
     */
    private void syncMainToInfo() {
        IFormView parentView = getParentPageView();
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            DynamicObject parentDataEntity = parentModel.getDataEntity(true);
            IDataModel model = this.getModel();
            // All writes from here sit between beginInit and endInit, so endInit must be reached
            // for the model to leave init mode.
            model.beginInit();
            model.setValue("adminorg", parentDataEntity.get("adminorg"));
            model.setValue("org", parentDataEntity.get("org"));
            // Records whether the parent bill's data entity was loaded from the database.
            model.setValue("isfromdb", parentDataEntity.getDataEntityState().getFromDatabase());
            model.setValue("ischangebill", parentModel.getValue("ischangebill"));
            DynamicObjectCollection vaInfoEntryColl = parentDataEntity.getDynamicObjectCollection("entryentity");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // A present row index means an existing parent row is being edited. That row supplies
            // parentid and, when it has sub entries, the first sub entry's entryparentid; with no
            // index editIndex stays -1.
            Object editIndexObj = formShowParameter.getCustomParam("entryCurrentRowIndex");
            int editIndex = -1;
            if (editIndexObj != null) {
                editIndex = Integer.parseInt(String.valueOf(editIndexObj));
                DynamicObject vaInfoEntryDy = vaInfoEntryColl.get(editIndex);
                model.setValue("parentid", vaInfoEntryDy.get("entryparent"));
                DynamicObjectCollection subEntryEntityColl = vaInfoEntryDy.getDynamicObjectCollection("subentryentity");
                if (WTCCollections.isNotEmpty(subEntryEntityColl)) {
                    model.setValue("entryparentid", subEntryEntityColl.get(0).get("entryparentid"));
                }
            }
            // 同步最早请假开始日期 | 最晚请假结束日期
            Date maxVaDate = null, minVaDate = null;
            if (WTCCollections.isNotEmpty(vaInfoEntryColl)) {
                for (int index = 0; index < vaInfoEntryColl.size(); index++) {
                    if (index != editIndex) {
                        DynamicObject vaInfoEntryDy = vaInfoEntryColl.get(index);
                        Date startDate = vaInfoEntryDy.getDate("startdate");
                        Date endDate = vaInfoEntryDy.getDate("enddate");
                        if (startDate != null) {
                            startDate = WTCDateUtils.getZeroDate(startDate);
                            if (minVaDate == null) {
                                minVaDate = startDate;
                            } else if (startDate.compareTo(minVaDate) < 0) {
                                minVaDate = startDate;
                            }
                        }
                        if (endDate != null) {
                            endDate = WTCDateUtils.getZeroDate(endDate);
                            if (maxVaDate == null) {
                                maxVaDate = endDate;
                            } else if (endDate.compareTo(maxVaDate) > 0) {
                                maxVaDate = endDate;
                            }
                        }
                    }
                }
                model.setValue("maxvadate", maxVaDate);
                model.setValue("minvadate", minVaDate);
                // Counts the other rows: four parent rows while editing index 2 gives 3, and four
                // rows in add mode gives 4. The field is left unset when the parent has no rows.
                int totalEntrySize = vaInfoEntryColl.size();
                if (editIndex > -1) totalEntrySize--;
                model.setValue("countvaentry", totalEntrySize);
            }
            model.endInit();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if ("vacationtype".equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                if (newValue == null) {
                    // 假别为空，不需要调用服务获取生效时间
                    this.getModel().setValue("applytimetxt", "-");
                } else {
                    if (OperationStatus.ADDNEW != status) {
                        // 编辑界面：假别变更后根据假别查询并展示时间范围
                        BatchVaApplyService.INSTANCE.refreshVaTime(this.getView());
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // addentry opens the attendance-file picker by clicking its control; the selection comes
        // back through closedCallBack under action id attfilef7.
        if (WTCStringUtils.equals(operateKey, "addentry")) {
            BasedataEdit control = (BasedataEdit) this.getControl("attfilef7");
            control.click();
        } else if (WTCStringUtils.equals(operateKey, "ensure")) {
            // 执行校验操作
            BillResponse billResponse = batchVaInfoService.checkDateRule(this.getModel());
            if (!billResponse.isSuccess()) {
                boolean showMsg = true;
                OperateOption option = source.getOption();
                if (option.containsVariable("triggerFrom")) {
                    showMsg = !"dateChange".equals(option.getVariableValue("triggerFrom"));
                }
                if (showMsg) {
                    this.getView().showTipNotification(billResponse.topErrMsg());
                }
                args.setCancel(true);
                return;
            }
            OperateOption option = source.getOption();
            // Only a passing check reaches this point, where the serialized parent bill and the
            // row index are attached for validation.
            setEnsureOperation(option);
            LOG.info("BatchVaInfoEdit.syncMainToInfo,adminorg:{}",this.getModel().getDataEntity().get("adminorg.id"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A row index of 0 or more selects the edit handling; -1 selects the add handling with its
        // batch check-result form.
        if (WTCStringUtils.equals(operateKey, "ensure")) {
            int editRowIndex = getEditRowIndex();
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // 区分是新增还是编辑|查看
            if (editRowIndex >= 0) {
                Object source = afterDoOperationEventArgs.getSource();
                FormOperate formOperate = (FormOperate)source;
                OperateOption option = formOperate.getOption();
                handleEditVaInfoCheckResult(operationResult, option);
            } else {
                // 新增按钮的验证，有不同表单的数据需要展示
                handleAddVaInfoCheckResult(operationResult);
            }
        }
    }

    /**
     * On success it returns this form's data entity and closes, unless triggerFrom is dateChange,
     * in which case the form stays open. On failure the default message is turned off, only the
     * first error is shown as a tip, and the time text is refreshed.
     */
    private void handleEditVaInfoCheckResult(OperationResult operationResult, OperateOption option) {
        if (operationResult.isSuccess()) {
            String triggerFrom = "";
            if (option.containsVariable("triggerFrom")) {
                triggerFrom = option.getVariableValue("triggerFrom");
            }
            // 日期变更触发的校验通过后不回传、不关闭
            if (!"dateChange".equals(triggerFrom)) {
                this.getView().returnDataToParent(this.getModel().getDataEntity());
                this.getView().close();
            }
        } else {
            operationResult.setShowMessage(false);
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (WTCCollections.isNotEmpty(allErrorOrValidateInfo)) {
                String message = allErrorOrValidateInfo.get(0).getMessage();
                this.getView().showTipNotification(message);
            }
            BatchVaApplyService.INSTANCE.setVaTimeText(this.getModel());
        }
    }

    /**
     * Handles the add path. On full success every row is written back and the form closes. On
     * failure a batch check-result form is built from the result, the parent page cache and this
     * form's entry row count; if none is built, the standard result display is used instead.
     */
    private void handleAddVaInfoCheckResult(OperationResult operationResult) {
        // 批量申请单设置不展示单个提示
        operationResult.setShowMessage(false);
        if (!operationResult.isSuccess()) {
            // 分录行数
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // 构建批量校验结果表单
            FormShowParameter showParameter = BatchBillUnifyService.getInstance()
                .getBatchBillCheckResultForm(null, operationResult, getParentPageView().getPageCache(),
                    entryRowCount);
            if(showParameter == null){
                // 如果批量校验结果是null,则按照原来的方法展示失败结果
                this.getView().showOperationResult(operationResult);
            }else{
                // 设置回调表单
                showParameter.setCloseCallBack(new CloseCallBack(BatchVaApplyBillEdit.class.getName(), "ensure"));
                showParameter.setShowTitle(false);
                getParentPageView().showForm(showParameter);
                // Sends the parent view's pending actions, including the form just shown on it, as
                // part of this request's response.
                this.getView().sendFormAction(getParentPageView());
                // 把校验成功的数据回写到父单
                returnDataToParent(false);
                this.getView().close();
            }

        } else {
            // 所有数据都正常,直接把数据回传给新增界面，关闭编辑界面
            returnDataToParent(true);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        if (WTCStringUtils.equals(actionId, "attfilef7")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (WTCCollections.isNotEmpty(returnData)) {
                // The returned row indexes line up by position with returnData, so index i of the
                // selection fills row rowIndexes[i].
                int[] rowIndexes = model.batchCreateNewEntryRow("entryentity", returnData.size());
                // 预生成分录行ID，避免新分录ID重复
                long[] ids = ID.genLongIds(returnData.size());
                for (int index = 0;index < returnData.size();index++) {
                    ListSelectedRow listSelectedRow = returnData.get(index);
                    // The picker's primary keys must be Long, or this cast fails.
                    long primaryKeyValue = (Long)listSelectedRow.getPrimaryKeyValue();
                    int rowIndex = rowIndexes[index];
                    model.setValue("attfilebasef7", primaryKeyValue, rowIndex);
                    // 用预生成的ID设置新分录ID
                    model.setValue("entryid",ids[index], rowIndex);
                }
                // Runs over every entry row, including existing ones, copying person, boid and
                // name from each row's referenced attendance file.
                DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
                for (int index = 0;index < entryEntity.size();index++) {
                    DynamicObject entryDy = entryEntity.get(index);
                    model.setValue("personid",entryDy.get("attfilebasef7.attperson"), index);
                    model.setValue("attfile",entryDy.get("attfilebasef7.boid"), index);
                    model.setValue("attfilename",entryDy.get("attfilebasef7.textname"), index);
                }
                model.updateCache();
                EntryGrid control = (EntryGrid)this.getControl("entryentity");
                control.setPageIndex(1);
            }
        }
    }

    /**
     * When not all rows passed, it removes rows whose checksuccess is false from this form's own
     * data entity, so the model loses them too. The remaining entity and the allSuccess flag are
     * then serialized to Base64 into the parent page cache.
     */
    private void returnDataToParent(boolean allSuccess) {
        IDataModel model = this.getModel();
        if (!allSuccess) {
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection attFileEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
            attFileEntryColl.removeIf(item -> !item.getBoolean("checksuccess"));
        }
        BatchBillCheckResult billCheckResult = new BatchBillCheckResult();
        billCheckResult.setAllSuccess(allSuccess);
        billCheckResult.setData(model.getDataEntity(true));
        IFormView parentPageView = getParentPageView();
        parentPageView.getPageCache().put("vaReturnToParentData", SerializationUtils.serializeToBase64(billCheckResult));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (WTCStringUtils.equals(key, "attfilef7")) {
            DynamicObject billDyn = this.getModel().getDataEntity();
            // Uses this form's admin org and falls back to the parent bill's when it is 0. If both
            // are 0, no admin-org filter is added.
            long adminOrgId = billDyn.getLong("adminorg.id");
            if (adminOrgId == 0) {
                IFormView parentPageView = getParentPageView();
                IDataModel parentModel = parentPageView.getModel();
                adminOrgId = parentModel.getDataEntity().getLong("adminorg.id");
            }
            // 按所选行政组织过滤档案
            if (adminOrgId != 0) {
                QFilter qFilter = new QFilter("adminorg.id", "=", adminOrgId);
                evt.addCustomQFilter(qFilter);
            }

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The parameters below pass the auth app, the entity wtabm_batchvaapply and the field
            // used for management-scope filtering to the picker. Its close callback uses the
            // attfilef7 action that closedCallBack handles.
            String authAppId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
            // 支持管理范围控条件过滤
            formShowParameter.setCustomParam("orgAppId", authAppId);
            formShowParameter.setCustomParam("orgEntityId", "wtabm_batchvaapply");
            formShowParameter.setCustomParam("orgField", "attfilebasef7.affiliateadminorg");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "attfilef7"));
            AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(formShowParameter, "wtabm_batchvaapply", authAppId);
            IHRCSMService ihrcsmService = HRCSMServiceImpl.getInstance();
            // Adds the current user's data rule for the attfilebasef7 property of
            // wtabm_batchvaapply as a further filter.
            QFilter dataRuleForBdProp = ihrcsmService.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                authAppId, "wtabm_batchvaapply", "attfilebasef7", "47150e89000000ac", Maps.newHashMap());
            evt.addCustomQFilter(dataRuleForBdProp);
            formShowParameter.setMultiSelect(true);
            // 过滤已选中的档案
            List<Long> selectedAttFileBaseIds = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity").stream()
                .map(dyn -> dyn.getLong("attfilebasef7.id")).collect(Collectors.toList());
            if (WTCCollections.isNotEmpty(selectedAttFileBaseIds)) {
                QFilter qFilter = new QFilter("id", "not in", selectedAttFileBaseIds);
                evt.addCustomQFilter(qFilter);
            }
        } else if (WTCStringUtils.equals(key, "vacationtype")) {
            this.handleVaTypeF7(evt);
        }
    }

    /**
     * Restricts the leave-type picker to records in valid status and, when the base-data service
     * returns a filter, to those shared with the selected org. The list is sorted by number, and
     * without an org it throws an error asking for the attendance management org.
     */
    private void handleVaTypeF7(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 常规基础数据过滤
        QFilter filter = WTCHisServiceHelper.statusValidQFilter();
        DynamicObject orgDy = dataEntity.getDynamicObject("org");
        if (orgDy != null) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("wtbd_vacationtype", orgDy.getLong("id"));
            if (baseDataFilter != null) filter.and(baseDataFilter);
            List<QFilter> filters = Lists.newArrayListWithExpectedSize(2);
            filters.add(filter);
            // 编辑状态下只展示该人员可用的假别
            DynamicObjectCollection vaInfoColl = dataEntity.getDynamicObjectCollection("entryentity");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // In EDIT status with at least one entry row, only leave types available to the first
            // row's attendance file are offered. This uses the parent bill loaded from
            // wtabm_vaapply when parentid is nonzero, the entryparentid, and the entity ID of the
            // parent view.
            if (WTCCollections.isNotEmpty(vaInfoColl) && OperationStatus.EDIT == formShowParameter.getStatus()) {
                long parentBillId = dataEntity.getLong("parentid");
                long entryParentId = dataEntity.getLong("entryparentid");
                DynamicObject vaInfoDy = vaInfoColl.get(0);
                long attfileBoid = vaInfoDy.getLong("attfilebasef7.boid");
                DynamicObject parentBillDyn = null;
                String entityId = "wtabm_vaapply";
                if (parentBillId != 0) {
                    parentBillDyn = HRBaseServiceHelper.create(entityId)
                        .loadSingle(parentBillId);
                }
                IFormView parentView = this.getParentPageView();
                if (parentView != null) {
                    entityId = parentView.getEntityId();
                }
                String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
                Collection<VaTypeSelectVo> changeVaTypes = VaApplyService.getVaTypes(attfileBoid,
                    parentBillDyn, entryParentId, entityId, appId);
                Set<Long> enumTypeIdSet = changeVaTypes.stream().map(VaTypeSelectVo::getVaTypeId)
                    .collect(Collectors.toSet());
                QFilter audit = new QFilter("id", "in", enumTypeIdSet);
                filters.add(audit);
            }
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().addAll(filters);
            showParameter.getListFilterParameter().setOrderBy("number");
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择考勤管理组织。", "VaApplyService_08",
                "wtc-wtabm-formplugin", new Object[0]));
        }
    }

    /**
     * 为确认操作传入父单数据和当前编辑行号
     */
    private void setEnsureOperation(OperateOption option) {
        // 序列化批量申请单数据
        DynamicObject dataEntity = getParentPageView().getModel().getDataEntity(true);
        option.setVariableValue("parentbillmodel", SerializationUtils.serializeToBase64(dataEntity));
        // 当前编辑行号
        option.setVariableValue("entryCurrentRowIndex", String.valueOf(getEditRowIndex()));
    }

    /**
     * Reads entryCurrentRowIndex from the show parameters and returns -1 when it is absent. A
     * non-numeric value throws NumberFormatException.
     */
    private int getEditRowIndex() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object editRowIndexObj = formShowParameter.getCustomParam("entryCurrentRowIndex");
        return editRowIndexObj == null ? -1 : Integer.parseInt(String.valueOf(editRowIndexObj));

    }
}
