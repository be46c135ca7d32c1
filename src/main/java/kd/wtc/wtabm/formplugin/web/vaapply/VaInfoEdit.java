package kd.wtc.wtabm.formplugin.web.vaapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.wtc.wtabm.business.quota.OnRenameVaTypeEvent;
import kd.sdk.wtc.wtabm.business.spva.SpecialVaExpService;
import kd.wtc.wtabm.business.vaapply.VaApplyExtHelper;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaApplyServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.business.vaapply.VaInfoService;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtabm.business.vaapply.checker.VaEntityCheckService;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoTimeFiledVo;
import kd.wtc.wtabm.common.entity.vaapply.VaInfoVo;
import kd.wtc.wtabm.common.entity.vaapply.VaQuotaResInfo;
import kd.wtc.wtabm.common.entity.vaapply.VaTypeSelectVo;
import kd.wtc.wtbs.business.bill.AttfileLimitScopeServiceImpl;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.IAttfileLimitScopeService;
import kd.wtc.wtbs.business.bill.WtcTimeRangeControlService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrModel;
import kd.wtc.wtbs.business.model.attendperson.AttendPersonCurrResult;
import kd.wtc.wtbs.business.web.applybill.operatecore.extend.WtcAbstractUnityBillAutoOperator;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.business.web.attendperson.AttendPersonServiceImpl;
import kd.wtc.wtbs.common.bill.ApplyTimeTypeParam;
import kd.wtc.wtbs.common.bill.AttfileLimitScope;
import kd.wtc.wtbs.common.deduction.frozen.BillApplyEntryFrozenResult;
import kd.wtc.wtbs.common.deduction.frozen.FrozenResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.HisDataStatus;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.va.SpecialVaTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeEventEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillApplyTimeResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeArgsModel;
import kd.wtc.wtbs.common.model.wtctimerange.WtcTimeRangeModel;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtabm.common.entity.VaDetailPreviewVo;
import kd.wtc.wtbs.wtabm.common.entity.VaLactationTimeStorage;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeBreastDayTypeEnum;

/**
 * Implements the F7 listener to narrow the vacation type and lactation method pickers, and the
 * fuzzy search listener so that typed search results get the same quota text appended as the
 * picker display.
 */
public class VaInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, BasedataFuzzySearchListener {

    private static final Log LOG = LogFactory.getLog(VaInfoEdit.class);

    /**
     * A single bean shared by all instances; it is used only to load parent bills by id, both when
     * building the vacation type picker and when checking a change against its original entry.
     */
    private static final VaApplyServiceHelper VA_APPLY_SERVICE_HELPER = WTCAppContextHelper.getBean(VaApplyServiceHelper.class);

    /**
     * A per-plugin instance, used only for the trial quota freeze in validateQuota; every other
     * VaInfoService call in this class is static.
     */
    private final VaInfoService vaInfoService = new VaInfoService();


    /**
     * Vacationtype gets both F7 filtering and fuzzy search renaming, while valactattype only gets
     * F7 filtering. The two click listeners let click() open the quota page for quotainfo and let
     * beforeClick run the time check for btnok.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getView().getControl("vacationtype");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit.addBasedataFuzzySearchListener(this);
        ((BasedataEdit) this.getView().getControl("valactattype")).addBeforeF7SelectListener(this);
        addClickListeners("quotainfo");
        addClickListeners("btnok");
    }


    /**
     * Picks the initializer by status: ADDNEW builds a fresh page, EDIT and VIEW load an existing
     * entry, and any other status initializes nothing here.
     */
    @Override
    public void beforeBindData(EventObject e) {
        LOG.info("vainfoedit_beforebinddata:{}", this.getView().getFormShowParameter().getClass().getName());
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(Objects.equals(status, OperationStatus.ADDNEW)) {
            VaInfoService.initPage(this.getView());
        } else if(Objects.equals(status, OperationStatus.EDIT) || Objects.equals(status, OperationStatus.VIEW)) {
            VaInfoService.initPageForEdit(this.getView());
        }

    }

