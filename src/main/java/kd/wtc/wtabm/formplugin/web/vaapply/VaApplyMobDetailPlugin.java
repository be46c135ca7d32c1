/*
 * Drives the mobile detail page of a vacation application bill. It reacts to the form's open,
 * bind, click, property-change, operation and close-callback events, opening picker sub-forms for
 * person, vacation type, lactation method, date range and time frame, and writes each picker's
 * result back into the focused entry row in closedCallBack. An edit to a row's type, dates or
 * method builds a VaEntityCheckService through infoChangeGetHelper and hands it to setInfoChange,
 * which branches to the lactation path in setSpecialLeaveInfo or the normal path in
 * checkTypeDateInfo, where quota is trial-frozen. The page cache carries state between events: the
 * last selected dates and methods, the "isownsetdate" flag for temporary default dates,
 * "TREATMENT_METHOD", which blocks recomputing totals and clearing fields, a click timestamp, and
 * the serialized non-quota cache. Most paths finish by recomputing the summed leave time in
 * setVaTotal and refreshing the balance shown beside each vacation type.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtabm.business.spva.SpecialVaExpService;
import kd.wtc.wtabm.business.vaapply.VaApplyMobBusiness;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaNonQtApplyCache;
import kd.wtc.wtabm.common.vaapply.VaApplyMobConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.mobile.ComComponentsHelper;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrModel;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrResult;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.attfilef7.AttFileF7Utils;
import kd.wtc.wtbs.business.web.WTCAttFileService;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.business.web.attendperson.AttendPersonServiceImpl;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.components.TypeSelCusStyleEnum;
import kd.wtc.wtbs.common.deduction.frozen.BillApplyEntryFrozenResult;
import kd.wtc.wtbs.common.deduction.frozen.FrozenResult;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.attfileauth.AttFileAuthBase;
import kd.wtc.wtbs.common.model.attfileauth.AttFileInfo;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtabm.common.constants.VaApplyConstants;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeBreastDayTypeEnum;

/**
 * Implements the two constants interfaces only to reach their constants; the class holds no
 * per-instance state beyond the logger, the shared business singleton and the info service bean.
 */