    /**
     * Runs after the data is shown. It refreshes the type display, records the entry's original
     * state in the page cache for judgeVaType, and resets the dirty flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVaTypeDisplayValue();
        VaInfoVo vaInfoVo = VaInfoService.getVaInfoVoFromShowParam(getView());
        Map<String, String> map = new HashMap<>(4);
        // IS_SPECIAL_TYPE is true when the entry opened with a special vacation type, for example
        // lactation; judgeVaType uses it to forbid switching between lactation and ordinary leave
        // on change bills.
        if(vaInfoVo.getSpecialVaType().length() != 0) {
            map.put("IS_SPECIAL_TYPE", "true");
        } else {
            map.put("IS_SPECIAL_TYPE", "false");
        }
        // A non-zero parent bill id means this entry belongs to a change bill, so isUpdate is
        // cached as true. In both branches the changecheck combo is hidden and made optional.
        if(vaInfoVo.getParentBillId() != 0) {
            map.put("isUpdate", "true");
            this.getView().setVisible(Boolean.FALSE, new String[]{"changecheck"});
            ComboEdit keyEdit = (ComboEdit)this.getView().getControl("changecheck");
            keyEdit.setMustInput(false);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"changecheck"});
            ComboEdit keyEdit = (ComboEdit)this.getView().getControl("changecheck");
            keyEdit.setMustInput(false);
            map.put("isUpdate", "false");
        }
        // Both flags are written in one call so they always describe the same opening state.
        this.getPageCache().put(map);
        // Values written during binding should not count as user edits, so the model is marked
        // unchanged at the very end.
        this.getModel().setDataChanged(false);
    }

    /**
     * Shows the vacation type name together with its quota and toggles the quota button.
     */
    private void setVaTypeDisplayValue() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject vaTypeDy = dataEntity.getDynamicObject("vacationtype");
        // The parent is looked up without plugins; it only supplies the form id passed to the
        // rename extension event.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        Boolean quotaInfoBtnVisible = Boolean.FALSE;
        if(vaTypeDy != null) {
            // Quota is queried for the entry only (isAll false); when the parent page is missing
            // or not loaded, the map is empty and the name is shown without quota text.
            Map<Long, VaQuotaResInfo> vaQuotasMap = getQuotaInfo(dataEntity, false);
            IClientViewProxy clientProxy = ((AbstractFormView)this.getView()).getClientProxy();
            long vaTypeId = vaTypeDy.getLong("id");
            VaQuotaResInfo vaQuotaResInfo = vaQuotasMap.get(vaTypeId);
            String displayName = vaTypeDy.getString("name");
            // Without quota info, the plain name is shown and the quota button stays hidden.
            if(vaQuotaResInfo != null) {
                displayName = displayName + vaQuotaResInfo.getQuotaStr();
                // When the rename event is returned and not cancelled, its name and quota-button
                // flag win. A cancelled event restores the plain name and hides the button. A null
                // event keeps the name with quota text appended and shows the button.
                OnRenameVaTypeEvent onRenameVaTypeEvent = VaApplyExtHelper
                    .onRenameVaTypeEvent(vaTypeDy, vaTypeId, parentView.getFormShowParameter().getFormId(), vaQuotaResInfo);
                if(onRenameVaTypeEvent != null) {
                    if(!onRenameVaTypeEvent.isCancel()) {
                        displayName = onRenameVaTypeEvent.getVaTypeName();
                        quotaInfoBtnVisible = onRenameVaTypeEvent.isShowQuotas();
                    } else {
                        displayName = vaTypeDy.getString("name");
                        quotaInfoBtnVisible = Boolean.FALSE;
                    }
                } else {
                    quotaInfoBtnVisible = Boolean.TRUE;
                }
            }
            // Only the client text of the F7 field is replaced, sending number, display name,
            // number and two empty strings; the model value of vacationtype is not changed.
            clientProxy.setEntryProperty("vacationtype", "v",
                new Object[]{vaTypeDy.getString("number"), displayName, vaTypeDy.getString("number"), "", ""});
        }
        // The quota button and singlequotaflex share one visibility, which stays false when no
        // vacation type is selected.
        getView().setVisible(quotaInfoBtnVisible, new String[]{"quotainfo"});
        getView().setVisible(quotaInfoBtnVisible, new String[]{"singlequotaflex"});
    }

    /**
     * Returns quota info keyed by vacation type id. When the parent page is missing or its data is
     * not loaded, it returns an empty map so callers simply show no quota. The fully loaded parent
     * bill is passed so the service sees all its entries.
     */
    private Map<Long, VaQuotaResInfo> getQuotaInfo(DynamicObject vaInfoEntryDy, boolean isAll){
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView==null || !parentView.getModel().isDataLoaded()) {
            return new HashMap<>(0);
        }
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAppId(), parentView.getEntityId());

        VaApplyService service = new VaApplyService();
        return service.getQuotaInfo(vaInfoEntryDy, isAll, applyAttr, ApplyBillCheckEnum.VACATIONFORM,
            parentView.getModel().getDataEntity(true));
    }

    /**
     * Narrows both pickers before they open. For vacationtype it limits the list to the types
     * allowed for this attendance file, valid in history status and visible to the bill's
     * organization, and passes the context the quota-aware list layout needs. For valactattype it
     * limits the list to the ids cached in the page.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if(StringUtils.equals(fieldKey, "vacationtype")) {
            long parentBillId = getModel().getDataEntity().getLong("parentid");
            long entryParentId = getModel().getDataEntity().getLong("entryparentid");
            long attfileBoid = getModel().getDataEntity().getLong("attfileboid");
            DynamicObject parentBillDyn = null;
            // The parent bill is loaded only for change bills, where parentid is non-zero, so
            // getVaTypes can restrict choices to what the original bill allows.
            if(parentBillId != 0L) {
                parentBillDyn = VA_APPLY_SERVICE_HELPER.loadSingle(parentBillId);
            }
            DynamicObject billDyn = null;
            IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            // wtabm_vaapply is used as the entity id when no parent page is found. In that case
            // billDyn stays null and the throw below stops the picker anyway.
            String entityId = "wtabm_vaapply";
            if (parentView != null){
                billDyn = parentView.getModel().getDataEntity();
                entityId = parentView.getEntityId();
            }
            Collection<VaTypeSelectVo> changeVaTypes = VaApplyService.getVaTypes(attfileBoid, parentBillDyn, entryParentId, entityId, getAppId());
            // Only the type ids are needed; they become an id-in filter combined with the
            // valid-status filter.
            Set<Long> enumTypeIdSet = changeVaTypes.stream().map(VaTypeSelectVo::getVaTypeId).collect(Collectors.toSet());
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> filters = Lists.newArrayListWithExpectedSize(2);
            QFilter idFilter = new QFilter("id", "in", enumTypeIdSet);
            idFilter.and(WTCHisServiceHelper.statusValidQFilter());
            // This check also guarantees that parentView is non-null further down, because billDyn
            // is only assigned when a parent view exists.
            if (billDyn == null) {
                throw new KDBizException(ResManager.loadKDString("\u9875\u9762\u52a0\u8f7d\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u3002", "VaApplyService_09", "wtc-wtabm-formplugin",  new Object[0]));
            }
            DynamicObject orgDy = billDyn.getDynamicObject("org");
            if (orgDy == null) {
                // An organization is required because the base data filter of wtbd_vacationtype is
                // computed per organization id.
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8003\u52e4\u7ba1\u7406\u7ec4\u7ec7\u3002", "VaApplyService_08", "wtc-wtabm-formplugin",  new Object[0]));
            }
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("wtbd_vacationtype", orgDy.getLong("id"));
            // The organization filter is optional: if the helper returns null, only the id and
            // status filter apply.
            if (baseDataFilter != null){
                idFilter.and(baseDataFilter);
            }
            filters.add(idFilter);
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.getListFilterParameter().setOrderBy("number");
            // These custom parameters let the list layout compute quota per type; attFileVId and
            // personId come from the parent bill, billId and parentBillId identify the bill and
            // the bill it changes.
            showParameter.setCustomParam("isShowQuota", "true");
            showParameter.setCustomParam("attFileBoId", String.valueOf(attfileBoid));
            showParameter.setCustomParam("attFileVId", String.valueOf(billDyn.getLong("attfilebasef7.id")));
            showParameter.setCustomParam("personId", String.valueOf(billDyn.getLong("personid.id")));
            showParameter.setCustomParam("billId", String.valueOf(billDyn.getLong("id")));
            showParameter.setCustomParam("parentBillId", String.valueOf(parentBillId));
            // All dates are sent as yyyy-MM-dd strings. useDate is the version date the service
            // picks for the entry, while startDate and endDate are the entry's own range.
            showParameter.setCustomParam("useDate",
                    WTCDateUtils.date2Str(VaBaseService.getInstance()
                                    .getUseVersionDate(getModel().getDataEntity(), ApplyBillCheckEnum.VACATIONFORM),
                            "yyyy-MM-dd"));
            showParameter.setCustomParam("startDate",
                    WTCDateUtils.date2Str(getModel().getDataEntity().getDate("startdate"),
                            "yyyy-MM-dd"));
            showParameter.setCustomParam("endDate",
                    WTCDateUtils.date2Str(getModel().getDataEntity().getDate("enddate"),
                            "yyyy-MM-dd"));
            showParameter.setCustomParam("billFormId", parentView.getFormShowParameter().getFormId());
            showParameter.setBillFormId("wtabm_vacationtype_layout");
        }
        // The allowed lactation methods are a comma-separated id list in the page cache under
        // breastdaytypedata; blank parts are dropped, so "1,,3" becomes {1, 3}. When that cache
        // entry is empty, no filter is set and the picker is not narrowed.
        if("valactattype".equals(fieldKey)) {
            IPageCache pageCache = this.getPageCache();
            String lactationTypeStr = pageCache.get("breastdaytypedata");
            if(!WTCStringUtils.isEmpty(lactationTypeStr)) {
                Set<Long> lactationTypeSet = Arrays.stream(lactationTypeStr.split(",")).filter(WTCStringUtils::isNotEmpty)
                    .map(Long::valueOf).collect(Collectors.toSet());
                List<QFilter> filters = Collections.singletonList(new QFilter("id", "in", lactationTypeSet));
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        }
    }

    /**
     * Clears the date range and apply time after the vacation type changed.
     */
    private void changeTypeAndCleanEvent() {
        IDataModel model = this.getModel();
        // Writes between beginInit and endInit do not raise property change events, so clearing
        // the fields here does not re-enter propertyChanged.
        model.beginInit();
        model.setValue("startdate", null);
        model.setValue("enddate", null);
        model.setValue("startmethod", null);
        model.setValue("endmethod", null);
        model.setValue("lactatstart", null);
        model.setValue("lactatend", null);
        // selfadd true marks the dates as reset by the code. The date range computation, lactation
        // recalculation and several tips skip entries with selfadd true until the user sets the
        // dates.
        model.setValue("selfadd", Boolean.TRUE);
        this.getModel().setValue("applytime", "");
        model.endInit();
        // Values written during init are not pushed to the client automatically, so applytime is
        // refreshed explicitly.
        this.getView().updateView("applytime");
    }

    /**
     * Central change handler. Only five fields continue past the name filter. Vacationtype and
     * datechange run the full chain from base set lookup to apply time. Changecheck, valactattype
     * and spvacationtype only do small field-specific work.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // Without a parent page none of the checks can build their bill context, so changes are
        // ignored.
        if(parentView == null) {
            return;
        }
        if(args.getChangeSet() != null && args.getChangeSet().length > 0) {
            // Every real change resets the parent's force_close cache flag to 0 before the field
            // filter, so even unrelated fields reset it.
            parentView.getPageCache().put("force_close", "0");
            String name = args.getProperty().getName();
            if(!StringUtils.equalsAny(name, "vacationtype", "datechange", "changecheck", "valactattype", "spvacationtype")) {
                return;
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            // A type change first clears dates and methods and reconfigures the time range
            // control, so the dates read below are null for this case.
            if ("vacationtype".equals(name)) {
                changeVaTypeEvent(args, dataEntity);
            }

            Date startdate = dataEntity.getDate("startdate");
            Date enddate = dataEntity.getDate("enddate");
            if(!"vacationtype".equals(name) && !"datechange".equals(name)) {
                if(StringUtils.equals(name, "changecheck")) {
                    // The chosen changecheck value is copied into entryparentid, which
                    // vaUpdateProcess later uses to find the original entry.
                    getModel().setValue("entryparentid", getModel().getValue("changecheck"));
                }

                if(StringUtils.equals(name, "valactattype")) {
                    calculateLactationTime(name);
                }

                if(StringUtils.equals(name, "spvacationtype")) {
                    ChangeData changeData = args.getChangeSet()[0];
                    // When a spvacationtype change goes from empty to empty, nothing further
                    // happens.
                    if(StringUtils.isEmpty((String)changeData.getOldValue())
                            && StringUtils.isEmpty((String)changeData.getNewValue())) {
                        return;
                    }
                }
            } else {
                if("datechange".equals(name)) {
                    // The time range control's own check runs first. On failure applytime is
                    // cleared silently, because the control itself reports the problem, and no
                    // further computation runs.
                    Tuples.Tuple2<Boolean, String> verifyTime = WtcTimeRangeControlService.getInstance().passCheckTime(this.getModel().getDataEntity(true), ApplyBillCheckEnum.VACATIONFORM, BillTypeEnum.VACATIONBILL.getBillName());
                    if(!verifyTime.item1) {
                        getModel().beginInit();
                        getModel().setValue("applytime", "");
                        getModel().endInit();
                        getView().updateView("applytime");
                        return;
                    }
                }

                long attFileBoId = dataEntity.getLong("attfileboid");
                long vacationTypeId = getModel().getDataEntity().getLong("vacationtype.id");
                LOG.info("propertyChanged,args: name:{}, vacationTypeId:{}, startdate:{}, enddate:{}, attFileBoId:{}", name,
                    vacationTypeId, startdate, enddate, attFileBoId);
                // With no vacation type left, for example after the field was cleared, only the
                // parent's policy panel is collapsed.
                if(vacationTypeId == 0L) {
                    collapseAndClearPolicy(parentView);
                    return;
                }
                setVaTypeDisplayValue();
                String startMethod = dataEntity.getString("startmethod");
                String endMethod = dataEntity.getString("endmethod");
                // Trace for a type change: changeVaTypeEvent nulled both dates, so here they
                // become today to today with DAY methods. The local startdate and enddate stay
                // null, which keeps the tips below from showing.
                if(startdate == null || enddate == null) {
                    Date now = WTCDateUtils.toDate(LocalDate.now());
                    vaDateRangeInit(now, now, WtcTimeRangeBtnTypeEnum.DAY.value, WtcTimeRangeBtnTypeEnum.DAY.value);
                }

                boolean selfAdd = dataEntity.getBoolean("selfadd");
                boolean needCheckAttFileAuth = VaInfoService.isNeedCheckAttFileAuth(this.getView());
                UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAppId(), parentView.getEntityId());
                // One checker is built per change for the entry's attendance file; it finds the
                // matching base set and rule and is reused by setParentAttPolicy and judgeVaType.
                VaEntityCheckService billCommonCheckHelper = VaEntityCheckService
                        .createService(attFileBoId, ApplyBillCheckEnum.VACATIONFORM, dataEntity, needCheckAttFileAuth, applyAttr);
                BillResponse billResponse;
                try {
                    billResponse = billCommonCheckHelper.checkAndGetBaseSetDy();
                } catch(KDBizException ex) {
                    LOG.warn("\u83b7\u53d6\u4f11\u5047\u57fa\u7840\u914d\u7f6e\u5f02\u5e38, \u5f02\u5e38\u4fe1\u606f\uff1a", ex);
                    if(!selfAdd) {
                        throw ex;
                    }

                    this.collapseAndClearPolicy(parentView);
                    return;
                }

                if(!billResponse.isSuccess()) {
                    // Tips appear only when the user has set both dates. The dates and methods are
                    // then written back inside init; if they were null on entry, this also
                    // replaces the today default written above with null.
                    if(startdate != null && enddate != null && !selfAdd) {
                        this.getView().showTipNotification(billResponse.getMessage().get(0));
                    }

                    this.vaDateRangeInit(startdate, enddate, startMethod, endMethod);
                    this.collapseAndClearPolicy(parentView);
                    return;
                }

                DynamicObject matchBaseSet = (DynamicObject)billResponse.getData();
                // A successful response without a base set means no vacation plan applies; the
                // user gets the VaInfoEdit_10 tip under the same conditions as above.
                if(Objects.isNull(matchBaseSet)) {
                    if(startdate != null && enddate != null && !selfAdd) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u672a\u8bbe\u7f6e\u4f11\u5047\u65b9\u6848\uff0c\u65e0\u6cd5\u7533\u8bf7\u4f11\u5047\u3002", "VaInfoEdit_10", "wtc-wtabm-formplugin", new Object[0]));
                    }

                    this.vaDateRangeInit(startdate, enddate, startMethod, endMethod);
                    this.collapseAndClearPolicy(parentView);
                    return;
                }

                // The policy panel is updated before judgeVaType, so even a change that
                // judgeVaType later rejects has refreshed the parent.
                this.setParentAttPolicy(dataEntity, billCommonCheckHelper.getBillAutoOperator());
                // False means judgeVaType reverted the change, so the date range must not be
                // recomputed.
                boolean specialVaTypechange = this.judgeVaType(args, matchBaseSet, billCommonCheckHelper);
                if(!specialVaTypechange) {
                    return;
                }

                this.dateRangeChange();
            }

        }
    }

    /**
     * Handles a new vacation type: clears the entry's time fields, tells the wtctimerange control
     * the apply time rules of the new type, and resets the lactation date range.
     */
    private void changeVaTypeEvent(PropertyChangedArgs args, DynamicObject dataEntity) {
        changeTypeAndCleanEvent();
        // The new value is the selected vacation type object; when the field was cleared it is
        // null, and typeId stays null.
        Object newValue = args.getChangeSet()[0].getNewValue();
        Long typeId = null;
        if (newValue != null){
            typeId = ((DynamicObject)newValue).getLong("id");
        }
        VaInfoVo vaInfoVo = VaInfoService.getVaInfoVoFromShowParam(getView());
        if (vaInfoVo != null) {
            WtcTimeRangeModel wtcTimeRangeModel = new WtcTimeRangeModel();
            WtcTimeRangeArgsModel argsModel = new WtcTimeRangeArgsModel();
            long attFileBoId = vaInfoVo.getAttFileBoid();
            // These reads happen after changeTypeAndCleanEvent, so the original times and methods
            // passed on are null.
            Date startTime = dataEntity.getDate("startdate");
            Date endTime = dataEntity.getDate("enddate");
            String startMethod = dataEntity.getString("startmethod");
            String endMethod = dataEntity.getString("endmethod");

            // The apply time settings are read from the applytimetype and jumpstep fields of the
            // chosen wtbd_vacationtype record.
            ApplyTimeTypeParam applyTimeTypeParam = new ApplyTimeTypeParam();
            applyTimeTypeParam.setEntity("wtbd_vacationtype");
            applyTimeTypeParam.setApplyTimeTypeField("applytimetype");
            applyTimeTypeParam.setJumpStepField("jumpstep");
            applyTimeTypeParam.setTypeId(typeId);
            applyTimeTypeParam.setAttFileBoId(attFileBoId);
            applyTimeTypeParam.setOriStartTime(startTime);
            applyTimeTypeParam.setOriEndTime(endTime);
            applyTimeTypeParam.setOriStartBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(startMethod));
            applyTimeTypeParam.setOriEndBtnTypeEnum(WtcTimeRangeBtnTypeEnum.getEnumByValue(endMethod));
            applyTimeTypeParam.setDisableTip(WtcTimeRangeControlService.getInstance().getDisableTip(BillTypeEnum.VACATIONBILL.getBillName()));

            // Fill the time range control arguments from the vacation type's apply time settings
            WtcTimeRangeControlService.getInstance().setApplyTimeTypeData(applyTimeTypeParam,argsModel);

            // The control receives a CHANGE_TYPE event. The current timestamp makes each payload
            // distinct, even when the arguments equal the previous ones.
            CustomControl customControl = this.getView().getControl("wtctimerange");
            wtcTimeRangeModel.setEvent(WtcTimeRangeEventEnum.CHANGE_TYPE.value);
            wtcTimeRangeModel.setArgs(argsModel);
            wtcTimeRangeModel.setTimestamp(new Date().getTime());
            customControl.setData(wtcTimeRangeModel);
        }
        // Lactation start and end are cleared without events, and their range control is enabled
        // only when a type is selected.
        getModel().beginInit();
        this.getView().getModel().setValue("lactatstart", null);
        this.getView().getModel().setValue("lactatend", null);
        getModel().endInit();
        this.getView().setEnable(newValue != null, new String[]{"lactatdaterange"});
        this.getView().updateView("lactatstart");
        this.getView().updateView("lactatend");
        this.getView().updateView("lactatdaterange");
    }

    /**
     * Shows on the parent page the attendance policy text attached to the rule that covers this
     * entry's vacation type. It works only in single style and needs the parent view with plugins.
     * A rule applies when it is effective, one of its entries names this type, and that entry's
     * limit scope matches the attendance file.
     */
    private void setParentAttPolicy(DynamicObject dataEntity, WtcAbstractUnityBillAutoOperator vaAutoOperator) {
        long attFileBoId = dataEntity.getLong("attfileboid");
        long vaTypeId = dataEntity.getLong("vacationtype.id");
        VaInfoVo vaInfoVo = VaInfoService.getVaInfoVoFromShowParam(getView());
        if(!WTCStringUtils.equals(vaInfoVo.getBillStyle(), BillOpenStyleEnum.SINGLE.getCode())) {
            return;
        }

        IFormView parentView = this.getParentViewWithPlugin();
        if(parentView == null) {
            return;
        }

        // All rules for the attendance file come from the operator the checker built; the limit
        // scope of the file's versions is fetched once for the scope comparison.
        List<DynamicObject> allRule = vaAutoOperator.getAllRule(attFileBoId);
        IAttfileLimitScopeService limitScopeService = WTCAppContextHelper.getBean(AttfileLimitScopeServiceImpl.class);
        Map<Long, AttfileLimitScope> attfileLimitScopeMap =
            limitScopeService.queryAttfileVersionInfo(Sets.newHashSet(new Long[] {attFileBoId}), null);
        boolean unmatchedAttPolicy = true;
        for(DynamicObject rule : allRule) {
            String dataStatus = rule.getString("datastatus");
            // Rules that are not in effective history status are skipped entirely.
            if(!StringUtils.equals(dataStatus, HisDataStatus.EFFECTIVE.code)) {
                continue;
            }

            Container attPolicyFlex = parentView.getControl("attpolicyflex");
            for(DynamicObject ruleEntry : rule.getDynamicObjectCollection("entryentity")) {
                long vacationTypeId = ruleEntry.getLong("vatype.id");
                if(vacationTypeId != vaTypeId) {
                    continue;
                }

                // The same file scope is matched against each entry's limitscope text, so a rule
                // entry for this type can still be skipped when its scope excludes the person.
                AttfileLimitScope attfileLimitScope = attfileLimitScopeMap.get(attFileBoId);
                boolean matchLimit = limitScopeService.matchLimit(attfileLimitScope, ruleEntry.getString("limitscope"));
                if(!matchLimit) {
                    continue;
                }

                DynamicObject attPolicyDyn = ruleEntry.getDynamicObject("attpolicy");
                // An entry with a policy expands attpolicyflex, shows the rich text editor and
                // hides lackpageflex.
                if(attPolicyDyn != null) {
                    unmatchedAttPolicy = false;
                    attPolicyFlex.setCollapse(false);
                    parentView.setVisible(Boolean.TRUE, new String[]{"richtexteditorap"});
                    parentView.setVisible(Boolean.FALSE, new String[]{"lackpageflex"});
                    RichTextEditor richTextEditor = (RichTextEditor)parentView.getControl("richtexteditorap");
                    DynamicObject vaType = this.getModel().getDataEntity().getDynamicObject("vacationtype");
                    String vaTypeName = vaType.getLocaleString("name").getLocaleValue();
                    String content = attPolicyDyn.getString("content");
                    StringBuilder builder = new StringBuilder();
                    // Vacation type name as the heading of the policy text
                    builder.append("<b style=\"line-height:40px;font-size:14px;color:#212121\">");
                    builder.append(vaTypeName);
                    builder.append(":</b>");
                    // Only literal <p> tags get the smaller grey style, so a paragraph tag that
                    // already carries attributes, such as <p class="x">, keeps its own look.
                    content = content.replace("<p>", "<p style=\"line-height:20px;font-size:12px;color:#666666\">");
                    builder.append(content);
                    richTextEditor.setText(builder.toString());
                }
                // The parent is changed from this page's request, so its pending actions are sent
                // explicitly. Only the first matching entry of a rule is used, even one without a
                // policy.
                this.getView().sendFormAction(parentView);
                break;
            }

            // Evaluated after each effective rule. Trace: if rule A has no match and rule B has
            // one, the panel collapses after A and then stays expanded after B.
            if(unmatchedAttPolicy) {
                this.collapseAndClearPolicy(parentView);
            }
        }

    }

    /**
     * Single style only: collapses the parent's policy panel, hides the rich text and shows
     * lackpageflex in its place. The editor text itself is not changed.
     */
    private void collapseAndClearPolicy(IFormView parentView) {
        VaInfoVo vaInfoVoFromShowParam = VaInfoService.getVaInfoVoFromShowParam(this.getView());
        String billStyle = vaInfoVoFromShowParam.getBillStyle();
        if(!WTCStringUtils.equals(billStyle, BillOpenStyleEnum.SINGLE.getCode())) {
            return;
        }

        Container attPolicyFlex = parentView.getControl("attpolicyflex");
        attPolicyFlex.setCollapse(true);
        parentView.setVisible(Boolean.FALSE, new String[]{"richtexteditorap"});
        parentView.setVisible(Boolean.TRUE, new String[]{"lackpageflex"});
        // As in setParentAttPolicy, the parent's changes must be sent from this page's request.
        this.getView().sendFormAction(parentView);
    }



    /**
     * Recomputes lactation details after the lactation method changes. It runs only when a method
     * is chosen and the dates were set by the user (selfadd false).
     */
    private void calculateLactationTime(String name) {
        DynamicObject vaLactationType = this.getModel().getDataEntity().getDynamicObject("valactattype");
        boolean selfAdd = this.getModel().getDataEntity().getBoolean("selfadd");
        if(vaLactationType != null && !selfAdd) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Date startdate = dataEntity.getDate("startdate");
            Date enddate = dataEntity.getDate("enddate");
            // Only the case where both dates are empty is rejected with the VaInfoEdit_08 tip; one
            // missing date passes through.
            if(Objects.isNull(startdate) && Objects.isNull(enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u65e5\u671f\u8303\u56f4\u3002", "VaInfoEdit_08", "wtc-wtabm-formplugin", new Object[0]));
                return;
            }

            boolean isVaLactationTypeChanged = "valactattype".equals(name);
            BaseSetTimeBreastDayTypeEnum typeEnum = BaseSetTimeBreastDayTypeEnum.getById(vaLactationType.getLong("id"));
            HRPluginProxy<SpecialVaExpService> hrPluginProxy = HRPlugInProxyFactory.create(null, SpecialVaExpService.class,
                "kd.sdk.wtc.wtabm.business.spva.SpecialVaExpService", null);
            // Each non-null answer from the extension overwrites the flag, so the last non-null
            // result wins; for example, answers true, null, false leave it false.
            AtomicBoolean autoCreatePreviewVo = new AtomicBoolean(false);
            hrPluginProxy.callReplace((lactationService) -> lactationService.isAutoCreateSubEntry(vaLactationType))
                .forEach((res) -> {
                    if(res != null) {
                        autoCreatePreviewVo.set(res);
                    }

                });
            // GO_EARLY and COME_LATE methods, or an extension asking for it, generate details
            // automatically. needCheck is therefore removed and opEnsure will not demand manual
            // generation.
            if(typeEnum == BaseSetTimeBreastDayTypeEnum.GO_EARLY || typeEnum == BaseSetTimeBreastDayTypeEnum.COME_LATE
                || autoCreatePreviewVo.get()) {
                this.getPageCache().remove("needCheck");
                long attfileBoid = dataEntity.getLong("attfileboid");
                boolean needCheckAttFileAuth = VaInfoService.isNeedCheckAttFileAuth(this.getView());
                UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAppId(), this.getView().getEntityId());
                VaEntityCheckService vaEntityCheckService =  VaEntityCheckService
                        .createService(attfileBoid, ApplyBillCheckEnum.VACATIONFORM, dataEntity, needCheckAttFileAuth, applyAttr);
                BillResponse billResponse = vaEntityCheckService.checkBaseSetBaseInfo();
                // The lactation controls are initialized before the response is inspected, so they
                // reflect the base set even when the check fails.
                VaInfoService.lactationControlInit(this.getView(), vaEntityCheckService, true);
                if(billResponse.isSuccess()) {
                    List<String> message = billResponse.getMessage();
                    if(!CollectionUtils.isEmpty(message)) {
                        this.getView().showTipNotification(message.get(0));
                    }
                    VaInfoService.calculateVaInfoDetail(this.getView(), startdate, enddate, vaEntityCheckService);
                } else {
                    this.getModel().setValue("vatime", null);
                    this.getModel().setValue("unit", null);
                    this.getModel().setValue("applytime", null);
                    List<String> message = billResponse.getMessage();
                    this.getView().showTipNotification(message.get(0));
                }
            } else {
                // Other methods, custom ones among them, need the user to generate details.
                // needCheck makes opEnsure block until that is done.
                this.getPageCache().put("needCheck", "needCheck");
                // Only a real method change resets the custom time range, deletes the detail rows
                // and clears applytime.
                if(isVaLactationTypeChanged) {
                    VaInfoService.timeCustomRangeInit(this.getView(), new VaLactationTimeStorage());
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().setValue("applytime", "");
                }
            }
        }
    }

    /**
     * Recomputes apply information for the current date range. Special types take the lactation
     * path; ordinary types first validate the dates and own date, then compute time, quota and
     * repeats.
     */
    private void dateRangeChange() {

        DynamicObject dataEntity = getModel().getDataEntity();
        long attFileBoId = dataEntity.getLong("attfileboid");
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        DynamicObject vacationType = dataEntity.getDynamicObject("vacationtype");
        if (vacationType == null) {
            return;
        }
        // Nothing is computed for code-set dates, custom lactation ranges or incomplete ranges;
        // see isDateRangeChanged.
        if(isDateRangeChanged(dataEntity, startDate, endDate)) {
            SpecialVaTypeEnum vaTypeEnum = SpecialVaTypeEnum.getByType(dataEntity.getString("spvacationtype"));
            boolean needCheckAttFileAuth = VaInfoService.isNeedCheckAttFileAuth(this.getView());
            // Special vacation types are applied by whole days
            if (vaTypeEnum != null){
                // These writes are outside init, but startdate and enddate are not among the
                // fields propertyChanged handles, so they only reset the parent's force_close
                // flag.
                this.getModel().setValue("startdate", WTCDateUtils.getDayStartTime(startDate));
                this.getModel().setValue("enddate", WTCDateUtils.getDayStartTime(endDate));
            }

            // propertyChanged already returned when the parent was missing, and dateRangeChange is
            // only called from there, so the parent is present here.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAppId(), parentView.getEntityId());
            VaEntityCheckService billCommonCheckHelper = VaEntityCheckService
                    .createService(attFileBoId, ApplyBillCheckEnum.VACATIONFORM, dataEntity, needCheckAttFileAuth, applyAttr);
            if (Objects.isNull(vaTypeEnum)){
                long before = System.currentTimeMillis();
                LOG.info("checkStartDateAndEndDate, {}", before);
                BillResponse billResponse = billCommonCheckHelper.checkStartDateAndEndDate();
                LOG.info("checkStartDateAndEndDate, use time:{}, Response:{}", (System.currentTimeMillis() - before),
                    SerializationUtils.toJsonString(billResponse));
                // A failed date check stops here after its tip; on success the own date may have
                // been written to owndate.
                if(this.billRespProcess(billResponse, true)) {
                    return;
                }
                ordinaryVaProcess(billCommonCheckHelper);
            } else {
                specialVaTypeProcess(billCommonCheckHelper);
            }
        }
    }

    /**
     * For special types the apply info is always cleared, because lactation time comes from detail
     * rows. On success the reason field becomes mandatory when the base set requires input, and
     * the lactation info and the allowed breast-day types are refreshed.
     */
    private void specialVaTypeProcess(BillEntityCheckService billCommonCheckHelper) {
        BillResponse billResponse = billCommonCheckHelper.checkBaseSetBaseInfo();
        if (!billResponse.isSuccess()){
            updateApplyInfo(null, null, null);
            List<String> message = billResponse.getMessage();
            this.getView().showTipNotification(message.get(0));
        }else {
            DynamicObject baseSetDy = billCommonCheckHelper.getBaseSetDy();
            updateApplyInfo(null, null, null);
            FieldEdit control = (FieldEdit)this.getControl("lactatreasontext");
            List<String> mustInput = billCommonCheckHelper.getMustInput();
            control.setMustInput(!CollectionUtils.isEmpty(mustInput));
            VaInfoService.updateLactationInfo(this.getView(), baseSetDy);
            VaInfoService.cacheBreastDateTypes(this.getPageCache(), baseSetDy);
        }
    }

    /**
     * Computes apply time for an ordinary type. The computed time is written whenever the response
     * carries one, before success is checked. The entry then passes the quota trial freeze, the
     * repeat check, and the rule for a mandatory reason.
     */
    private void ordinaryVaProcess(VaEntityCheckService billCommonCheckHelper) {
        long beforeCheck = System.currentTimeMillis();
        LOG.info("\u5f00\u59cb\u8ba1\u7b97\u548c\u6821\u9a8c, {}", beforeCheck);
        BillResponse billResponse = billCommonCheckHelper.checkBaseSet();
        LOG.info("\u7ed3\u675f\u8ba1\u7b97\u548c\u6821\u9a8c, \u8017\u65f6\uff1a{},billResponse:{}", System.currentTimeMillis() - beforeCheck, billResponse);
        // The data is used only when it is a BillApplyTimeResult; any other payload counts as no
        // result.
        BillApplyTimeResult timeResult =
            (BillApplyTimeResult)Optional.ofNullable(billResponse.getData()).filter(data -> data instanceof BillApplyTimeResult)
                .orElse(null);
        if(timeResult != null) {
            updateApplyInfo(timeResult.getTimeByUnit(), timeResult.getUnit(), timeResult.getDesc());
        }

        if(billResponse.isSuccess()) {
            List<String> message = billResponse.getMessage();
            if(!CollectionUtils.isEmpty(message)) {
                this.getView().showTipNotification(message.get(0));
            }

            // A success without a time result is treated as a system error (VaInfoEdit_15) rather
            // than proceeding with empty times.
            if(timeResult == null) {
                throw new KDBizException(ResManager.loadKDString("\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "VaInfoEdit_15", "wtc-wtabm-formplugin", new Object[0]));
            }

            VaInfoVo vaInfoVo = VaInfoService.getVaInfoVoFromModel(this.getView(), timeResult);

            // Quota problems are shown on this page here; opEnsure repeats the check on the view
            // chosen by bill style.
            if(validateQuota(this.getModel().getDataEntity(), this.getView(), billCommonCheckHelper, vaInfoVo)) {
                return ;
            }

            VaAutoOperator billAutoOperator = (VaAutoOperator)billCommonCheckHelper.getBillAutoOperator();
            billResponse = VaInfoService.checkBillRepeat(this.getView(), billAutoOperator, vaInfoVo);
            if(!billResponse.isSuccess()) {
                this.getView().showTipNotification(billResponse.getMessage().get(0));
                return;
            }

            // When the matching base set lists must-input items, reasontext becomes mandatory; an
            // empty list makes it optional again.
            List<String> mustInput = billCommonCheckHelper.getMustInput();
            FieldEdit control = (FieldEdit)this.getControl("reasontext");
            control.setMustInput(!CollectionUtils.isEmpty(mustInput));

        } else {
            List<String> message = billResponse.getMessage();
            this.getView().showTipNotification(message.get(0));
        }
    }

    /**
     * @return true when the check failed and processing should stop
     */
    private boolean billRespProcess(BillResponse billResponse, boolean isPropertyChanged) {
        if (billResponse.isSuccess()){
            // On success the data is taken as the entry's own date; a null date leaves owndate
            // untouched. isPropertyChanged true shows the tip on this page, false routes it
            // through showTipNotification, which prefers the parent in single style.
            Date ownDate = (Date) billResponse.getData();
            if (ownDate != null){
                getModel().setValue("owndate", ownDate);
            }
        }else {
            List<String> message = billResponse.getMessage();
            if(isPropertyChanged) {
                this.getView().showTipNotification(message.get(0));
            } else {
                this.showTipNotification(message.get(0));
            }

            return true;
        }
        return false;
    }

    /**
     * These writes are not wrapped in init; propertyChanged ignores vatime, unit and applytime by
     * name, so they trigger no computation.
     */
    private void updateApplyInfo(BigDecimal timeByUnit, String unit, String desc) {
        this.getModel().setValue("vatime", timeByUnit);
        this.getModel().setValue("unit", unit);
        this.getModel().setValue("applytime", desc);
    }

    /**
     * Despite its name, this does not compare old and new dates. It is true only for user-entered
     * dates, a lactation method that is empty or not CUSTOM, and both dates set. Example: selfadd
     * false with a CUSTOM method returns false, so custom ranges are never recomputed
     * automatically.
     */
    private boolean isDateRangeChanged(DynamicObject dataEntity, Date startDate, Date endDate) {
        DynamicObject vaLactationType = dataEntity.getDynamicObject("valactattype");
        boolean selfAdd = dataEntity.getBoolean("selfadd");
        boolean isNotOpt = (Objects.isNull(vaLactationType) || !Objects.equals(BaseSetTimeBreastDayTypeEnum.CUSTOM.id, vaLactationType.getLong("id")));
        return !selfAdd && isNotOpt
            && startDate != null && endDate != null;
    }


    /**
     * @return false when the vacation type change was rejected and reverted
     */
    private boolean judgeVaType(PropertyChangedArgs args, DynamicObject matchBaseSet, VaEntityCheckService billCommonCheckHelper) {
        // The cached flags describe the entry as it was opened (see afterBindData), not its
        // current type, so a change bill cannot drift from lactation to ordinary leave or back.
        String name = args.getProperty().getName();
        IPageCache pageCache = this.getPageCache();
        boolean prevIsUpdate = StringUtils.equals("true", pageCache.get("isUpdate"));
        boolean prevIsSpecialVaType = StringUtils.equals("true", pageCache.get("IS_SPECIAL_TYPE"));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date startdate = dataEntity.getDate("startdate");
        Date enddate = dataEntity.getDate("enddate");
        String startMethod = dataEntity.getString("startmethod");
        String endMethod = dataEntity.getString("endmethod");
        SpecialVaTypeEnum typeEnum = SpecialVaTypeEnum.getByType(matchBaseSet.getString("specialdaytype"));
        boolean isLactation = Objects.equals(typeEnum, SpecialVaTypeEnum.LACTATION_TYPE);
        // The base set counts as lactation only when it is flagged as a special holiday and its
        // special day type is LACTATION_TYPE.
        if(matchBaseSet.getBoolean("isspecialholiday") && isLactation) {
            if(prevIsUpdate && !prevIsSpecialVaType) {
                this.getView().showTipNotification(ResManager.loadKDString("\u975e\u54fa\u4e73\u5047\u4e0d\u53ef\u53d8\u66f4\u4e3a\u54fa\u4e73\u5047\u3002", "VaInfoEdit_01", "wtc-wtabm-formplugin", new Object[0]));
                // Restoring the old value outside init raises a new property change for that
                // field; the dates and methods are written back unchanged.
                getModel().setValue(name, args.getChangeSet()[0].getOldValue());
                this.vaDateRangeInit(startdate, enddate, startMethod, endMethod);
                return false;
            }

            // Marking the entry as lactation here lets dateRangeChange and opEnsure take the
            // lactation branches later.
            this.getModel().setValue("spvacationtype", typeEnum.vaType);

            VaLactationTimeStorage timeStorage = VaInfoService.updateLactationInfo(this.getView(), matchBaseSet);
            VaInfoService.cacheBreastDateTypes(this.getPageCache(), matchBaseSet);
            // Birth information counts as found only when there is at least one fetus and the born
            // date text is neither empty nor " ~ ", an empty range.
            if(timeStorage.getFetuses() != 0 && !WTCStringUtils.isEmpty(timeStorage.getBornDate())
                && !" ~ ".equals(timeStorage.getBornDate())) {
                this.getView().setVisible(true, new String[]{"flexpanelap11"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u751f\u80b2\u4fe1\u606f\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "VaInfoEdit_04", "wtc-wtabm-formplugin", new Object[0]));
                this.getView().setVisible(false, new String[]{"flexpanelap11"});
            }

            VaInfoService.timeCustomRangeInit(this.getView(), timeStorage);
            // Lactation leave is applied by whole days, so both methods are forced to DAY while
            // the dates are kept.
            this.vaDateRangeInit(startdate, enddate, WtcTimeRangeBtnTypeEnum.DAY.value, WtcTimeRangeBtnTypeEnum.DAY.value);
            this.updateApplyInfo(null, null, null);
            VaInfoService.lactationControlInit(this.getView(), billCommonCheckHelper, isLactation, dataEntity.getBoolean("selfadd"));
        } else {
            if(prevIsUpdate && prevIsSpecialVaType) {
                this.getView().showTipNotification(ResManager.loadKDString("\u54fa\u4e73\u5047\u4e0d\u53ef\u53d8\u66f4\u4e3a\u975e\u54fa\u4e73\u5047\u3002", "VaInfoEdit_07", "wtc-wtabm-formplugin", new Object[0]));
                getModel().setValue(name, args.getChangeSet()[0].getOldValue());
                this.vaDateRangeInit(startdate, enddate, startMethod, endMethod);
                return false;
            }
            // The previous special type must be read before it is cleared below. A former ordinary
            // entry keeps its dates. A former lactation entry gets empty dates with DAY methods
            // and no apply info.
            SpecialVaTypeEnum specialVaTypeEnum = SpecialVaTypeEnum.getByType(getModel().getDataEntity().getString("spvacationtype"));
            if (specialVaTypeEnum == null){
                this.vaDateRangeInit(startdate, enddate, startMethod, endMethod);
            } else if (specialVaTypeEnum == SpecialVaTypeEnum.LACTATION_TYPE) {
                // Switching away from lactation leave resets the date range
                this.vaDateRangeInit(null, null, WtcTimeRangeBtnTypeEnum.DAY.value, WtcTimeRangeBtnTypeEnum.DAY.value);
                this.updateApplyInfo(null, null, null);
            }


            // All lactation state is dropped: the special type, the stored lactation times, the
            // detail rows and the cached lactation apply times.
            this.getModel().setValue("spvacationtype", null);
            this.getModel().setValue("lactationtimejson", null);
            this.getModel().deleteEntryData("entryentity");
            this.getPageCache().remove("vaLactationApplyTimes");
        }

        // Cleared for both branches; this write raises a valactattype change, and
        // calculateLactationTime then finds no method and does nothing.
        this.getModel().setValue("valactattype", null);
        return true;
    }

    /**
     * Methods and dates are written together without change events, so restoring or resetting a
     * range never re-enters propertyChanged.
     */
    private void vaDateRangeInit(Date startdate, Date enddate, String startMethod, String endMethod) {
        this.getModel().beginInit();
        this.getModel().setValue("startmethod", startMethod);
        this.getModel().setValue("endmethod", endMethod);
        this.getModel().setValue("startdate", startdate);
        this.getModel().setValue("enddate", enddate);
        this.getModel().endInit();
    }

    /**
     * For lactation entries only, sends the time range control a CHANGE_TYPE event with empty
     * arguments and a fresh timestamp.
     */
    private void vaCustomCtrlInit() {
        String lactationType = (String)this.getModel().getValue("spvacationtype");
        if(StringUtils.equals(lactationType, SpecialVaTypeEnum.LACTATION_TYPE.vaType)) {
            WtcTimeRangeModel wtcTimeRangeModel = new WtcTimeRangeModel();
            WtcTimeRangeArgsModel argsModel = new WtcTimeRangeArgsModel();
            CustomControl customControl = this.getView().getControl("wtctimerange");
            wtcTimeRangeModel.setEvent(WtcTimeRangeEventEnum.CHANGE_TYPE.value);
            wtcTimeRangeModel.setArgs(argsModel);
            wtcTimeRangeModel.setTimestamp((new Date()).getTime());
            customControl.setData(wtcTimeRangeModel);
        }

    }

    /**
     * Buttons whose operation key is ensure are stopped before the operation when the time range
     * control's check fails, and the check's message is shown.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button button = (Button) evt.getSource();
        String operationKey = button.getOperationKey();
        if("ensure".equals(operationKey)) {
            Tuples.Tuple2<Boolean, String> passTimeCheck = WtcTimeRangeControlService.getInstance().passCheckTime(this.getModel().getDataEntity(true), ApplyBillCheckEnum.VACATIONFORM, BillTypeEnum.VACATIONBILL.getBillName());
            if(!passTimeCheck.item1) {
                evt.setCancel(true);
                this.getView().showTipNotification(passTimeCheck.item2);
            }
        }
    }

    /**
     * Only ensure is validated; every other operation, wtctimerange included, passes through
     * untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch(operateKey) {
            case "ensure":
                opEnsure(args);
                break;
            case "wtctimerange":
            default:
                return;
        }
    }

    /**
     * Validates the entry and hands it over. In non-single styles the operation is cancelled at
     * once, and the entry goes back through returnDataToParent. In single style the operation
     * proceeds unless a check cancels it, and the serialized entry is left in this page's cache.
     * Entries marked notLeave skip every check.
     */
    private void opEnsure(BeforeDoOperationEventArgs args) {
        VaInfoVo vaInfoVoFromShowParam = VaInfoService.getVaInfoVoFromShowParam(this.getView());
        boolean notLeave = vaInfoVoFromShowParam.getNotLeave();
        if (notLeave){
            return;
        }
        String billStyle = vaInfoVoFromShowParam.getBillStyle();
        if(!WTCStringUtils.equals(billStyle, BillOpenStyleEnum.SINGLE.getCode())) {
            // The cancel in non-single style means the later early returns there need not cancel
            // again; the result reaches the parent only at the end.
            args.setCancel(true);
        }

        // Lactation details must be regenerated after the date or time range changed
        if(Objects.nonNull(this.getPageCache().get("needCheck"))) {
            // With needCheck set, a lactation entry is always cancelled. If the visible time rows
            // fail checkSpecialTimes, that message is shown; otherwise the VaInfoEdit_09 tip asks
            // to generate details.
            String lactationType = (String)this.getModel().getValue("spvacationtype");
            if(StringUtils.equals(lactationType, SpecialVaTypeEnum.LACTATION_TYPE.vaType)) {
                // VISIBLE_LIST holds the visible time rows as JSON and is parsed with fastjson
                // into VaInfoTimeFiledVo objects.
                List<VaInfoTimeFiledVo> visibleList = JSON.parseArray(getPageCache().get("VISIBLE_LIST"), VaInfoTimeFiledVo.class);
                BillResponse response = VaInfoService.checkSpecialTimes(visibleList);
                args.setCancel(true);
                if(!response.isSuccess()) {
                    this.showTipNotification(response.getMessage().get(0));
                } else {
                    this.showTipNotification(ResManager.loadKDString("\u68c0\u6d4b\u5230\u65e5\u671f\u8303\u56f4\u6216\u65f6\u95f4\u8303\u56f4\u53d8\u52a8\uff0c\u8bf7\u751f\u6210\u4f11\u5047\u660e\u7ec6\u3002", "VaInfoEdit_09",  "wtc-wtabm-formplugin", new Object[0]));
                }

                return;
            }
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        long attFileBoId = dataEntity.getLong("attfileboid");
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        DynamicObject vacationType = dataEntity.getDynamicObject("vacationtype");
        // Without a vacation type nothing is checked; in single style the operation then continues
        // uncancelled.
        if(vacationType != null) {
            // A true result from dateRangeCheck means the range is invalid.
            if(VaInfoService.dateRangeCheck(startDate, endDate, this.getView())) {
                args.setCancel(true);
                return;
            }
            boolean needCheckAttFileAuth = VaInfoService.isNeedCheckAttFileAuth(this.getView());
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAppId(), parentView.getEntityId());
            VaEntityCheckService vaBillCheckHelper = VaEntityCheckService
                    .createService(attFileBoId, ApplyBillCheckEnum.VACATIONFORM, dataEntity, needCheckAttFileAuth, applyAttr);
            // The ensure path also checks the application span. Lactation turns that off again
            // before its own time checks.
            vaBillCheckHelper.setCheckApplySpan(true);
            BillResponse billResponse = vaBillCheckHelper.checkStartDateAndEndDate();
            if(billRespProcess(billResponse, false)) {
                args.setCancel(true);
                return;
            }

            DynamicObject baseSetDy = vaBillCheckHelper.getBaseSetDy();
            long attPersonId = dataEntity.getLong("attpersonid.id");
            // When the base set demands person info checks, the current attendance person is
            // loaded and checked against the parent's applytyperadio. Failure opens the person
            // reminder form instead of a plain tip.
            if (baseSetDy != null){
                boolean isCheckPersonInfo = baseSetDy.getBoolean("ischeckpersoninfo");
                if (isCheckPersonInfo){
                    VaApplyService vaApplyService = WTCAppContextHelper.getBean(VaApplyService.class);
                    AttendPersonCurrResult currentAttPerson = AttendPersonServiceImpl.getInstance()
                            .getCurrentAttPerson(Lists.newArrayList(attPersonId));
                    AttendPersonCurrModel personModel = vaApplyService.parseAttendPersonCurrModel(attPersonId, currentAttPerson);

                    DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
                    String applyTypeRadio = parentDataEntity.getString("applytyperadio");
                    billResponse = vaBillCheckHelper.checkPersonInfo(baseSetDy, applyTypeRadio, personModel);
                    if (!billResponse.isSuccess()){
                        gotoPersonInfo(billResponse.getMessage(), vaInfoVoFromShowParam);
                        args.setCancel(true);
                        return ;
                    }
                }
            }
            billResponse = vaBillCheckHelper.checkBaseSetBaseInfo();
            List<String> message = billResponse.getMessage();
            // A base info failure cancels; a success can still carry messages that only matter for
            // lactation below.
            if(!billResponse.isSuccess()) {
                args.setCancel(true);
                this.showTipNotification(message.get(0));
                return;
            }
            SpecialVaTypeEnum vaTypeEnum = SpecialVaTypeEnum.getByType(getModel().getDataEntity().getString("spvacationtype"));
            boolean isLactationType = (vaTypeEnum == SpecialVaTypeEnum.LACTATION_TYPE);
            // For lactation a message cancels the operation. There is no return, so the following
            // checks still run and may show further tips.
            if(!CollectionUtils.isEmpty(message) && isLactationType) {
                args.setCancel(true);
                this.showTipNotification(message.get(0));
            }
            DynamicObject matchBaseSet = vaBillCheckHelper.getBaseSetDy();
            // The result carries only the base set's unit, enough for building the entry object
            // from the model before times are known.
            BillApplyTimeResult result = new BillApplyTimeResult();
            result.setUnit(matchBaseSet.getString("unit"));
            VaInfoVo voFromModel = VaInfoService.getVaInfoVoFromModel(this.getView(), result);
            boolean checkRes = checkEntryEntityVacationTypes(parentView, voFromModel);
            // No cancel is set here: that check can only fail outside single style, where the
            // operation was already cancelled at the top.
            if (!checkRes){
                return;
            }
            BillApplyTimeResult timeResult;
            if(isLactationType) {
                vaBillCheckHelper.setCheckApplySpan(false);
                // Birth information is reloaded from the base set; the lactation reason text
                // becomes the entry reason.
                VaLactationTimeStorage timeStorage = VaInfoService.updateLactationInfo(this.getView(), matchBaseSet);
                voFromModel.setEntryReason(this.getModel().getDataEntity().getString("lactatreasontext"));
                if(timeStorage.getFetuses() == 0 || StringUtils.isEmpty(timeStorage.getBornDate())
                    || " ~ ".equals(timeStorage.getBornDate())) {
                    args.setCancel(true);
                    this.showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u751f\u80b2\u4fe1\u606f\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",  "VaInfoEdit_04", "wtc-wtabm-formplugin", new Object[0]));
                    getView().setVisible(false, new String[]{"flexpanelap11"});
                    return;
                }
                this.getView().setVisible(true, new String[]{"flexpanelap11"});

                long vaLactatTypeId = this.getModel().getDataEntity().getLong("valactattype.id");
                // An id of 0 means no lactation method was chosen, which the VaInfoEdit_14 tip
                // reports.
                if (vaLactatTypeId == 0){
                    args.setCancel(true);
                    this.showTipNotification(ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c\u54fa\u4e73\u5047\u4f11\u5047\u65b9\u5f0f\u201d\u3002",  "VaInfoEdit_14", "wtc-wtabm-formplugin", new Object[0]));
                    return;
                }
                BaseSetTimeBreastDayTypeEnum breastDayTypeEnum = BaseSetTimeBreastDayTypeEnum.getById(vaLactatTypeId);
                List<VaDetailPreviewVo> detailList = voFromModel.getDetailList();
                // Non-custom lactation methods generate their detail rows automatically
                if (breastDayTypeEnum != BaseSetTimeBreastDayTypeEnum.CUSTOM){
                    billResponse = vaBillCheckHelper.genVaSubEntity();
                    if (!billResponse.isSuccess()){
                        args.setCancel(true);
                        this.showTipNotification(billResponse.getMessage().get(0));
                        return ;
                    }
                    // The generated sub entries replace the detail list from the model; for CUSTOM
                    // the rows already in the model are used.
                    detailList = (List<VaDetailPreviewVo>)billResponse.getData();
                    voFromModel.setDetailList(detailList);
                }
                timeResult = lactationApplyTimePackProcess(vaBillCheckHelper, result.getUnit(), timeStorage, detailList);

            } else {
                timeResult = commonTypeProcess(vaBillCheckHelper, voFromModel);
            }
            // A null result means a tip was already shown by the time processing, so the operation
            // is only cancelled here.
            if(timeResult == null) {
                args.setCancel(true);
                return;
            }
            List<String> mustInput = vaBillCheckHelper.getMustInput();
            // Lactation entries use lactatreasontext, others reasontext; the field is mandatory
            // exactly when must-input items exist, and an empty reason then blocks with the shared
            // reason tip.
            String fieldKey = isLactationType ? "lactatreasontext" : "reasontext";
            FieldEdit control = (FieldEdit)this.getControl(fieldKey);
            control.setMustInput(!CollectionUtils.isEmpty(mustInput));
            String reasonText = (String)this.getModel().getValue(fieldKey);
            if (StringUtils.isEmpty(reasonText) && !CollectionUtils.isEmpty(mustInput)){
                args.setCancel(true);
                this.showTipNotification(VaKDStringHelper.vaReasonMustInput());
                return;
            }

            // Apply info is written before the zero check, so a rejected entry still shows its
            // computed duration.
            updateApplyInfo(timeResult.getTimeByUnit(), timeResult.getUnit(), timeResult.getDesc());
            // Zero hours block the entry with the VaInfoEdit_12 tip; for example, a lactation
            // entry whose detail rows sum to 0 hours ends here.
            if(BigDecimal.ZERO.compareTo(timeResult.getValHour()) == 0) {
                args.setCancel(true);
                this.showTipNotification(ResManager.loadKDString("\u5355\u636e\u65f6\u957f\u4e3a0\uff0c\u4e0d\u5141\u8bb8\u63d0\u5355\u3002",
                    "VaInfoEdit_12", "wtc-wtabm-formplugin", new Object[0]));
                return;
            }

            VaAutoOperator vaAutoOperator = (VaAutoOperator) vaBillCheckHelper.getBillAutoOperator();
            if(this.vaBillRepeatCheckProcess(args, vaAutoOperator, voFromModel)) {
                args.setCancel(true);
                return;
            }

            // For change bills the new values must pass the change rules of the original entry.
            if(this.vaUpdateProcess(dataEntity, attFileBoId, voFromModel)) {
                args.setCancel(true);
                return;
            }

            DynamicObject matchRule = vaBillCheckHelper.getMatchRule();
            boolean isQuota = matchRule.getBoolean("isquota");
            boolean isDisposable = matchRule.getBoolean("isdisposable");
            // An entry is marked disposable only when its rule is both a quota rule and
            // disposable.
            if (isQuota && isDisposable){
                getModel().setValue("isdisposable", Boolean.TRUE);
                voFromModel.setDisposable(true);
            }

            // Quota tips go to the parent in single style and to this page otherwise; a missing
            // parent cancels.
            IFormView view = getVainfoView();
            if(view == null) {
                args.setCancel(true);
                return ;
            }

            if(this.validateQuota(dataEntity, view, vaBillCheckHelper, voFromModel)) {
                args.setCancel(true);
                return;
            }

            // The final times and the end date text are stored on the entry object, which also
            // carries the whole entry model serialized to Base64.
            voFromModel.setApplyTime(timeResult.getTimeByUnit());
            voFromModel.setUnit(timeResult.getUnit());
            voFromModel.setEntryVaTimeDay(timeResult.getValDay());
            voFromModel.setEntryVaTimeHour(timeResult.getValHour());
            voFromModel.setEndDateText(new VaApplyService().getEntryDateStr(voFromModel.getEndDate(), dataEntity.getString("endmethod")));
            String dataEntityBase64 = SerializationUtils.serializeToBase64(dataEntity);
            voFromModel.setDynamicObjectBase64(dataEntityBase64);
            String vaInfoVoBase64 = SerializationUtils.serializeToBase64(voFromModel);
            // Single style leaves the serialized entry in this page's cache under VA_INFO_VO;
            // other styles return it to the parent and close this page.
            if(WTCStringUtils.equals(vaInfoVoFromShowParam.getBillStyle(), BillOpenStyleEnum.SINGLE.getCode())) {
                this.getPageCache().put("VA_INFO_VO", vaInfoVoBase64);
            } else {
                this.getView().returnDataToParent(vaInfoVoBase64);
                this.getView().close();
            }
        }
    }

    /**
     * Lactation leave may not be mixed with other vacation types in one multi-entry bill.
     */
    private boolean checkEntryEntityVacationTypes(IFormView parentView, VaInfoVo voFromModel) {
        // The mix check applies only outside single style and not for the change entities
        // wtabm_vaupdate and wtabm_vaupdateself.
        String entityId = parentView.getEntityId();
        if (!WTCStringUtils.equals(BillOpenStyleEnum.SINGLE.getCode(), voFromModel.getBillStyle())
            && !StringUtils.equalsAny(entityId, "wtabm_vaupdate", "wtabm_vaupdateself")){
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            DynamicObject billDataEntity = parentView.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntityDys = billDataEntity.getDynamicObjectCollection("entryentity");
            boolean containsLactation = false;
            boolean containsOther = false;
            for(int index = 0; index < entryEntityDys.size(); ++index) {
                DynamicObject entryDy = entryEntityDys.get(index);
                String specialVaType = entryDy.getString("specialvatype");
                // A new entry counts every existing row; an edited entry skips its own row.
                // Example: rows [lactation, annual], editing row 0 into annual leaves only
                // ordinary types and passes, while adding annual to [lactation] fails.
                if (status == OperationStatus.ADDNEW || index != voFromModel.getRowIndex()){
                    if (WTCStringUtils.equals(SpecialVaTypeEnum.LACTATION_TYPE.vaType, specialVaType)){
                        containsLactation = true;
                    }else {
                        containsOther = true;
                    }
                }
            }
            // The entry being edited is counted from its current special type.
            String spVacationType = (String) this.getModel().getValue("spvacationtype");
            if (WTCStringUtils.equals(SpecialVaTypeEnum.LACTATION_TYPE.vaType, spVacationType)){
                containsLactation = true;
            }else {
                containsOther = true;
            }

            if (containsOther && containsLactation){
                this.getView().showTipNotification(VaKDStringHelper.vacationTypeCheckErr());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the view that shows quota results: the parent with plugins in single style, which
     * may be null, and this page otherwise.
     */
    private IFormView getVainfoView() {
        VaInfoVo vaInfoVo = VaInfoService.getVaInfoVoFromShowParam(this.getView());
        String billStyle = vaInfoVo.getBillStyle();
        IFormView view = this.getView();
        if (BillOpenStyleEnum.SINGLE.getCode().equals(billStyle)){
            view = this.getParentViewWithPlugin();
        }
        return view;
    }


    /**
     * Shows the tip on the parent view in single style, otherwise on this view.
     */
    private void showTipNotification(String message) {
        // When the parent cannot be obtained, the tip is dropped without error.
        VaInfoVo vaInfoVo = VaInfoService.getVaInfoVoFromShowParam(this.getView());
        String billStyle = vaInfoVo.getBillStyle();
        IFormView view = this.getView();
        if (BillOpenStyleEnum.SINGLE.getCode().equals(billStyle)){
            view = this.getParentViewWithPlugin();
        }
        if (view != null){
            view.showTipNotification(message);
        }
    }

    /**
     * Tries to freeze quota for a copy of the bill that contains this entry. Returns true after
     * showing a tip when the entry must be rejected. It throws when the parent page is not loaded
     * and stops when no rule matched.
     */
    private boolean validateQuota(DynamicObject dataEntity, IFormView view, VaEntityCheckService entityCheckService, VaInfoVo vaInfoVo) {
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView==null || !parentView.getModel().isDataLoaded()) {
            throw new KDBizException(ResManager.loadKDString("\u9875\u9762\u52a0\u8f7d\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u3002","VaApplyService_09", "wtc-wtabm-formplugin",  new Object[0]));
        }
        DynamicObject matchRule = entityCheckService.getMatchRule();
        if (matchRule == null){
            LOG.warn("\u672a\u67e5\u8be2\u5230\u4f11\u5047\u89c4\u5219\u3002");
            view.showTipNotification(ResManager.loadKDString("\u672a\u67e5\u627e\u5230\u4f11\u5047\u89c4\u5219\u3002","VaInfoService_5","wtc-wtabm-formplugin", new Object[0]));
            return true;
        }
        boolean isQuota = matchRule.getBoolean("isquota");
        long deductRuleId = matchRule.getLong("deductrule.id");
        DynamicObject billDyn = parentView.getModel().getDataEntity(true);
        // Only quota rules or rules with a deduction rule are checked; for example, isquota false
        // with deductrule id 0 returns false without any freeze.
        if (isQuota || deductRuleId != 0){
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // The copy is built from the fully loaded parent bill, this entry and the page status,
            // so the trial freeze sees the bill as it would be saved.
            DynamicObject copiedBill  = VaInfoService.generateVaApplyBill(billDyn,vaInfoVo,status, matchRule);
            // Trial freeze of the quota for the copied bill
            FrozenResult frozenResult = vaInfoService.tryFrozen(entityCheckService, copiedBill);
            if (!frozenResult.isSuccess()){
                String errMsg = VaBaseService.getInstance().getQuotaExeptionDesc(frozenResult);
                view.showTipNotification(errMsg);
                return true;
            }
            List<BillApplyEntryFrozenResult> billFrozenResultList = frozenResult.getBillFrozenResultList();
            // Only the freeze result for this entry's id is inspected; if none matches, the entry
            // passes.
            Optional<BillApplyEntryFrozenResult> first =
                billFrozenResultList.stream().filter(res -> vaInfoVo.getId() == res.getEntryId()).findFirst();
            if (first.isPresent()){
                BillApplyEntryFrozenResult entryFrozenResult = first.get();
                DynamicObject vaTypeF7Dyn = dataEntity.getDynamicObject("vacationtype");
                BillResponse popValidateQuota = VaBaseService.getInstance()
                        .parseTryFrozenRes(billDyn, entryFrozenResult, vaTypeF7Dyn, matchRule, vaInfoVo.getNonQtApplyCaches());
                if (!popValidateQuota.isSuccess()){
                    view.showTipNotification(popValidateQuota.getMessage().get(0));
                    return true;
                }
                // A successful result with messages is a warning. The non-quota apply caches are
                // stored Base64-serialized under WTABM_CACHENONAPPLY, the first message is shown,
                // and the entry still passes.
                if (CollectionUtils.isNotEmpty(popValidateQuota.getMessage())) {
                    getPageCache().put("WTABM_CACHENONAPPLY",
                        SerializationUtils.serializeToBase64(vaInfoVo.getNonQtApplyCaches()));
                    view.showTipNotification(popValidateQuota.getMessage().get(0));
                }
            }
        }
        return false;
    }

    /**
     * For change bills only, checks the new values against the original entry they replace;
     * returns true after a tip when a change rule fails.
     */
    private boolean vaUpdateProcess(DynamicObject dataEntity, long attfileBoid, VaInfoVo voFromModel) {
        long parentId = voFromModel.getParentBillId();
        if(parentId != 0L) {
            String value = (String)this.getModel().getValue("changecheck");
            if(value != null) {
                this.getModel().setValue("entryparentid", value);
            }

            DynamicObject parentBillDyn = VA_APPLY_SERVICE_HELPER.loadSingle(voFromModel.getParentBillId());
            DynamicObjectCollection dynamicObjectCollection = parentBillDyn.getDynamicObjectCollection("entryentity");

            for (DynamicObject parentEntryDataEntity : dynamicObjectCollection) {
                long parentEntryId = (long)parentEntryDataEntity.getPkValue();
                // Each parent entry is compared with entryparentid, which was just copied from
                // changecheck when that had a value.
                if(dataEntity.getLong("entryparentid") == parentEntryId) {
                    boolean needCheckAttFileAuth = VaInfoService.isNeedCheckAttFileAuth(this.getView());
                    // The bill holding the original entry is loaded by the entry id and the row is
                    // picked by primary key. The checker is created with the VACATION fields, not
                    // VACATIONFORM, because it reads a bill row rather than this form.
                    DynamicObject dynamicObject =
                        VA_APPLY_SERVICE_HELPER.loadDynamicObject(new QFilter("entryentity.id", "=", parentEntryId));
                    DynamicObject entryRow = dynamicObject.getDynamicObjectCollection("entryentity").stream()
                        .filter(et -> (Long)et.getPkValue() == parentEntryId).findFirst().get();
                    IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());

                    UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAppId(), parentView.getEntityId());
                    VaEntityCheckService changeCheckHelper = VaEntityCheckService
                            .createService(attfileBoid, ApplyBillCheckEnum.VACATION, entryRow, needCheckAttFileAuth, applyAttr);
                    BillResponse billResponse = changeCheckHelper.checkChangeSet(dataEntity);
                    if(!billResponse.isSuccess()) {
                        List<String> message = billResponse.getMessage();
                        this.showTipNotification(message.get(0));
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean vaBillRepeatCheckProcess(
        BeforeDoOperationEventArgs args, VaAutoOperator vaAutoOperator, VaInfoVo voFromModel) {
        // Custom lactation method keeps its date range in the page cache
        BaseSetTimeBreastDayTypeEnum dayTypeEnum = BaseSetTimeBreastDayTypeEnum.getById(voFromModel.getSpecialVaMethod());
        // For CUSTOM lactation the range lives in the page cache as yyyy-MM-dd strings, which
        // replace the entry object's dates and texts before the repeat check.
        if (BaseSetTimeBreastDayTypeEnum.CUSTOM.equals(dayTypeEnum)){
            String startStr = getPageCache().get("startdate");
            String endStr = getPageCache().get("enddate");
            Date start = WTCDateUtils.str2Date(startStr, "yyyy-MM-dd");
            Date end = WTCDateUtils.str2Date(endStr, "yyyy-MM-dd");
            voFromModel.setStartDate(start);
            voFromModel.setStartDateText(startStr);
            voFromModel.setEndDate(end);
            voFromModel.setEndDateText(endStr);
        }
        // Overlap with existing bills is checked for the final dates; on failure the tip is shown
        // and the operation cancelled.
        BillResponse billResponse = VaInfoService.checkBillRepeat(this.getView(), vaAutoOperator, voFromModel);
        if(!billResponse.isSuccess()) {
            String errorMsg = billResponse.getMessage().get(0);
            this.showTipNotification(errorMsg);
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * Computes apply time for an ordinary type. Messages are shown in multi style even on success,
     * but in other styles only on failure; for example, a single-style warning with success stays
     * silent. Returns null on failure.
     */
    private BillApplyTimeResult commonTypeProcess(VaEntityCheckService vaBillCheckHelper, VaInfoVo voFromModel) {
        BillApplyTimeResult timeResult = null;
        BillResponse billResponse = vaBillCheckHelper.checkBaseSet();
        List<String> message = billResponse.getMessage();
        String billStyle = voFromModel.getBillStyle();
        if(!CollectionUtils.isEmpty(message) && (BillOpenStyleEnum.MULTI.getCode().equals(billStyle)
            || !billResponse.isSuccess())) {
            this.showTipNotification(message.get(0));
        }

        if(billResponse.isSuccess()) {
            timeResult = (BillApplyTimeResult)billResponse.getData();
            voFromModel.setEntryVaTimeHour(timeResult.getValHour());
            voFromModel.setEntryVaTimeDay(timeResult.getValDay());
            voFromModel.setUnit(timeResult.getUnit());
        }

        return timeResult;
    }

    /**
     * Builds lactation apply time from detail rows: the rows must fit the daily off time, and
     * their days and hours are summed. Example: two rows of 0.5 day and 4 hours give 1 day and 8
     * hours, which must then pass checkApplyTime. Returns null after a tip on any failure.
     */
    private BillApplyTimeResult lactationApplyTimePackProcess(VaEntityCheckService vaBillCheckHelper, String unit, VaLactationTimeStorage vaLactationTimeStorage, List<VaDetailPreviewVo> detailList) {
        BillApplyTimeResult timeResult = new BillApplyTimeResult();
        timeResult.setUnit(unit);
        BillResponse billResponse = VaBillCheckService.checkSpecialTimes(vaLactationTimeStorage.getOffTimePerDay(), detailList);
        if(!billResponse.isSuccess()) {
            this.showTipNotification(billResponse.getMessage().get(0));
            return null;
        } else {
            // An empty detail list sums to zero, which opEnsure then rejects as a zero duration.
            BigDecimal day = BigDecimal.ZERO;
            BigDecimal hour = BigDecimal.ZERO;
            for(VaDetailPreviewVo vaDetailPreviewVo : detailList) {
                day = day.add(vaDetailPreviewVo.getApplyTimeDay());
                hour = hour.add(vaDetailPreviewVo.getApplyTimeHour());
            }
            timeResult.setValDay(day);
            timeResult.setValHour(hour);
            billResponse = vaBillCheckHelper.checkApplyTime(timeResult);
            if(!billResponse.isSuccess()) {
                this.showTipNotification(billResponse.getMessage().get(0));
                return null;
            }
        }
        return timeResult;
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        // Quota for all types is fetched once per search. Each row is a list whose item 0 is the
        // type id and item 2 the name; rows shorter than three items or with null id or name are
        // skipped.
        Map<Long, VaQuotaResInfo> vaQuotasMap = getQuotaInfo(getModel().getDataEntity(), true);
        for (Object queryDatum : basedataFuzzySearchEvent.getQueryData()) {
            List<Object> list = (List<Object>)queryDatum;
            if ( !CollectionUtils.isEmpty(list)
                && list.size() >= 3 && list.get(0)!= null && list.get(2) != null){
                String idStr = list.get(0).toString();
                long vaTypeId = Long.parseLong(idStr);
                VaQuotaResInfo vaQuotaResInfo = vaQuotasMap.get(vaTypeId);
                if (vaQuotaResInfo != null){
                    String displayName = list.get(2) + vaQuotaResInfo.getQuotaStr();
                    // This point is reached only when quota info exists, which requires a loaded
                    // parent, so the parent view is present here.
                    IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                    OnRenameVaTypeEvent onRenameVaTypeEvent = VaApplyExtHelper
                            .onRenameVaTypeEvent(null, vaTypeId, parentView.getFormShowParameter().getFormId(), vaQuotaResInfo);
                    // The rename rules match setVaTypeDisplayValue: a cancelled event restores the
                    // plain name, and a missing event keeps the quota text. Blank results leave
                    // the row's original name.
                    if (onRenameVaTypeEvent != null){
                        if (!onRenameVaTypeEvent.isCancel()){
                            displayName = onRenameVaTypeEvent.getVaTypeName();
                        }else {
                            displayName = (String) list.get(2);
                        }
                    }
                    if(HRStringUtils.isNotEmpty(displayName)) {
                        list.set(2, displayName);
                    }
                }
            }
        }
    }

    /**
     * The authorized app id is resolved on each call; it is combined with the parent entity id in
     * every UnifyBillApplyAttr built here.
     */
    private String getAppId() {
        return BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Only quotainfo is handled here; btnok's clicks matter only in beforeClick.
        if("quotainfo".equals(key)) {
            this.showQuotaInfoPage();
        }
    }

    private void showQuotaInfoPage() {
        LOG.info("\u8df3\u8f6c\u989d\u5ea6\u8be6\u60c5\u5f00\u59cb");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject newDataEntity = dataEntity;
        // Without a parent bill no quota context exists, so the page is not opened.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null){
            LOG.warn("\u83b7\u53d6parentView\u5f02\u5e38\uff0c\u4e0d\u518d\u6267\u884c");
            return;
        }

        DynamicObject billDyn = parentView.getModel().getDataEntity(true);
        DynamicObject newBillDy = billDyn;
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAppId(), parentView.getEntityId());
        boolean openSingleStyle = BillStyleService.getInstance().isOpenSingleStyle(billDyn);
        VaApplyService service = new VaApplyService();
        // Single style with one entry: recompute the own date on a copy before showing the quota
        if (openSingleStyle && billDyn != null && billDyn.getDynamicObjectCollection("entryentity").size() == 1){
            // The copy is a new instance of the entry's own entity type, so the recomputed own
            // date never touches this page's model.
            MainEntityType dyType = EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName());
            newDataEntity = (DynamicObject)dyType.createInstance();
            HRDynamicObjectUtils.copy(dataEntity, newDataEntity);
            newBillDy = service.updateOwnDateByNewDy(billDyn, applyAttr);
            Optional<DynamicObject> newEntryDy =
                    WTCCollectionIndexUtil.getEleFromList(newBillDy.getDynamicObjectCollection("entryentity") , 0);
            if (newEntryDy.isPresent()){
                // The first entry's own date, read with the VACATION field name, is set on the
                // copy with the VACATIONFORM field name.
                newDataEntity.set(ApplyBillCheckEnum.VACATIONFORM.getOwndate(),
                        newEntryDy.get().getDate(ApplyBillCheckEnum.VACATION.getOwndate()));
            }
        }
        // The detail opens on the view chosen by bill style, and its pending actions are then sent
        // explicitly.
        service.openQuotaInfoDetail(newBillDy, newDataEntity, applyAttr, getVainfoView(), ApplyBillCheckEnum.VACATIONFORM);
        this.getView().sendFormAction(getVainfoView());
    }

    /**
     * Opens the wtabm_personreminde form as a modal view with the first check message as TIPS and
     * the parent entity id as ENTITYID. It opens from the parent in single style and from this
     * page otherwise, and does nothing when the parent cannot be obtained.
     */
    private void gotoPersonInfo(List<String> messages, VaInfoVo vaInfoVoFromShowParam) {
        IFormView parentView = getParentViewWithPlugin();
        if (parentView == null){
            LOG.warn("\u83b7\u53d6parentView\u5f02\u5e38\uff0c\u4e0d\u518d\u6267\u884c\u3002");
            return ;
        }
        LOG.info("\u8df3\u8f6c\u5458\u5de5\u4fe1\u606f\u63d0\u793a\u5f00\u59cb");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtabm_personreminde");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        if (CollectionUtils.isNotEmpty(messages)) {
            formShowParameter.setCustomParam("TIPS", messages.get(0));
        }
        String formId = parentView.getEntityId();
        formShowParameter.setCustomParam("ENTITYID", formId);
        if (BillOpenStyleEnum.SINGLE.getCode().equals(vaInfoVoFromShowParam.getBillStyle())){
            parentView.showForm(formShowParameter);
        }else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Any exception while getting the parent view is logged and turned into null, which every
     * caller checks.
     */
    private IFormView getParentViewWithPlugin(){
        IFormView parentView = null;
        try {
            parentView = this.getView().getParentView();
        } catch(Exception ex){
            LOG.warn("\u3010\u83b7\u53d6\u7236\u9875\u9762VIEW\u3011\u5f02\u5e38\uff0cex");
        }
        return parentView;
    }
}