public class VaApplyMobDetailPlugin extends AbstractMobFormPlugin implements
    VaApplyMobConstants, VaApplyConstants{
    private static final Log logger = LogFactory.getLog(VaApplyMobDetailPlugin.class);
    /**
     * Singleton helper that holds most of the field and UI logic reused across handlers, such as
     * card headers, must-input marks, date writes and total time rendering.
     */
    private final VaApplyMobBusiness vaApplyMobBusiness = VaApplyMobBusiness.getInstance();
    /**
     * Looked up from the application context and used only for the quota trial freeze in
     * checkTypeDateInfo.
     */
    private final VaInfoService vaInfoService = WTCAppContextHelper.getBean(VaInfoService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        super.preOpenForm(eventArgs);
        MobileCommonServiceHelper mobileCommonServiceHelper = MobileCommonServiceHelper.getInstance();
        mobileCommonServiceHelper.preOpenForm(eventArgs);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 添加控件点击监听
        this.addClickListeners("startdateflex", "enddateflex",
            "flexentryvacationtype", "flexentryspemeth", "flexentrytimeframe");

    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        this.getView().setVisible(Boolean.FALSE, "flexpanelbreleave");
        // 0  为本人 1 为他人
        selectPersonVis();
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Passing true asks the model for the current data entity, so the values read below
        // include what the page has already loaded.
        DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
        //合计工时
        setVaTotal(mainEntity);
        vaApplyMobBusiness.showEntryCardHeader(this.getView());
        // 设置明细行可编辑和必填
        vaApplyMobBusiness.setApplyEntity(mainEntity, this.getModel());
        setApplyEntityMustInput();
        // 编辑或抄送查看哺乳假信息
        vaApplyMobBusiness.setBreLeaveInfo(mainEntity,this.getView());
        setBreLeaveInfoVis(mainEntity);
        // 显示假期余额
        setVaTypeDisplayValue();
        // When the bill is opened from a workflow, the person area is disabled and the person
        // picker arrow is hidden, so the applicant cannot be changed inside an approval.
        if (BillCommonService.getInstance().sourceWF(getView())) {
            this.getView().setEnable(Boolean.FALSE, "flexpanelap7");
            this.getView().setVisible(Boolean.FALSE, "vectorap");
        }

        // A zero id means the field is unset; both the attendance file and its version F7 must be
        // filled before the file change information is shown, so a fresh bill with no person skips
        // this step.
        long attFileBoId = mainEntity.getLong("attfile.id");
        long attFileBaseF7Id = mainEntity.getLong("attfilebasef7.id");
        if (attFileBoId != 0 && attFileBaseF7Id != 0) {
            // 展示档案内容
            BillCommonService billCommonService = new BillCommonService();
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(billCommonService.getAuthAppIdForFormPlugin(this.getView()),
                    this.getView().getEntityId(), "attfilebasef7");
            billCommonService.showAttFileChangeInfoAndUpdate(this.getView(),
                    this.getView().getModel(), unifyBillApplyAttr);
        }
    }

    /**
     * Re-applies must-input marks row by row after binding, because they depend on each row's
     * matched vacation configuration and are not stored with the bill.
     */
    private void setApplyEntityMustInput() {
        DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
        long attFileBo = mainEntity.getLong("attfile.id");
        ApplyBillCheckEnum checkEnum = ApplyBillCheckEnum.VACATION;
        // Auth checking of the attendance file is switched on only when the apply type radio is
        // "1"; any other value, including null, skips that check.
        boolean needCheckAttFileAuth = StringUtils.equals(mainEntity.getString("applytyperadio"), "1");
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()), this.getView().getEntityId());
        DynamicObjectCollection entries = mainEntity.getDynamicObjectCollection("entryentity");
        // Rows without a start date are skipped because no configuration can be matched for them.
        // A failed configuration lookup leaves that row's marks unchanged and shows no message.
        for (int focusRow = 0; focusRow < entries.size(); focusRow++) {
            DynamicObject dataEntity = entries.get(focusRow);
            if (dataEntity.getDate("entrystartdate") != null) {
                VaEntityCheckService vaEntityCheckService = VaEntityCheckService.createService(attFileBo, checkEnum,
                        dataEntity, needCheckAttFileAuth, applyAttr);
                BillResponse billResponse = vaEntityCheckService.checkAndGetBaseSetDy();
                if (billResponse.isSuccess()) {
                    List<String> mustInput = vaEntityCheckService.getMustInput();
                    List<String> mustInpConvert = vaApplyMobBusiness.setMustInpConvert(mustInput);
                    logger.info("VaApplyMobDetailPlugin.setSpecialLeaveInfo.mustInpConvert:{}", mustInpConvert);
                    // The row index is passed so the marks apply only to this card row, not to
                    // every row of the entry.
                    vaApplyMobBusiness.setFieldMustInput(mustInpConvert, this.getView(), focusRow);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        vaApplyMobBusiness.billStatusCheckForDetail(operateKey,
                this.getModel().getDataEntity(), args, this.getView());
        if (args.isCancel()) {
            return;
        }
        switch (operateKey) {
            case "openselectperson":
                // Opening the person picker is done here, inside the operation's before-event,
                // rather than as a click listener.
                openSelectPerson();
                break;
            case "mob_deleteentry":
                vaApplyMobBusiness.deleteEntry(this.getView());
                break;
            case "save":
                //假期单保存之前进行必填校验
                boolean validSaveResult = vaApplyMobBusiness.validateMustInput(args, this.getView());
                if (validSaveResult) {
                    vaApplyMobBusiness.validateAttachment(args, this.getView());
                    vaApplyMobBusiness.setVaType(this.getView());
                }
                // The attendance file version check runs even when must-input validation failed. A
                // false result cancels the operation; confirmCallBack later re-invokes the
                // operation named in the message box's custom value.
                if (!vaApplyMobBusiness.handleCheckAttFileVersion(this, operateKey)) {
                    args.setCancel(true);
                }
                break;
            case "submit":
                boolean validResult = vaApplyMobBusiness.validateMustInput(args, this.getView());
                if (validResult) {
                    vaApplyMobBusiness.validateAttachment(args, this.getView());
                    vaApplyMobBusiness.setVaType(this.getView());
                    // Submit differs from save only by this extra preparation step, which runs
                    // before the version check.
                    vaApplyMobBusiness.setSubmit(this.getView());
                }
                if (!vaApplyMobBusiness.handleCheckAttFileVersion(this, operateKey)) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "newentry":
                vaApplyMobBusiness.showEntryCardHeader(this.getView());
                break;
            case "deleteentry":
            case "mob_deleteentry":
                // A deleted row may have been the only lactation row or may have carried time, so
                // the total and the lactation panel visibility are recomputed from the remaining
                // rows.
                vaApplyMobBusiness.showEntryCardHeader(this.getView());
                //重新计算合计工时
                DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
                setVaTotal(mainEntity);
                // 编辑或抄送查看哺乳假信息
                setBreLeaveInfoVis(mainEntity);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){
            case "startdateflex":
            case "enddateflex":
                // Date selection needs a person and a vacation type. A missing person ends the
                // handler through break, a missing type through return, and both show a tip and
                // open nothing.
                if (this.getView().getModel().getDataEntity().get("personid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择休假人员。", "VaApplyMobDetailPlugin_0", "wtc-wtabm-formplugin"));
                    break;
                } else if (this.getView().getModel().getValue("entryvacationtype") == null) {
                    String tip = WtcTimeRangeControlService.getInstance().getDisableTip(BillTypeEnum.VACATIONBILL.getBillName());
                    this.getView().showTipNotification(tip);
                    return;
                }
                //当前点击的明细行数据
                DynamicObject dynamicObject = vaApplyMobBusiness.getEntryClickRowData(this.getView());
                CloseCallBack closeCallBack = new CloseCallBack(this, "back_selectdate");
                // Clearing the four keys makes timeChange return true, which skips validation, for
                // every date or method change until matching values are stored in the cache again.
                this.getView().getPageCache().put("entrystartmethod", null);
                this.getView().getPageCache().put("entryendmethod", null);
                this.getView().getPageCache().put("entrystartdate", null);
                this.getView().getPageCache().put("entryenddate", null);
                //获取日期类型
                if (StringUtils.isNotEmpty(dynamicObject.getString("specialvatype"))) {
                    Map<String, Object> dateParams = this.setSelectDateParams(dynamicObject);
                    ComComponentsHelper.getInstance().openConSelectDate(this.getView(), TypeSelCusStyleEnum.VAAPPLY.getEvent(), dateParams, closeCallBack);
                } else {
                    Map<String, Object> dateParams = this.setSelectDateParamsForNormal(dynamicObject);
                    this.openMultiSelectDate(this.getView(), TypeSelCusStyleEnum.VAAPPLY.getEvent(), dateParams, closeCallBack);
                }
                break;
            case "flexentryvacationtype":
                if (this.getView().getModel().getDataEntity().get("personid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择休假人员。", "VaApplyMobDetailPlugin_0", "wtc-wtabm-formplugin"));
                    break;
                }
                // An empty option list shows a tip and opens no page; otherwise openTypePage
                // applies its two-second click throttle before opening the selector.
                List<Map<String, String>> params = vaApplyMobBusiness.queryVaApplyType(this.getView());
                if (params.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无休假类型数据。", "VaApplyMobDetailPlugin_2", "wtc-wtabm-formplugin"));
                    break;
                }
                CloseCallBack typeCallBack = new CloseCallBack(this, "back_type");
                openTypePage(this.getView(), ResManager.loadKDString("请选择", "VaApplyMobDetailPlugin_3", "wtc-wtabm-formplugin"), TypeSelCusStyleEnum.VAAPPLY.getEvent(), params, typeCallBack);
                break;
            case "flexentryspemeth":
                // The lactation method list needs no person check here, unlike the vacation type
                // list above.
                List<Map<String, String>> eprParams = vaApplyMobBusiness.querySpeMeth(this.getView());
                if (eprParams.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无哺乳假休假方式数据。", "VaApplyMobDetailPlugin_5", "wtc-wtabm-formplugin"));
                    break;
                }
                CloseCallBack speMethCallBack = new CloseCallBack(this, "back_spemeth");
                ComComponentsHelper.getInstance().openNoHelpTypePage(this.getView(), ResManager.loadKDString("请选择", "VaApplyMobDetailPlugin_3", "wtc-wtabm-formplugin"), TypeSelCusStyleEnum.VAAPPLY.getEvent(), eprParams, speMethCallBack);
                break;
            case "flexentrytimeframe":
                //调用分录行中的数据
                DynamicObject dynObj = vaApplyMobBusiness.getEntryClickRowData(this.getView());
                String typeText = null;
                if (dynObj.get("specialextjson") != null) {
                    typeText = dynObj.getString("specialextjson");
                }
                CloseCallBack timeFrameCallBack = new CloseCallBack(this, "back_timeframe");
                ComComponentsHelper.getInstance().openTimeFramePage(this.getView(), TypeSelCusStyleEnum.VAAPPLY.getEvent(), typeText, timeFrameCallBack);
                break;
            default:break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            CardEntry entryGrid = this.getView().getControl("entryentity");
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = mainEntity.getDynamicObjectCollection("entryentity");
            //判断focusRow是否超出实体数据行数
            if (focusRow >= 0 && focusRow < entryEntities.size()) {
                String entityId = this.getView().getEntityId();
                // A non-empty TREATMENT_METHOD cache value stops failed checks below from clearing
                // the time frame and duration text.
                String billStateChange = getPageCache().get("TREATMENT_METHOD");
                // A vacation type change, unless it was set from a parent bill as flagged by
                // CACHE_KEY_SET_VAL_BY_PARENT, first resets the row's dates and recomputes the
                // total; the switch below then still runs its own entryvacationtype case.
                if(HRStringUtils.equals(name,"entryvacationtype")){
                    String setValByParent = this.getView().getPageCache().get("CACHE_KEY_SET_VAL_BY_PARENT");
                    if(HRStringUtils.isBlank(setValByParent)){
                        changeTypeAndCleanEvent(focusRow);
                        DynamicObject dy = this.getView().getModel().getDataEntity(true);
                        setVaTotal(dy);
                    }
                }
                switch (name) {
                    case "applytyperadio":
                        // Switching between own and other-person application discards all rows and
                        // leaves one blank row, then re-runs the person panel logic for the new
                        // type.
                        this.getView().getModel().deleteEntryData("entryentity");
                        this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
                        selectPersonVis();
                        setVaTotal(mainEntity);
                        break;
                    case "attfile":
                        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                        String formId = formShowParameter.getFormId();
                        // On the two change forms an attendance file change is only logged. On any
                        // other form control falls through into the personid case and is handled
                        // like a person change.
                        if (StringUtils.equalsAny(formId, "wtabm_vaupdate_change", "wtabm_vaupdateself_change")) {
                            logger.info("变更单修改考勤档案VID情况.odv:{}, newv:{}", changeSet[0].getOldValue(), changeSet[0].getNewValue());
                            break;
                        }
                    case "personid":
                        // Only edit and add-new status reset the rows, attachments and proxy
                        // fields; in view status the data is kept, and only the total and the file
                        // check run.
                        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) || OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                            this.getView().getModel().deleteEntryData("entryentity");
                            this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
                            // 切换休假人员时需要清空之前上传的附件
                            clearAttachments();
                            // 切换休假人员时需要清空之前填写的代申请信息
                            this.getView().getModel().setValue("isneedhand", false);
                            this.getView().getModel().setValue("handperson", null);
                            this.getView().getModel().setValue("handreason", null);
                        }
                        setVaTotal(mainEntity);
                        // With no person there is nothing to check, so the method returns without
                        // the attendance file check.
                        if (mainEntity.get("personid") == null) {
                            return;
                        }
                        long attFileBo = mainEntity.getLong("attfile.id");
                        ApplyBillCheckEnum checkEnum = ApplyBillCheckEnum.VACATION;
                        logger.info("VaApplyMobDetailPlugin.propertyChanged.attFileBo:{}", attFileBo);
                        boolean needCheckAttFileAuth = "1".equals(mainEntity.getString("applytyperadio"));
                        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()), entityId);
                        BillEntityCheckService billCommonCheckHelper = VaEntityCheckService.createService(attFileBo, checkEnum, null, needCheckAttFileAuth, applyAttr);
                        // A failed file check only shows its first message; the person stays
                        // selected.
                        BillResponse personResponse = billCommonCheckHelper.checkAttfile();
                        if (!personResponse.isSuccess()) {
                            this.getView().showTipNotification(personResponse.getMessage().get(0));
                        }
                        break;
                    // For date and method edits, timeChange returns true when the row is
                    // incomplete or differs from the cached selection, or when date validation
                    // fails, and the case breaks. When it returns false, control falls through
                    // into the entryvacationtype case to revalidate the row.
                    case "entrystartmethod":
                    case "entryendmethod":
                    case "entrystartdate":
                    case "entryenddate":
                        DynamicObject strDataEntity = this.getView().getModel().getDataEntity(true)
                            .getDynamicObjectCollection("entryentity").get(focusRow);
                        if (timeChange(mainEntity, focusRow, strDataEntity)) {
                            break;
                        }
                    case "entryvacationtype":
                        DynamicObject dataEntity = mainEntity.getDynamicObjectCollection("entryentity").get(focusRow);
                        boolean isOwnSetDate = false;
                        // When both dates are empty, today's date fills them so a check service
                        // can be built. The "isownsetdate" flag marks them as temporary for
                        // setInfoChange and setSpecialLeaveInfo to clear, and the local flag
                        // suppresses the tip for this event.
                        if (dataEntity.get("entrystartdate") == null && dataEntity.get("entryenddate") == null) {
                            // 如果不填写日期，需要给默认值，再将本次请求的默认值在接口返回后进行清除
                            dataEntity.set("entrystartdate", new Date());
                            dataEntity.set("entryenddate", new Date());
                            this.getView().getPageCache().put("isownsetdate", "1");
                            isOwnSetDate = true;
                        }
                        // 获取基础配置规则参考
                        VaEntityCheckService vaEntityCheckService = infoChangeGetHelper(mainEntity, dataEntity);
                        // A null service means the row is still incomplete.
                        // checkLactationAndNormalChangeCheck rejects a change on change bills by
                        // restoring the parent's values and returning false, which ends the
                        // handler before revalidation.
                        if (vaEntityCheckService != null) {
                            boolean checkSuccess = checkLactationAndNormalChangeCheck(vaEntityCheckService, focusRow, dataEntity, name);
                            if (!checkSuccess) {
                                return;
                            }
                        }
                        BillResponse response = setInfoChange(vaEntityCheckService, focusRow, mainEntity, dataEntity, name);
                        // 校验失败,清空时段和申请时长
                        if ( !response.isSuccess() && StringUtils.isEmpty(billStateChange)) {
                            this.getModel().setValue("timeframeshow", null, focusRow);
                            this.getModel().setValue("entryapplytimetext", null, focusRow);
                        }
                        if(CollectionUtils.isNotEmpty(response.getMessage()) && !isOwnSetDate){
                            this.getView().showTipNotification(response.getMessage().get(0));
                        }
                        // 编辑或抄送查看哺乳假信息
                        setBreLeaveInfoVis(mainEntity);
                        // 显示假期余额
                        setVaTypeDisplayValue();
                        // Rechecks every row of the entry so a lactation row mixed with other
                        // types gets a tip right after the type change.
                        checkEntryEntityVacationTypes();
                        break;
                    case "specialvamethod":
                        DynamicObject mainVaEntity = this.getView().getModel().getDataEntity(true);
                        DynamicObject dataVaEntity = mainVaEntity.getDynamicObjectCollection("entryentity").get(focusRow);
                        // The duration text is cleared before revalidating, so a method change
                        // never shows the previous method's duration, even when the method is now
                        // empty.
                        this.getModel().setValue("entryapplytimetext", null);
                        if (dataVaEntity.get("specialvamethod") != null) {
                            DynamicObject focusEntry = mainEntity.getDynamicObjectCollection("entryentity").get(focusRow);
                            // 获取基础配置规则参考
                            VaEntityCheckService entryCheckService = infoChangeGetHelper(mainEntity, focusEntry);
                            BillResponse changeResponse = setInfoChange(entryCheckService, focusRow, mainVaEntity, dataVaEntity, name);
                            // 校验失败,清空时段和申请时长
                            if ( !changeResponse.isSuccess() && StringUtils.isEmpty(billStateChange)) {
                                this.getModel().setValue("timeframeshow", null);
                                this.getModel().setValue("entryapplytimetext", null);
                            }
                            // 校验报错提示
                            if(CollectionUtils.isNotEmpty(changeResponse.getMessage())){
                                this.getView().showTipNotification(changeResponse.getMessage().get(0));
                            }
                        }
                        break;
                    case "timeframeshow":
                        DynamicObject mainTimeEntity = this.getView().getModel().getDataEntity(true);
                        DynamicObject dataTimeEntity = mainTimeEntity.getDynamicObjectCollection("entryentity").get(focusRow);
                        // Only a non-empty time frame is revalidated; clearing it just leaves the
                        // row as it is.
                        if (StringUtils.isNotEmpty(dataTimeEntity.getString("timeframeshow"))) {
                            DynamicObject focusEntry = mainEntity.getDynamicObjectCollection("entryentity").get(focusRow);
                            VaEntityCheckService entryCheckService = infoChangeGetHelper(mainEntity, focusEntry);
                            BillResponse changeResponse = setInfoChange(entryCheckService, focusRow, mainTimeEntity, dataTimeEntity, name);
                            // 校验失败,清空时段和申请时长
                            if ( !changeResponse.isSuccess() && StringUtils.isEmpty(billStateChange)) {
                                this.getModel().setValue("timeframeshow", null);
                                this.getModel().setValue("entryapplytimetext", null);
                            }
                            // 校验报错提示
                            if(CollectionUtils.isNotEmpty(changeResponse.getMessage())){
                                this.getView().showTipNotification(changeResponse.getMessage().get(0));
                            }
                        }
                        break;
                    case "org":
                        // Only the apply entity resets the person and rows on an org change. Other
                        // entity ids keep their data.
                        if ("wtabm_vaapply".equals(entityId)) {
                            this.getView().getModel().setValue("personid", null);
                            this.getView().getModel().deleteEntryData("entryentity");
                            this.getView().getModel().batchCreateNewEntryRow("entryentity", 1);
                            DynamicObject pageEntryEntity = this.getView().getModel().getDataEntity(true);
                            setVaTotal(pageEntryEntity);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Stores the row index as text under "focusRow" and passes an empty selection map to
     * setSelectDates inside beginInit/endInit, which makes the model treat the date reset as
     * initialization. updateView then pushes the row to the client, and the change grid is
     * refreshed too when the form has one.
     */
    private void changeTypeAndCleanEvent(int index) {
        this.getModel().getDataEntity(true);
        this.getModel().beginInit();
        this.getView().getPageCache().put("focusRow", index + "");
        vaApplyMobBusiness.setSelectDates(this.getView(), Collections.emptyMap());
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        final Control entryentitychange = this.getView().getControl("entryentitychange");
        if (entryentitychange != null) {
            this.getView().updateView("entryentitychange");
        }
    }

    /**
     * Removes each attachment the panel reports, one entry at a time, so a new person does not
     * inherit files uploaded for the previous one.
     */
    private void clearAttachments() {
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        for (Map<String, Object> attachmentData : attachmentDataList) {
            attachmentPanel.remove(attachmentData);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "back_personid":
                if (null != event.getReturnData()) {
                    @SuppressWarnings("unchecked") Map<String, String> returnData = (Map<String, String>) event.getReturnData();
                    vaApplyMobBusiness.setPersonName(this.getView(), returnData);
                }
                break;
            case "back_type":
                @SuppressWarnings("unchecked") Map<String, String> returnData = (Map<String, String>) event.getReturnData();
                vaApplyMobBusiness.setType("entryvacationtype", this.getView(), returnData);
                break;
            case "back_spemeth":
                CardEntry entryGrid = this.getView().getControl("entryentity");
                int focusRow = entryGrid.getEntryState().getFocusRow();
                DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
                DynamicObjectCollection entryEntities = mainEntity.getDynamicObjectCollection("entryentity");
                if (focusRow >= 0 && focusRow < entryEntities.size()) {
                    DynamicObject dataEntity = entryEntities.get(focusRow);
                    // The old time slots are reset and the time frame cleared before the new
                    // method is written, so the method change does not revalidate against slots
                    // chosen for the previous method.
                    this.setSpecialExtJson(focusRow, dataEntity);
                    this.getModel().setValue("timeframeshow", "");
                    @SuppressWarnings("unchecked") Map<String, String> speMethData = (Map<String, String>) event.getReturnData();
                    vaApplyMobBusiness.setType("specialvamethod", this.getView(), speMethData);
                }
                break;
            case "back_selectdate":
                @SuppressWarnings("unchecked") Map<String, String> selectDateData = (Map<String, String>) event.getReturnData();
                logger.info("vaapply callback returnData {}", SerializationUtils.toJsonString(selectDateData));
                // After the dates are written, balances are reloaded because they are queried
                // against the current bill data.
                vaApplyMobBusiness.setSelectDates(this.getView(), selectDateData);
                setVaTypeDisplayValue();
                break;
            case "back_callback":
                logger.info("vaapply callback return");
                // back_callback only triggers a refresh operation so the page reloads its data.
                this.getView().invokeOperation("refresh");
                break;
            case "back_timeframe":
                VaLactationTimeStorage timeStorage = (VaLactationTimeStorage) event.getReturnData();
                vaApplyMobBusiness.setTimeFrame(this.getView(), timeStorage);
                break;
            default:break;
        }
    }

    /**
     * Returns true to mean "stop, do not revalidate" and false to let propertyChanged fall through
     * to full validation. A row missing either date stops here, as does any row whose method or
     * date differs from the four cached values. Dates are compared in epoch milliseconds, so a row
     * start date 1000 ms later than the cached number returns true.
     */
    private boolean timeChange(DynamicObject mainEntity, int focusRow, DynamicObject strDataEntity) {
        if (strDataEntity.get("entrystartdate") == null || strDataEntity.get("entryenddate") == null) {
            return true;
        }
        String startMethod = this.getView().getPageCache().get("entrystartmethod");
        String endMethod = this.getView().getPageCache().get("entryendmethod");
        String startStr = this.getView().getPageCache().get("entrystartdate");
        String endStr = this.getView().getPageCache().get("entryenddate");
        logger.info("VaApplyMobDetailPlugin.propertyChanged.startStr:{}, FIELD_STARTDATE:{}, startMethod:{}, FIELD_STARTMETHOD:{}", startStr, strDataEntity.getDate("entrystartdate").getTime(), startMethod, strDataEntity.get("entrystartmethod"));
        logger.info("VaApplyMobDetailPlugin.propertyChanged.endStr:{}，FIELD_ENDDATE：{},endMethod:{}, FIELD_ENDMETHOD:{}", endStr, strDataEntity.getDate("entryenddate").getTime(), endMethod, strDataEntity.get("entryendmethod"));
        // A null cached method, which is what the click handler leaves before a new selection is
        // stored, always stops here.
        if (startMethod == null || !startMethod.equals(strDataEntity.get("entrystartmethod"))) {
            return true;
        }
        if (endMethod == null || !endMethod.equals(strDataEntity.get("entryendmethod"))) {
            return true;
        }
        if (startStr == null || strDataEntity.getDate("entrystartdate").getTime() != Long.parseLong(startStr)) {
            return true;
        }
        if (endStr == null || strDataEntity.getDate("entryenddate").getTime() != Long.parseLong(endStr)) {
            return true;
        }
        // 非特殊假期时校验起止日期并回写归属日期
        if (strDataEntity.get("specialvatype") == null) {
            logger.info("VaApplyMobDetailPlugin.propertyChanged.getspecialvatype");
            BillEntityCheckService checkDateHelper = getCheckHelper(mainEntity, strDataEntity);
            BillResponse dateResponse = checkDateHelper.checkStartDateAndEndDate();
            // A failed range check shows its first message and returns true, so the revalidation
            // in the entryvacationtype case is skipped.
            if (!dateResponse.isSuccess()) {
                this.getView().showTipNotification(dateResponse.getMessage().get(0));
                return true;
            }
            Date ownData = (Date) dateResponse.getData();
            logger.info("VaApplyMobDetailPlugin.propertyChanged.ownData:{}", ownData);
            this.getView().getModel().setValue("owndate", ownData, focusRow);
        }
        return false;
    }


    /**
     * Hides the lactation panel first and shows it only if at least one row has a special type and
     * stored lactation data with a non-zero fetus count and a real birth date. A birth date that
     * is empty or just the separator text " ~ " keeps it hidden, as does a fetus count of 0.
     */
    private void setBreLeaveInfoVis(DynamicObject mainEntity) {
        DynamicObjectCollection entryEntity = mainEntity.getDynamicObjectCollection("entryentity");
        this.getView().setVisible(Boolean.FALSE, "flexpanelbreleave");
        for (int index = 0; index < entryEntity.size(); index++) {
            if (entryEntity.get(index).get("specialvatype") != null && !StringUtils.isEmpty(entryEntity.get(index).get("specialvatype").toString())) {
                String specialExtJson = entryEntity.get(index).getString("specialextjson");
                if (WTCStringUtils.isNotEmpty(specialExtJson)) {
                    VaLactationTimeStorage timeStorage = JSON.parseObject(specialExtJson, VaLactationTimeStorage.class);
                    if (timeStorage.getFetuses() != 0 && WTCStringUtils.isNotEmpty(timeStorage.getBornDate()) && !" ~ ".equals(timeStorage.getBornDate())) {
                        this.getView().setVisible(Boolean.TRUE, "flexpanelbreleave");
                    }
                }
            }
        }
    }

    /**
     * Returns null unless the row has a start date, an end date and a vacation type. Callers treat
     * null as "not ready": setInfoChange then returns success, and the change-bill rule check is
     * skipped.
     */
    private VaEntityCheckService infoChangeGetHelper(DynamicObject mainEntity, DynamicObject dataEntity) {
        VaEntityCheckService checkTypeHelper = null;
        if (dataEntity.get("entrystartdate") != null && dataEntity.get("entryenddate") != null && dataEntity.get("entryvacationtype") != null) {
            getPageCache().get("TREATMENT_METHOD");
            logger.info("VaApplyMobDetailPlugin.propertyChanged.getVaCheckHelper.start");
            checkTypeHelper = vaApplyMobBusiness.getVaCheckHelper(mainEntity, dataEntity, this.getView());
            logger.info("VaApplyMobDetailPlugin.propertyChanged.getVaCheckHelper.end, checkBaseSetBaseInfo.start");
        }
        return checkTypeHelper;
    }

    /**
     * @comment 校验哺乳假及普通假期变更规则
     * @param checkTypeHelper
     * @param focusRow
     * @param dataEntity
     * @param name
     * @return boolean
     */
    private boolean checkLactationAndNormalChangeCheck(VaEntityCheckService checkTypeHelper,
                                                       int focusRow, DynamicObject dataEntity, String name) {
        // Applies only to the two update entities. It loads the parent apply bill by parentid and
        // finds the parent row whose id equals this row's entryparentid. If no parent row is found
        // or no configuration was matched, the change is accepted.
        String entityId = this.getView().getEntityId();
        if ("wtabm_vaupdateself".equals(entityId) || "wtabm_vaupdate".equals(entityId)) {
            boolean checkSuccess = true;
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtabm_vaapply");
            long parentId = this.getModel().getDataEntity().getLong("parentid");
            DynamicObject parentDyn = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
            long entryParentId = dataEntity.getLong("entryparentid");
            DynamicObjectCollection parentEntries = parentDyn.getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> first = parentEntries.stream()
                    .filter(entry -> entry.getLong("id") == entryParentId).findFirst();
            DynamicObject matchBaseSet = checkTypeHelper.getBaseSetDy();
            if (first.isPresent() && matchBaseSet != null) {
                boolean isSpecialHoliday = matchBaseSet.getBoolean("isspecialholiday");
                String errorMsg = ResManager.loadKDString("非哺乳假不可变更为哺乳假。", "VaInfoEdit_01", "wtc-wtabm-formplugin");
                DynamicObject parentEntry = first.get();
                String parentEntrySpecialVaType = parentEntry.getString("specialvatype");
                // A rejection happens when the lactation state differs between the two rows. For
                // example, a parent row with an empty specialvatype and a new type whose
                // configuration has isspecialholiday true fails with the first message; the
                // reverse case fails with the second.
                if ((isSpecialHoliday && WTCStringUtils.isEmpty(parentEntrySpecialVaType))
                        || (!isSpecialHoliday && WTCStringUtils.isNotEmpty(parentEntrySpecialVaType))) {
                    checkSuccess = false;
                    if (!isSpecialHoliday) {
                        errorMsg = ResManager.loadKDString("哺乳假不可变更为非哺乳假。", "VaInfoEdit_07", "wtc-wtabm-formplugin");
                    }
                }
                if (!checkSuccess) {
                    this.getView().showTipNotification(errorMsg);
                    // A rejected type change puts back the parent's vacation type. A rejected date
                    // or method change puts back the parent's dates and methods inside init mode,
                    // so these writes are not handled as new user edits.
                    if (name.equals("entryvacationtype")) {
                        this.getModel().setValue("entryvacationtype", parentEntry.getLong("entryvacationtype.id"), focusRow);
                    } else {
                        this.getModel().beginInit();
                        this.getModel().setValue("entrystartdate", parentEntry.getDate("entrystartdate"), focusRow);
                        this.getModel().setValue("entryenddate", parentEntry.getDate("entryenddate"), focusRow);
                        this.getModel().setValue("entrystartmethod", parentEntry.getString("entrystartmethod"), focusRow);
                        this.getModel().setValue("entryendmethod", parentEntry.getString("entryendmethod"), focusRow);
                        this.getModel().endInit();
                    }
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Proceeds only when the row has both dates, a vacation type and a check service; otherwise it
     * returns success and does nothing. The outcome is then one of three: the person info gate,
     * the lactation path, or the normal duration and quota path.
     */
    private BillResponse setInfoChange(VaEntityCheckService checkTypeHelper, int focusRow, DynamicObject mainEntity, DynamicObject dataEntity, String name) {
        if (dataEntity.get("entrystartdate") != null && dataEntity.get("entryenddate") != null && dataEntity.get("entryvacationtype") != null && checkTypeHelper != null) {
            String temp = getPageCache().get("TREATMENT_METHOD");
            String isOwnSetDate = this.getView().getPageCache().get("isownsetdate");
            BillResponse billResponse;
            // With temporary default dates, only the configuration lookup runs. On failure or on a
            // KDBizException the temporary dates are removed and the flag set to "0"; the
            // exception case returns an error with an empty message list, so the caller shows no
            // tip.
            if (isOwnSetDate != null && isOwnSetDate.equals("1")) {
                try {
                    billResponse = checkTypeHelper.checkAndGetBaseSetDy();
                    if (!billResponse.isSuccess()) {
                        dataEntity.set("entrystartdate", null);
                        dataEntity.set("entryenddate", null);
                        this.getView().getPageCache().put("isownsetdate", "0");
                        return billResponse;
                    }
                } catch (KDBizException ex) {
                    logger.info("查询休假基础配置时失败：{}", ex.getMessage());
                    dataEntity.set("entrystartdate", null);
                    dataEntity.set("entryenddate", null);
                    this.getView().getPageCache().put("isownsetdate", "0");
                    return BillResponse.error("", Lists.newArrayList());
                }
            } else {
                // With user-entered dates, the base information check runs, and its failure is
                // returned unchanged so the caller can show its first message.
                billResponse = checkTypeHelper.checkBaseSetBaseInfo();
                if (!billResponse.isSuccess()) {
                    logger.info("VaApplyMobDetailPlugin.propertyChanged.isSuccess.false.msgs:{}",billResponse.getMessage());
                    return billResponse;
                }
            }
            logger.info("VaApplyMobDetailPlugin.propertyChanged.getBaseSetDy.start");
            DynamicObject matchBaseSet = checkTypeHelper.getBaseSetDy();
            logger.info("VaApplyMobDetailPlugin.propertyChanged.matchBaseSet.matchBaseset!=null:{}", matchBaseSet != null);
            long attPersonId = mainEntity.getLong("personid.id");
            // The person info gate runs only for user-entered dates when the matched configuration
            // has ischeckpersoninfo set. A failure opens the reminder form and returns an error
            // with no messages, so propertyChanged clears the row but shows no second tip.
            if (matchBaseSet != null && matchBaseSet.getBoolean("ischeckpersoninfo") && !StringUtils.equals("1", isOwnSetDate)) {
                VaApplyService vaApplyService = WTCAppContextHelper.getBean(VaApplyService.class);
                AttendPersonCurrResult currentAttPerson = AttendPersonServiceImpl
                    .getInstance()
                    .getCurrentAttPerson(
                        Lists.newArrayList(attPersonId));
                AttendPersonCurrModel personModel = vaApplyService.parseAttendPersonCurrModel(
                    attPersonId, currentAttPerson);
                boolean isCheckPersonInfo = matchBaseSet.getBoolean(
                    "ischeckpersoninfo");
                if (!isCheckPersonInfo) {
                    return BillResponse.success();
                }
                billResponse = checkTypeHelper.checkPersonInfo(matchBaseSet,
                    mainEntity.getString("applytyperadio"), personModel);
                if (!billResponse.isSuccess()) {
                    gotoPersonInfo(billResponse.getMessage());
                    return BillResponse.error("", Lists.newArrayListWithExpectedSize(2));
                }
            }
            //特殊休假类型
            if (matchBaseSet != null && matchBaseSet.getBoolean("isspecialholiday")) {
                BillApplyTimeResult result = new BillApplyTimeResult();
                result.setUnit(matchBaseSet.getString("unit"));
                logger.info("VaApplyMobDetailPlugin.propertyChanged.isspecialholiday");
                return setSpecialLeaveInfo(focusRow, mainEntity, dataEntity, checkTypeHelper, result, matchBaseSet);
            }
            // 清空分录行哺乳假带出数据
            if (StringUtils.isEmpty(temp)) {
                this.getModel().setValue("specialvamethod", null, focusRow);
                this.getModel().setValue("specialvatype", null, focusRow);
                this.getModel().setValue("timeframeshow", null, focusRow);
                this.getModel().setValue("specialextjson", null, focusRow);
            }
            String isSetDate = this.getView().getPageCache().get("isownsetdate");
            // If the dates were only temporary defaults, they are removed again and success is
            // returned, so no duration or quota is computed for dates the user never chose.
            if (isSetDate != null && isSetDate.equals("1")) {
                dataEntity.set("entrystartdate", null);
                dataEntity.set("entryenddate", null);
                this.getView().getPageCache().put("isownsetdate", "0");
                return BillResponse.success();
            }
            // 其他普通假期
            return checkTypeDateInfo(focusRow, mainEntity, checkTypeHelper);
        }
        return BillResponse.success();
    }

    /**
     * @comment 哺乳假业务逻辑处理
     * @param focusRow
     * @param mainEntity
     * @param dataEntity
     * @param checkTypeHelper
     * @param result
     * @param matchBaseSet
     * @return kd.wtc.wtbs.common.model.BillResponse
     */
    private BillResponse setSpecialLeaveInfo(int focusRow, DynamicObject mainEntity, DynamicObject dataEntity, VaEntityCheckService checkTypeHelper, BillApplyTimeResult result, DynamicObject matchBaseSet) {
        // Only the lactation type is handled; any other special type changes nothing and returns
        // success. Temporary default dates are removed first, whatever the type.
        String temp = getPageCache().get("TREATMENT_METHOD");
        //目前特殊类型只有哺乳假,获取哺乳假阶段
        SpecialVaTypeEnum typeEnum = SpecialVaTypeEnum.getByType(matchBaseSet.getString("specialdaytype"));
        boolean isLactation = Objects.equals(typeEnum, SpecialVaTypeEnum.LACTATION_TYPE);
        logger.info("VaApplyMobDetailPlugin.propertyChanged.isLactation{}", isLactation);
        //清除自动填充的默认日期
        String isOwnSetDate = this.getView().getPageCache().get("isownsetdate");
        if (isOwnSetDate != null && isOwnSetDate.equals("1")) {
            dataEntity.set("entrystartdate", null);
            dataEntity.set("entryenddate", null);
            this.getView().getPageCache().put("isownsetdate", "0");
        }
        if (isLactation) {
            // The row is marked with the lactation type, its lactation data is rebuilt from the
            // person and configuration, and the configuration's breast-feeding date types are
            // cached for later pages.
            this.getModel().setValue("specialvatype", typeEnum.vaType, focusRow);
            VaLactationTimeStorage timeStorage = updateLactationInfo(dataEntity, this.getView(), focusRow, matchBaseSet);
            VaInfoService.cacheBreastDateTypes(this.getView().getPageCache(), matchBaseSet);
            // A missing birth record, shown as zero fetuses or a blank or " ~ " birth date, hides
            // the panel and returns an error that carries a message for the caller to show.
            if (timeStorage.getFetuses() == 0 || WTCStringUtils.isEmpty(timeStorage.getBornDate()) || " ~ ".equals(timeStorage.getBornDate())) {
                String errorMsg = ResManager.loadKDString("未找到生育信息，请联系管理员。", "VaInfoEdit_04", "wtc-wtabm-formplugin");
                this.getView().setVisible(false, "flexpanelbreleave");
                return BillResponse.error(null, Lists.newArrayList(errorMsg));
            } else {
                this.getView().setVisible(true, "flexpanelbreleave");
                // The chosen range is checked against the birth date and the lactation end date
                // only when both row dates are present.
                if (dataEntity.get("entrystartdate") != null && dataEntity.get("entryenddate") != null) {
                    Date lactationEnd = WTCDateUtils.str2Date(timeStorage.getLactationEndDate(), "yyyy-MM-dd");
                    Date bornDate = WTCDateUtils.str2Date(timeStorage.getBornDate(), "yyyy-MM-dd");
                    Date startDate = dataEntity.getDate("entrystartdate");
                    Date endDate = dataEntity.getDate("entryenddate");
                    BillResponse response = VaEntityCheckService.getDateRangeTips(startDate, endDate, lactationEnd, bornDate);
                    if (!response.isSuccess()) {
                        return response;
                    }
                }

                DynamicObject valTypeDynObj = dataEntity.getDynamicObject("specialvamethod");
                // Without a lactation method, no duration can be computed, so the duration text is
                // cleared and success returned.
                if (valTypeDynObj == null) {
                    this.getView().getModel().setValue("entryapplytimetext", null, focusRow);
                    return BillResponse.success();
                }
                logger.info("VaApplyMobDetailPlugin.propertyChanged.valTypeDynObj {}", SerializationUtils.toJsonString(valTypeDynObj));
                //特殊休假方式-哺乳假休假方式
                BaseSetTimeBreastDayTypeEnum breastDayTypeEnum = BaseSetTimeBreastDayTypeEnum.getById(valTypeDynObj.getLong("id"));
                // A cached "specialvamethod" value is consumed once here: it is set back to null
                // and this run returns success without regenerating details.
                String isSetMethod = this.getView().getPageCache().get("specialvamethod");
                //验证服务端是否已经触发 哺乳假休假方式 变更事件
                if (isSetMethod != null) {
                    this.getView().getPageCache().put("specialvamethod", null);
                    return BillResponse.success();
                }
                // 初始化插件，获取服务类
                HRPluginProxy<SpecialVaExpService> hrPluginProxy = HRPlugInProxyFactory.create(
                    null,
                    SpecialVaExpService.class,
                    "kd.sdk.wtc.wtabm.business.spva.SpecialVaExpService",
                    null);
                // 初始化是否需要自动生成分录标志
                AtomicBoolean autoCreatePreviewVo = new AtomicBoolean(false);
                // 由扩展插件判断是否自动生成明细
                hrPluginProxy.callReplace(lactationService -> lactationService.isAutoCreateSubEntry(valTypeDynObj)).forEach(res -> {
                    if (res != null) autoCreatePreviewVo.set(res);
                });
                BillResponse response;
                // 如果休假方式为早到晚归或者需要自动生成明细，直接生成明细
                if (breastDayTypeEnum == BaseSetTimeBreastDayTypeEnum.GO_EARLY || breastDayTypeEnum == BaseSetTimeBreastDayTypeEnum.COME_LATE || autoCreatePreviewVo.get()) {
                    logger.info("VaApplyMobDetailPlugin.propertyChanged.GO_EARLY");
                    response = checkTypeHelper.genVaSubEntity();
                } else {
                    logger.info("VaApplyMobDetailPlugin.propertyChanged.TIMEFRAMESHOW {}", dataEntity.get("timeframeshow"));
                    // 如果休假方式不为早到晚归、晚来早走，必填休假时段,不选择时按时长0处理
                    if (dataEntity.get("timeframeshow") == null || StringUtils.isEmpty(dataEntity.get("timeframeshow").toString())) {
                        this.getView().getModel().setValue("entryvatimeday", BigDecimal.ZERO, focusRow);
                        this.getView().getModel().setValue("entryvatimehour", BigDecimal.ZERO, focusRow);
                        this.getView().getModel().setValue("entryunit", result.getUnit(), focusRow);
                        this.setVaTotal(mainEntity);
                        return BillResponse.success();
                    } else {
                        // 生成分录明细,校验时段
                        response = checkTypeHelper.genVaSubEntity();
                    }
                }
                if (!response.isSuccess()) {
                    return response;
                }
                @SuppressWarnings("unchecked") List<VaDetailPreviewVo> detailList = (List<VaDetailPreviewVo>) response.getData();
                logger.info("VaApplyMobDetailPlugin.propertyChanged.detailList {}",SerializationUtils.toJsonString(detailList));
                // 计算申请时间
                BillApplyTimeResult timeResult = lactationApplyTimePackProcess(checkTypeHelper, result.getUnit(),
                        timeStorage, detailList);
                logger.info("VaApplyMobDetailPlugin.propertyChanged.timeResult {}",SerializationUtils.toJsonString(timeResult));
                // A null time result means a check failed and its tip was already shown. The
                // duration text is cleared and, unless a treatment method is cached, the time
                // frame and stored time slots are reset. The error carries no message, so no
                // second tip appears.
                if (timeResult == null) {
                    this.getView().getModel().setValue("entryapplytimetext", null, focusRow);
                    if (StringUtils.isEmpty(temp)) {
                        this.getView().getModel().setValue("timeframeshow", null, focusRow);
                        setSpecialExtJson(focusRow, dataEntity);
                    }
                    logger.info("申请时长校验失败.");
                    return BillResponse.error(null, null);
                } else {
                    // 时间展示
                    this.getView().getModel().setValue("entryapplytimetext", timeResult.getDesc(), focusRow);
                    this.getView().getModel().setValue("entryvatimeday", timeResult.getValDay(), focusRow);
                    this.getView().getModel().setValue("entryvatimehour", timeResult.getValHour(), focusRow);
                    this.getView().getModel().setValue("entryunit", timeResult.getUnit(), focusRow);
                }
                // 休假类型设置必填
                List<String> mustInput = checkTypeHelper.getMustInput();
                if (mustInput != null) {
                    logger.info("VaApplyMobDetailPlugin.setSpecialLeaveInfo.mustInput:{}", mustInput);
                    List<String> mustInpConvert = vaApplyMobBusiness.setMustInpConvert(mustInput);
                    logger.info("VaApplyMobDetailPlugin.setSpecialLeaveInfo.mustInpConvert:{}", mustInpConvert);
                    vaApplyMobBusiness.setFieldMustInput(mustInpConvert, this.getView(), focusRow);
                }
                setVaTotal(mainEntity);
                // 生成休假明细
                VaInfoVo vainfovo = new VaInfoVo();
                vainfovo.setDetailList(detailList);
                // Detail lines are generated into the row only after the duration passed its
                // checks.
                VaApplyService.generateVaDetails(vainfovo, dataEntity);
            }

        }
        return BillResponse.success();
    }

    /**
     * Sets all five start/end time-slot pairs in the stored lactation data to -1 while keeping its
     * other fields, then writes the JSON back to the row. A row without stored data is left
     * untouched.
     */
    private void setSpecialExtJson(int focusRow, DynamicObject dataEntity) {
        if(dataEntity.get("specialextjson")!=null){
            VaLactationTimeStorage vaLactationTimeStorage = JSON.parseObject(
                dataEntity.get("specialextjson").toString(),
                VaLactationTimeStorage.class);
            vaLactationTimeStorage.setTimeStartOne(-1);
            vaLactationTimeStorage.setTimeEndOne(-1);
            vaLactationTimeStorage.setTimeStartTwo(-1);
            vaLactationTimeStorage.setTimeEndTwo(-1);
            vaLactationTimeStorage.setTimeStartThree(-1);
            vaLactationTimeStorage.setTimeEndThree(-1);
            vaLactationTimeStorage.setTimeStartFour(-1);
            vaLactationTimeStorage.setTimeEndFour(-1);
            vaLactationTimeStorage.setTimeStartFive(-1);
            vaLactationTimeStorage.setTimeEndFive(-1);

            this.getView().getModel().setValue("specialextjson", JSON.toJSONString(vaLactationTimeStorage),
                    focusRow);
        }
    }

    /**
     * Runs the normal-type configuration check. A failure is returned as-is for the caller to
     * show. On success, a first message is shown as a warning only, the duration fields are
     * written, and must-input and the total are refreshed before the quota step.
     */
    private BillResponse checkTypeDateInfo(int focusRow, DynamicObject mainEntity, VaEntityCheckService checkTypeHelper) {
        BillResponse typeResponse = checkTypeHelper.checkBaseSet();
        if (typeResponse.isSuccess()) {
            List<String> message = typeResponse.getMessage();
            if (!CollectionUtils.isEmpty(message)) {
                this.getView().showTipNotification(message.get(0));
            }
            BillApplyTimeResult timeResult = (BillApplyTimeResult) typeResponse.getData();
            logger.info("VaApplyMobDetailPlugin.propertyChanged.timeResult.getUnit():{}", timeResult.getUnit());
            // 时间展示
            this.getView().getModel().setValue("entryapplytimetext", timeResult.getDesc(), focusRow);
            this.getView().getModel().setValue("entryvatimeday", timeResult.getValDay(), focusRow);
            this.getView().getModel().setValue("entryvatimehour", timeResult.getValHour(), focusRow);
            this.getView().getModel().setValue("entryunit", timeResult.getUnit(), focusRow);
            // 休假类型设置必填
            if (checkTypeHelper.getMustInput() != null) {
                List<String> mustInput = checkTypeHelper.getMustInput();
                logger.info("VaApplyMobDetailPlugin.propertyChanged.mustInput:{}", mustInput);
                List<String> mustInpConvert = vaApplyMobBusiness.setMustInpConvert(mustInput);
                logger.info("VaApplyMobDetailPlugin.propertyChanged.mustInpConvert:{}", mustInpConvert);
                vaApplyMobBusiness.setFieldMustInput(mustInpConvert, this.getView(), focusRow);
            }
            // 合计时间
            setVaTotal(mainEntity);
            DynamicObject matchRule = checkTypeHelper.getMatchRule();
            // The isdisposable header flag is set only when the matched rule is both quota-based
            // and disposable; otherwise it is left as it was, not reset to false.
            boolean isQuota = matchRule.getBoolean("isquota");
            boolean isDisposable = matchRule.getBoolean("isdisposable");
            long deductRuleId = matchRule.getLong("deductrule.id");
            if (isQuota && isDisposable) {
                this.getModel().setValue("isdisposable", true);
                this.getView().getModel().setValue("isdisposable", true);
            }
            // 扣减规则为空不调用压假
            if (deductRuleId != 0) {
                DynamicObject entryDyObj = checkTypeHelper.getDyObject();
                DynamicObject vaTypeF7Dyn = entryDyObj.getDynamicObject("entryvacationtype");
                // 试冻结
                FrozenResult frozenResult = vaInfoService.tryFrozen(checkTypeHelper, mainEntity);
                if (!frozenResult.isSuccess()) {
                    // 转换为消息弹出
                    String quotaExeptionDesc = VaBaseService.getInstance().getQuotaExeptionDesc(frozenResult);
                    return BillResponse.error("", Lists.newArrayList(quotaExeptionDesc));
                }
                List<BillApplyEntryFrozenResult> billFrozenResultList = frozenResult.getBillFrozenResultList();
                // 获取对应分录行的FrozenResult
                BillApplyEntryFrozenResult entryFrozenResult = null;
                // Picks the element whose index equals the focused row. With three results and
                // focus row 1 the second is used; with focus row 3 none matches and only a warning
                // is logged.
                for (int index = 0; index < billFrozenResultList.size(); index++) {
                    if (index == focusRow) {
                        entryFrozenResult = billFrozenResultList.get(index);
                    }
                }
                if (entryFrozenResult != null) {
                    // 判断校验后的压假结果
                    String nonQtApplyCacheStr = this.getView().getPageCache().get("WTABM_CACHENONAPPLY");
                    List<VaNonQtApplyCache> cacheVos = Lists.newArrayListWithCapacity(10);
                    if (StringUtils.isNotEmpty(nonQtApplyCacheStr)) {
                        cacheVos = SerializationUtils.deSerializeFromBase64(nonQtApplyCacheStr);
                    }
                    BillResponse response = VaBaseService.getInstance().parseTryFrozenRes(mainEntity, entryFrozenResult, vaTypeF7Dyn, checkTypeHelper.getMatchRule(), cacheVos);
                    this.getView().getPageCache().put("WTABM_CACHENONAPPLY", SerializationUtils.serializeToBase64(cacheVos));
                    return response;
                } else {
                    logger.warn("试冻结结果解析异常,获取分录结果失败, foucusRow:{}. fozenResult:{}", focusRow, frozenResult);
                }
            }
        }
        return typeResponse;
    }

    /**
     * On the four listed entities a cached TREATMENT_METHOD skips the recomputation. Any other
     * entity id always recomputes the summed time into the "vasumtimeflex" panel.
     */
    private void setVaTotal(DynamicObject mainEntity) {
        boolean needReSetTotal = true;
        // 已缓存处理方式时不重新计算合计工时
        if (StringUtils.equalsAny(this.getView().getEntityId(),
                "wtabm_vaapplyself", "wtabm_vaupdateself",
                "wtabm_vaapply", "wtabm_vaupdate")) {
            String billStateChange = getPageCache().get("TREATMENT_METHOD");
            if (StringUtils.isNotEmpty(billStateChange)) {
                needReSetTotal = false;
            }
        }
        if (needReSetTotal) {
            vaApplyMobBusiness.vaTotalTimeLineFeed(mainEntity, this.getView(),
                "vasumtimeflex", "vaapply");
        }
    }

    /**
     * Sets up the person area for the current apply type. Exactly one attendance archive for the
     * user hides the picker arrow and marks "isoneperson" as "1"; openSelectPerson reads this
     * mark.
     */
    private void selectPersonVis() {
        String applyType = (String) this.getView().getModel().getValue("applytyperadio");
        String formId = this.getView().getFormShowParameter().getFormId();
        Long userId = MobileCommonServiceHelper.getInstance().getUserId();
        List<Map<String, String>> attArchives = MobileCommonServiceHelper.getInstance().getAttFile(userId);

        if (attArchives.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, "vectorap");
            this.getView().getPageCache().put("isoneperson", "1");
        }
        if (logger.isInfoEnabled()) {
            logger.info("VaApplyMobDetailPlugin.selectPersonVis.userId:{}, attArchives:{}",
                userId, attArchives);
        }
        // Only the self-service form with apply type "0" pre-fills the applicant. Every other case
        // takes the else branch, which sets "isoneperson" to "0" even if it was just set to "1"
        // above.
        if ("0".equals(applyType) && "wtabm_vaapplymob_self".equals(formId)) {
            String appNumber = BillCommonService.getInstance()
                .getAuthAppIdForFormPlugin(this.getView());
            String entityId = this.getView().getEntityId();
            String propKey = "attfilebasef7";
            List<Long> top1IdList = BillUnifyService.getCurrUserAttFileTop1Ver(userId, appNumber,
                entityId, propKey);
            long attFileId = 0L;
            long boAttFileId = 0L;
            // With no attendance file version for the user, a tip is shown, the entry and
            // lactation panels are hidden, and the method returns before anything is filled.
            if (CollectionUtils.isEmpty(top1IdList)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("您当前组织下未创建考勤档案，请先创建考勤档案。",
                        "VaApplyMobDetailPlugin_13", "wtc-wtabm-formplugin"));
                this.getView().setVisible(Boolean.FALSE,
                    "flexpanelbreleave", "flexpanelap",
                    "flexpanelap1", "flexpanelap9", "flexpanelap2", "flexpanelap111", "flexpanelap14", "flexpanelap8");
                return;
            } else {
                // The last id in the returned list is taken as the version id and mapped to its
                // business-object id, the first of the mapped list.
                attFileId = top1IdList.get(top1IdList.size() - 1);
                List<Long> boids = AttFileF7Utils.batchQueryAttFileBoidByVid(Collections.singletonList(attFileId));
                boAttFileId = boids.get(0);
            }
            this.getModel().getDataEntity().getLong("org.id");
            List<AttFileInfo> attFileInfos = WTCAttFileService.queryAttFileInfoByIds(
                Lists.newArrayList(boAttFileId));
            if (CollectionUtils.isNotEmpty(attFileInfos)) {
                AttFileInfo attFileAuth = attFileInfos.get(0);
                AttFileAuthBase org = attFileAuth.getAttFile().getOrg();
                // The org comes from the attendance file's own org, so the bill's org follows the
                // file rather than the user's choice.
                this.getView().getModel().setValue("org", org.getBoid());
            }
            MobileBillShowParameter showParameter = (MobileBillShowParameter) this
                .getView().getFormShowParameter();
            BillOperationStatus billStatus = showParameter.getBillStatus();
            // Person, file version and file are written only for a new bill, so reopening a saved
            // bill keeps its stored values; the person panel is disabled in both cases.
            if (BillOperationStatus.ADDNEW == billStatus) {
                this.getView().getModel().setValue("personid", userId);
                this.getView().getModel().setValue("attfilebasef7", attFileId);
                this.getView().getModel().setValue("attfile", boAttFileId);
            }
            this.getView().setEnable(Boolean.FALSE, "flexpanelap5");
        } else {
            logger.info("VaApplyMobDetailPlugin.selectPersonVis.VAL_OTHERRADIO");
            this.getView().getPageCache().put("isoneperson", "0");
            this.getView().setVisible(Boolean.TRUE, "vectorap");
            this.getView().setEnable(Boolean.TRUE, "flexpanelap5");

        }
    }

    /**
     * Builds the same check service as the other helpers for one row, reading the attendance file
     * from the current data entity and enabling auth checking only for apply type "1".
     */
    private BillEntityCheckService getCheckHelper(DynamicObject mainEntity, DynamicObject dataEntity) {
        long attFileBo = this.getView().getModel().getDataEntity(true).getLong("attfile.id");
        logger.info("VaApplyMobDetailPlugin.getCheckHelper.attFileBo:{}, entryVacationType:{}", attFileBo, dataEntity.get("entryvacationtype"));
        boolean needCheckAttFileAuth = "1".equals(mainEntity.getString("applytyperadio"));
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()), this.getView().getEntityId());
        return VaEntityCheckService.createService(attFileBo, ApplyBillCheckEnum.VACATION, dataEntity, needCheckAttFileAuth, applyAttr);
    }


    /**
     * Does nothing for an own application when the user has exactly one archive, since
     * selectPersonVis already filled the person. Otherwise it opens the floating picker with the
     * apply type, which returns through back_personid.
     */
    private void openSelectPerson() {
        String applyType = (String) this.getView().getModel().getValue("applytyperadio");
        String onePerson = this.getView().getPageCache().get("isoneperson");
        if (StringUtils.equals(applyType, "0") && StringUtils.equals(onePerson, "1")) {
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("wtbs_selectperson");
        showParameter.setCustomParam("applytype", applyType);
        showParameter.setCloseCallBack(new CloseCallBack(this, "back_personid"));
        this.getView().showForm(showParameter);
    }

    /**
     * Ignores a click that comes within 2000 ms of the last recorded opening. If the last time was
     * 10000 and now is 11500, the difference 1500 is below 2000 and nothing opens; only an opening
     * that goes through records a new timestamp.
     */
    public void openTypePage(IFormView view, String headText, String pageType,
                             List<Map<String, String>> params,
                             CloseCallBack closeCallBack) {
        String timeStamp = view.getPageCache().get("cache_timestamp");
        if (StringUtils.isNotEmpty(timeStamp)) {
            long lastTimeStamp = Long.parseLong(timeStamp);
            if (System.currentTimeMillis() - lastTimeStamp < 2000) {
                return;
            }
        }
        view.getPageCache().put("cache_timestamp", String.valueOf(System.currentTimeMillis()));
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("wtabm_voapplytype");
        showParameter.setCustomParam("headtext", headText);
        showParameter.setCustomParam("pagetype", pageType);
        showParameter.setCustomParam("selcusstyle", params);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * @comment 含有特殊标志的日期分类跳转
     * @param dynamicObject
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String, Object> setSelectDateParams(DynamicObject dynamicObject) {
        DynamicObject mainDataEntity = this.getView().getModel().getDataEntity();
        Long attFileBo = mainDataEntity.getDynamicObject("attfile") != null ? mainDataEntity.getLong("attfile.id") : null;
        String entryEntityStr = SerializationUtils.serializeToBase64(dynamicObject);
        Map<String, Object> customParams = new HashMap<>(4);
        if (dynamicObject.get("entrystartdate") != null && dynamicObject.get("entryenddate") != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String startDateStr = simpleDateFormat.format(dynamicObject.get("entrystartdate"));
            String endDateStr = simpleDateFormat.format(dynamicObject.get("entryenddate"));
            customParams.put("startdate", startDateStr);
            customParams.put("enddate", endDateStr);
            customParams.put("startdatestr", dynamicObject.get("entrystarttimetext"));
            customParams.put("enddatestr", dynamicObject.get("entryendtimetext"));
            customParams.put("startmethod", dynamicObject.get("entrystartmethod"));
            customParams.put("endmethod", dynamicObject.get("entryendmethod"));
        }
        customParams.put("attFileBo", attFileBo);
        customParams.put("entryentity", entryEntityStr);
        return customParams;
    }

    /**
     * @comment 常规日期选择
     * @param dynamicObject
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String, Object> setSelectDateParamsForNormal(DynamicObject dynamicObject) {
        DynamicObject mainDataEntity = this.getView().getModel().getDataEntity();
        Long attFileBo = mainDataEntity.getDynamicObject("attfile") != null ? mainDataEntity.getLong("attfile.id") : null;
        String entryEntityStr = SerializationUtils.serializeToBase64(dynamicObject);
        //设置参数
        ApplyTimeTypeParam applyTimeTypeParam = new ApplyTimeTypeParam();
        applyTimeTypeParam.setOriStartTime(dynamicObject.getDate("entrystartdate"));
        applyTimeTypeParam.setOriEndTime(dynamicObject.getDate("entryenddate"));
        applyTimeTypeParam.setOriStartBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(dynamicObject.getString("entrystartmethod")));
        applyTimeTypeParam.setOriEndBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(dynamicObject.getString("entryendmethod")));
        applyTimeTypeParam.setEntity("wtbd_vacationtype");
        applyTimeTypeParam.setApplyTimeTypeField("applytimetype");
        applyTimeTypeParam.setJumpStepField("jumpstep");
        applyTimeTypeParam.setTypeId(WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "entryvacationtype.id"));
        applyTimeTypeParam.setDisableTip(WtcTimeRangeControlService.getInstance().getDisableTip(BillTypeEnum.VACATIONBILL.getBillName()));
        attFileBo = attFileBo == null ? 0L : attFileBo;
        applyTimeTypeParam.setAttFileBoId(attFileBo);
        WtcTimeRangeArgsModel argsModel = new WtcTimeRangeArgsModel();
        //设置时间
        WtcTimeRangeControlService.getInstance().setApplyTimeTypeData(applyTimeTypeParam, argsModel);

        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("attFileBo", attFileBo);
        customParams.put("entryentity", entryEntityStr);
        // Method codes from the model are turned into their values, and those values also decide
        // how dateTransformation formats the "startdatestr" and "enddatestr" display text.
        customParams.put("startmethod", WtcTimeRangeBtnTypeEnum.getValueByCode(argsModel.getStartMethod()));
        customParams.put("endmethod", WtcTimeRangeBtnTypeEnum.getValueByCode(argsModel.getEndMethod()));
        customParams.put("APPLY_TIME_TYPE", argsModel.getApplyTimeType());
        customParams.put("APPLY_TIME_STEP", argsModel.getMinuteStep());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormatHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        VaApplyMobBusiness instance = VaApplyMobBusiness.getInstance();
        Date defaultStartTime = argsModel.getDefaultStartTime();
        // Dates are added only when the service returned a default, so a picker opened without
        // defaults gets no "startdate" or "enddate" keys.
        if (defaultStartTime != null) {
            customParams.put("startdate", simpleDateFormat.format(defaultStartTime));
            customParams.put("startdatestr", instance.dateTransformation(simpleDateFormatHHmm.format(defaultStartTime), (String) customParams.get("startmethod")));
        }
        Date defaultEndTime = argsModel.getDefaultEndTime();
        if (defaultEndTime != null) {
            customParams.put("enddate", simpleDateFormat.format(defaultEndTime));
            customParams.put("enddatestr", instance.dateTransformation(simpleDateFormatHHmm.format(defaultEndTime), (String) customParams.get("endmethod")));
        }
        return customParams;
    }

    /**
     * Returns null after showing a tip if the daily off-time check or the apply time check fails;
     * otherwise it returns the summed duration. For three detail lines of 0.1 day and 0.8 hour
     * each, the result holds 0.3 day and 2.4 hours in the given unit.
     */
    private BillApplyTimeResult lactationApplyTimePackProcess(VaEntityCheckService vaBillCheckHelper,
                                                              String unit,
                                                              VaLactationTimeStorage vaLactationTimeStorage,
                                                              List<VaDetailPreviewVo> detailList) {
        BillApplyTimeResult timeResult = new BillApplyTimeResult();
        timeResult.setUnit(unit);
        BillResponse billResponse = VaBillCheckService.checkSpecialTimes(vaLactationTimeStorage.getOffTimePerDay(), detailList);
        if (!billResponse.isSuccess()) {
            List<String> message = billResponse.getMessage();
            this.getView().showTipNotification(message.get(0));
            return null;
        }
        BigDecimal day = BigDecimal.ZERO;
        BigDecimal hour = BigDecimal.ZERO;
        for (VaDetailPreviewVo vaDetailPreviewVo : detailList) {
            day = day.add(vaDetailPreviewVo.getApplyTimeDay());
            hour = hour.add(vaDetailPreviewVo.getApplyTimeHour());
        }
        timeResult.setValDay(day);
        timeResult.setValHour(hour);
        //校验申请时长
        billResponse = vaBillCheckHelper.checkApplyTime(timeResult);
        if (!billResponse.isSuccess()) {
            List<String> message = billResponse.getMessage();
            this.getView().showTipNotification(message.get(0));
            return null;
        }
        return timeResult;
    }

    /**
     * Takes the attendance person id from the header, when one is set, and the row's stored
     * lactation JSON, then rebuilds the lactation data through the private overload.
     */
    public VaLactationTimeStorage updateLactationInfo(DynamicObject dataEntity, IFormView view, int focusRow, DynamicObject matchBaseSet) {
        VaInfoVo vaInfoVo = new VaInfoVo();
        Object personId = view.getModel().getDataEntity().get("personid");
        if (personId != null) {
            DynamicObject dynamicObject = view.getModel().getDataEntity().getDynamicObject("personid");
            vaInfoVo.setAttPersonId(dynamicObject.getLong("id"));
        }
        vaInfoVo.setVaLactationTimeStorageJson(dataEntity.getString("specialextjson"));
        return updateLactationInfo(vaInfoVo, view, focusRow, matchBaseSet);
    }

    /**
     * @comment 获取哺乳假信息
     * @param vaInfoVo
     * @param view
     * @param focusRow
     * @param matchBaseSet
     * @return kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage
     */
    private VaLactationTimeStorage updateLactationInfo(VaInfoVo vaInfoVo, IFormView view, int focusRow, DynamicObject matchBaseSet) {
        VaLactationTimeStorage lactationTimeStorage = VaEntityCheckService.generateLactationInfo(vaInfoVo.getAttPersonId(), matchBaseSet);
        VaLactationTimeStorage timeStorage = JSON.parseObject(vaInfoVo.getVaLactationTimeStorageJson(), VaLactationTimeStorage.class);
        if (timeStorage != null) {
            lactationTimeStorage.setTimeStartOne(timeStorage.getTimeStartOne()).setTimeEndOne(timeStorage.getTimeEndOne())
                    .setTimeStartTwo(timeStorage.getTimeStartTwo()).setTimeEndTwo(timeStorage.getTimeEndTwo())
                    .setTimeStartThree(timeStorage.getTimeStartThree()).setTimeEndThree(timeStorage.getTimeEndThree())
                    .setTimeStartFour(timeStorage.getTimeStartFour()).setTimeEndFour(timeStorage.getTimeEndFour())
                    .setTimeStartFive(timeStorage.getTimeStartFive()).setTimeEndFive(timeStorage.getTimeEndFive());
        }
        Label label = view.getControl("lactationdesc");
        label.setText(VaKDStringHelper.lactationDesc(lactationTimeStorage.getFetuses(),
                lactationTimeStorage.getBornDate(), lactationTimeStorage.getLactationEndDate(),
                lactationTimeStorage.getOffTimePerDay()));
        // 写回哺乳假信息
        view.getModel().setValue("specialextjson", JSON.toJSONString(lactationTimeStorage),
                focusRow);
        return lactationTimeStorage;
    }

    /**
     * Balances are queried once for the whole bill, keyed by vacation type id, then applied row by
     * row; rows without a type are skipped.
     */
    private void setVaTypeDisplayValue() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
        // 获取假期数据
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()), this.getView().getEntityId());
        Map<Long, UsableQuotaQueryResult> vaTypeDeductionMap = VaBaseService.getInstance().getVaTypeSelectVos(dataEntity.getLong("attfile.id"), dataEntity, dataEntity.getLong("parentid"), applyAttr);
        for (int rowIndex = 0; rowIndex < entryEntities.size(); rowIndex++) {
            DynamicObject entryDyn = entryEntities.get(rowIndex);
            DynamicObject vaTypeDy = entryDyn.getDynamicObject("entryvacationtype");
            if (vaTypeDy != null) {
                long vaTypeId = vaTypeDy.getLong("id");
                // 获取提取的假期余额数据
                UsableQuotaQueryResult usableQuotaQueryResult = vaTypeDeductionMap.get(vaTypeId);
                if (usableQuotaQueryResult != null) {
                    BigDecimal usable = BigDecimal.ZERO;
                    // Null parts count as zero. With usable 3.5, source-bill used 1, source-bill
                    // frozen 0.25 and no overdraft, the text becomes "4.75"; scale 2 with HALF_UP
                    // turns 1.005 into "1.01".
                    if (usableQuotaQueryResult.getUsable() != null) usable = usable.add(usableQuotaQueryResult.getUsable());
                    if (usableQuotaQueryResult.getSrcBillUsed() != null) usable = usable.add(usableQuotaQueryResult.getSrcBillUsed());
                    if (usableQuotaQueryResult.getSrcBillFrozen() != null) usable = usable.add(usableQuotaQueryResult.getSrcBillFrozen());
                    if (usableQuotaQueryResult.getCanBeOverdraft() != null) usable = usable.add(usableQuotaQueryResult.getCanBeOverdraft());

                    String remainTime = String.valueOf(usable.setScale(2, RoundingMode.HALF_UP));
                    String remainUnit = usableQuotaQueryResult.getUnit();
                    vaApplyMobBusiness.getQuotaInfoStr(this.getView(), vaTypeDy, remainTime, remainUnit, rowIndex);
                } else {
                    // 无余额数据时只显示休假类型
                    IClientViewProxy clientProxy = ((AbstractFormView) this.getView()).getClientProxy();
                    AbstractGrid entryGrid;
                    String vacationTypeProp;
                    if (StringUtils.equalsAny(this.getView().getFormShowParameter().getFormId(), "wtabm_vaupdate_change", "wtabm_vaupdateself_change")) {
                        entryGrid = this.getView().getControl("entryentitychange");
                        vacationTypeProp = "entryvacationtypechange";
                    } else {
                        entryGrid = this.getView().getControl("entryentity");
                        vacationTypeProp = "entryvacationtype";
                    }
                    clientProxy.setEntryFieldValue(entryGrid, vacationTypeProp, rowIndex,
                            new Object[]{vaTypeDy.getString("number"), vaTypeDy.getString("name"), vaTypeDy.getString("number"), "", ""});
                }
            }
        }
    }

    /**
     * @Comment 调用公共控件的员工信息提示界面
     * @param messages
     */
    private void gotoPersonInfo(List<String> messages){
        logger.info("跳转员工信息提示开始");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtabm_personremindemob");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        if(CollectionUtils.isNotEmpty(messages)){
            formShowParameter.setCustomParam("TIPS",messages.get(0));
        }
        String formId = this.getView().getEntityId();
        formShowParameter.setCustomParam("ENTITYID", formId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * @Comment 打开多日选择界面
     * @param view
     * @param pageType
     * @param customParams
     */
    private void openMultiSelectDate(IFormView view, String pageType, Map<String, Object> customParams,
                                     CloseCallBack closeCallBack) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("wtabm_dateselcustomlayout");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParams(customParams);
        showParameter.setCustomParam("pagetype", pageType);
        view.showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals("CONFIRM_TYPE_ATT_VERSION", callBackId)) {
            String customVal = messageBoxClosedEvent.getCustomVaule();
            if (HRStringUtils.isNotEmpty(customVal)) {
                this.getView().invokeOperation(customVal);
            }
        }
    }

    /***
     * @comment 校验休假类型：哺乳假不可与其他类型假期一起提交
     * @return boolean
     */
    private boolean checkEntryEntityVacationTypes() {
        String entityId = this.getView().getEntityId();
        if (StringUtils.equalsAny(entityId, "wtabm_vaapply", "wtabm_vaapplyself")) {
            DynamicObject billDataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection entryEntityDys = billDataEntity.getDynamicObjectCollection("entryentity");
            boolean containsLactation = false;
            boolean containsOther = false;
            for (int index = 0; index < entryEntityDys.size(); index++) {
                DynamicObject entryDy = entryEntityDys.get(index);
                long vacationTypeId = entryDy.getLong("entryvacationtype.id");
                String specialVaType = entryDy.getString("specialvatype");
                if (vacationTypeId != 0) {
                    if (WTCStringUtils.equals(SpecialVaTypeEnum.LACTATION_TYPE.vaType, specialVaType)) {
                        containsLactation = true;
                    } else {
                        containsOther = true;
                    }
                }
            }
            if (containsOther && containsLactation) {
                this.getView().showTipNotification(VaKDStringHelper.vacationTypeCheckErr());
                return false;
            }

        }
        return true;
    }
}
