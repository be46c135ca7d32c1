/*
 * Leave application bill list. It shows only bills with no later change and turns the "vadate"
 * filter into an overlap test on bill and entry dates. Search input is checked first: scheme
 * filters must use an allowed compare type, and the common-filter date span must fit a system
 * range. The "edit" column opens a modal list of a bill's change chain. Before an operation runs,
 * the code redirects it to the bill's own form, blocks mixed selections for submit and unsubmit,
 * and runs the change checks; the list refreshes after success or when a form closes. On export,
 * each change bill is output with its earlier versions, labelled with change numbers.
 */
package kd.wtc.wtabm.formplugin.web.vaapply;

import com.alibaba.fastjson.JSON;

import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaApplyServiceHelper;
import kd.wtc.wtabm.business.vaapply.VaKDStringHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillKDString;
import kd.wtc.wtbs.common.enums.ApplyBillTimeUnitEnum;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.util.MapUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * 休假申请单列表
 */

public class VaApplyBillList extends HRCoreBaseBillList {


    /**
     * Largest number of original ids put into one "in" query when export loads related bills; for
     * example, 4500 ids give three queries of 2000, 2000 and 500.
     */
    private final static int DEFAULT_PAGESIZE = 2000;
    private final static Log LOG = LogFactory.getLog(VaApplyBillList.class);
    /**
     * Typed as HRBaseServiceHelper but obtained from the context as VaApplyServiceHelper. It is
     * used for parent lookups, the self-apply check, the flow chart lookup and the export queries.
     */
    private final HRBaseServiceHelper vaApplyServiceHelper = WTCAppContextHelper.getBean(VaApplyServiceHelper.class);

    private final VaApplyService vaApplyService = WTCAppContextHelper.getBean(VaApplyService.class);

    /**
     * Compare types accepted for "vadate" in a scheme filter; filterContainerSearchClick throws a
     * KDBizException for any other type.
     */
    private final Set<CompareTypeEnum> compareTypeEnums = Sets.newHashSet(
            CompareTypeEnum.TODAY,
            CompareTypeEnum.YESTERDAY,
            CompareTypeEnum.THISWEEK,
            CompareTypeEnum.LASTWEEK,
            CompareTypeEnum.THISMONTH,
            CompareTypeEnum.LASTMONTH,
            CompareTypeEnum.LASTONEMONTH,
            CompareTypeEnum.LASTTHREEMONTH,
            CompareTypeEnum.THISQUARTER,
            CompareTypeEnum.LASTQUARTER,
            CompareTypeEnum.THISYEAR,
            CompareTypeEnum.LASTYEAR,
            CompareTypeEnum.TOMORROW,
            CompareTypeEnum.NEXTWEEK,
            CompareTypeEnum.NEXTMONTH,
            CompareTypeEnum.FUTUREONEMONTH,
            CompareTypeEnum.FUTURETHREEMONTH,
            CompareTypeEnum.NEXTYEAR,
            CompareTypeEnum.NEXTQUARTER,
            CompareTypeEnum.BETWEEN
    );


    /**
     * Set by the fields-control listener in registerListener. createListColumn reads it, drops the
     * "edit" column and resets it, so it affects only the next column build.
     */
    private boolean isFieldsControlList = false;

    /**
     * Field list built in beforeQueryOfExport and reused in afterQueryOfExport, so related bills
     * carry the same columns; while it is empty, related bills are loaded as whole objects.
     */
    private String selectFields = "";


    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 查询当前单据
        QFilter statusEqual = new QFilter("ishavechange", "=", Boolean.FALSE);
        // Bills that have been superseded by a change have ishavechange true, so the list keeps
        // only the latest version of each bill.
        event.addCustomQFilter(statusEqual);
        event.setOrderBy("id desc");
        List<QFilter> qFilters = event.getQFilters();
        LOG.info("VaApplyBillList.setFilter,qFilters:{}", qFilters);

        Date startDate = null;
        Date endDate = null;
        QFilter dateFilter = null;
        // Nested filters are flattened and the top-level ones added, so a "vadate" condition is
        // found even inside a compound filter.
        Set<QFilter> filters = event.getQFilters().stream()
                .map(filter1 -> filter1.getNests(true)
                        .stream()
                        .map(QFilter.QFilterNest::getFilter)
                        .collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        filters.addAll(qFilters);
        for (QFilter filter : filters) {
            // "vadate" is not queried as a column. Its bounds are captured and the filter is
            // rewritten in place to the constant condition 1 = 1, so it no longer narrows the
            // query.
            if (StringUtils.equals("vadate", filter.getProperty())) {
                // A ">=" or ">" operator gives the lower bound; any other operator with a Date
                // value gives the upper bound.
                if (StringUtils.equalsAny(filter.getCP(), ">=", ">")) {
                    startDate = (Date) filter.getValue();
                } else if (filter.getValue() != null && filter.getValue() instanceof Date) {
                    endDate = (Date) filter.getValue();
                } else {
                    LOG.warn("filter类型不是日期类型，：filter.getValue：{}", filter.getValue());
                }
                filter.__setProperty("1");
                filter.__setCP("=");
                filter.__setValue(1);
            }
        }
        // The range is added only when both bounds are known; with one bound, the rewritten filter
        // leaves dates unrestricted. Both the header and the entry dates must overlap the range.
        // For example, a bill from day 5 to day 8 matches a range from day 8 to day 10, because 5
        // < 10 and 8 >= 8.
        if (startDate != null && endDate != null) {
            dateFilter = new QFilter("startdate", "<", endDate).and(new QFilter("enddate", ">=", startDate));
            dateFilter = dateFilter.and(new QFilter("entryentity.entrystartdate", "<", endDate).and(new QFilter("entryentity.entryenddate", ">=", startDate)));
        }
        if (dateFilter != null) {
            // The custom filter list can be null at this point, so one is created before the range
            // is added.
            if (event.getCustomQFilters() == null) {
                event.setCustomQFilters(new ArrayList<>(1));
            }
            event.getCustomQFilters().add(dateFilter);
        }
    }




    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list load uses VaApplyListProvider in place of the default data provider.
        args.setListDataProvider(new VaApplyListProvider());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        super.beforeCreateListColumns(args);
        // 处理变更历史列
        createListColumn(args);
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        // Custom column sums are turned off for this list.
        args.setEnableCustomSum(false);
    }
    /**
     * 将变更历史列设为超链接；字段控制列表时移除该列
     */
    private void createListColumn(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        for (int index = 0; index < listColumns.size(); index++) {
            IListColumn listColumn = listColumns.get(index);
            if ("edit".equalsIgnoreCase(listColumn.getListFieldKey())) {
                if (isFieldsControlList) {
                    // The return right after this branch stops the loop once the list has been
                    // shortened, and only the first "edit" column is handled.
                    listColumns.remove(listColumn);
                    isFieldsControlList = false;
                } else {
                    listColumn.setForeColor("blue");
                    listColumn.setHyperlink(true);
                }
                return;
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = clickEvent.getFieldName();
        // A click on "edit" is handled here in full, and the click is cancelled so the default
        // hyperlink action does not also run.
        if ("edit".equalsIgnoreCase(fieldName)) {
            Long rowId = (Long) clickEvent.getCurrentRow().getPrimaryKeyValue();
            HRBaseServiceHelper serviceHelper =new HRBaseServiceHelper("wtabm_vaapply");
            DynamicObject currentRow = serviceHelper.queryOne(rowId);
            args.setCancel(true);

            // 获取父单据的 id，再往上查，直到ischange=false
            Long parentId = currentRow.getLong("parentid");
            List<Long> list = new ArrayList<>();
            list.add((Long) currentRow.getPkValue());
            // The list starts with the clicked bill, and getIdList then appends its ancestors,
            // nearest first.
            getIdList(list, parentId);

            ListShowParameter lsp = new ListShowParameter();
            ListFilterParameter fParameter = new ListFilterParameter();
            QFilter filter = new QFilter("id", "in", list);
            fParameter.setFilter(filter);
            lsp.setListFilterParameter(fParameter);
            // The history opens as a modal wtabm_vaupdate list, restricted by the filter to the
            // chain ids.
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setBillFormId("wtabm_vaupdate");
            OpenStyle openStyle = lsp.getOpenStyle();
            StyleCss styleCss = new StyleCss();
            //设置这两个参数生效
            styleCss.setWidth("1050px");
            styleCss.setHeight("400px");
            openStyle.setInlineStyleCss(styleCss);
            lsp.setHasRight(true);
            lsp.setCaption(ResManager.loadKDString("休假变更历史", "VaApplyBillList_13", "wtc-wtabm-formplugin"));
            ListView listView = (ListView) getView();
            // Only the self-apply list passes wtcbill_hasright=1 to the history list.
            if (HRStringUtils.equals("wtabm_vaapplyself", listView.getBillFormId())) {
                lsp.setCustomParam("wtcbill_hasright", "1");
            }
            getView().showForm(lsp);
        }

    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BillList control = (BillList) getView().getControl("billlistap");
        // The listener only sets the flag; the column is removed later, when columns are built.
        control.addListFieldsControlListeners(event -> {
            isFieldsControlList = true;
        });

    }

    /**
     * Recursively appends parentId when that bill exists, and continues upward only while the
     * loaded bill has ischange true. The chain stops after the first non-change bill or at a
     * missing parent. For example, if C's parent B is a change and B's parent A is not, then [C]
     * becomes [C, B, A]. The recursion is as deep as the chain is long.
     */
    private void getIdList(List<Long> list, Long parentId) {
        DynamicObject parentDynamicObject = vaApplyServiceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        if (parentDynamicObject != null) {
            boolean isChange = parentDynamicObject.getBoolean("ischange");
            list.add(parentId);
            if (isChange) {
                Long id = parentDynamicObject.getLong("parentid");
                getIdList(list, id);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every close callback refreshes the list, including the "close" callback from the update
        // form opened in beforeChangeCheck.
        refreshListPage();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection selectedRows = ((IListView) operate.getView()).getSelectedRows();
        if (StringUtils.equals("viewflowchart", operateKey)) {
            // 查看流程图操作时：根据所选单据数据指定查看流程图的单据
            viewFlowChart(args, selectedRows);
        }
        IListView view = (IListView) getView();

        // On the wtabm_vaapply list, BillUnifyService.opTargetBillForm may run the operation on a
        // target form. When its key is true, the result is shown (a success tip plus refresh, or
        // the operation result), and the list operation is cancelled so it does not run twice.
        if (StringUtils.equals(view.getBillFormId(), "wtabm_vaapply")) {
            FormOperate formOperate = (FormOperate) args.getSource();
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            Tuple<Boolean, OperationResult> booleanOperationResultTuple = BillUnifyService.opTargetBillForm(args, view, null);
            if (booleanOperationResultTuple.getKey()) {
                OperationResult operationResult = booleanOperationResultTuple.getValue();
                if (operationResult != null) {
                    if (operationResult.isSuccess()) {
                        String opSuccessTip = BillUnifyService.getOpSuccessTip(listShowParameter.getBillFormId(), formOperate.getOperateKey());
                        if (HRStringUtils.isNotEmpty(opSuccessTip)) {
                            getView().showSuccessNotification(opSuccessTip);
                            getView().invokeOperation("refresh");

                        }
                    } else {
                        getView().showOperationResult(operationResult);
                    }
                }
                args.setCancel(true);
            }
        } else if (StringUtils.equals(view.getBillFormId(), "wtabm_vaapplyself") && StringUtils.equalsAny(operateKey, "submit", "unsubmit")) {
            // 我的申请列表页面，提交与取消操作的每次只允许是最新版本（或原单ischang=0）或者非最新版本（ischange=1）
            handleOpSelfApply(args, operate);
        }
        // 变更操作，需要判断当前是否可变更，如果不可以立即提示
        if (!args.isCancel() && StringUtils.equalsAny(operateKey, "update")) {
            beforeChangeCheck(args);
        }


    }

    /**
     * Submit and unsubmit on the self-apply list need all selected bills to share one ischange
     * value. When all are change bills, the operation is sent to the form id that
     * VaApplyService.getFormId derives from the first of them. An empty selection gives an empty
     * map and changes nothing.
     */
    private void handleOpSelfApply(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        List<Long> selectRowIds = listSelectedData.stream().map(item -> (Long) item.getPrimaryKeyValue()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", selectRowIds);
        String properties = String.join(",", "ischange", "billno", "applytyperadio");
        DynamicObject[] queryRes = vaApplyServiceHelper.query(properties, new QFilter[]{qFilter});
        // 若选中多条记录，提交 或 取消提交（包含草稿状态）时，ischange 字段不全为false或true
        Map<Boolean, List<DynamicObject>> groupedResult = Arrays.stream(queryRes).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getBoolean("ischange")));
        if (MapUtils.isNotEmpty(groupedResult) && groupedResult.size() > 1) {
            String errorTips = StringUtils.equals(operateKey, "submit") ? VaKDStringHelper.submitTips() : VaKDStringHelper.unSubmitTips();
            getView().showTipNotification(errorTips);
            args.setCancel(true);
            return;
        }
        Set<Boolean> booleans = groupedResult.keySet();
        // A single group with key TRUE means every selected bill is a change bill; for a group
        // with key FALSE, the entity id is left unchanged.
        if (WTCCollections.isNotEmpty(booleans) && booleans.contains(Boolean.TRUE)) {
            formOperate.setEntityId(vaApplyService.getFormId(queryRes[0]));
        }
    }

    /**
     * Exactly one row must be selected. Batch bills are refused, and for any other bill the
     * operation's entity id is set to the form id derived from that bill, so the flow chart
     * belongs to the right form.
     */
    private void viewFlowChart(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {

        FormOperate operate = (FormOperate) args.getSource();
        if (selectedRows.size() != 1) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString("请选择一行数据，您当前选择了[%1$s]行。", "VaApplyBillList_17", "wtc-wtabm-formplugin"),
                    selectedRows.size());
            getView().showTipNotification(message);
            args.setCancel(true);
            return;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        String selectedProperties = String.join(",", "applytyperadio", "ischange", "ishavechange");
        DynamicObject dynamicObject = vaApplyServiceHelper.queryOne(selectedProperties, primaryKeyValue);
        // When the bill is not found, the event is logged and the operation continues with its
        // entity unchanged.
        if (dynamicObject == null) {
            LOG.info("查看流程图，数据不存在, pk:{}", primaryKeyValue);
            return;
        }
        String applyType = dynamicObject.getString("applytyperadio");
        if (BillApplyTypeEnum.BATCH.getCode().equals(applyType)) {
            String errMsg = BatchBillKDString.batchBillCannotViewFLowChart();
            getView().showTipNotification(errMsg);
            args.setCancel(true);
            return;
        }
        String targetBillFormId = vaApplyService.getFormId(dynamicObject);
        operate.setEntityId(targetBillFormId);
    }

    /**
     * Runs the checks in order. Each failure shows a tip and cancels the operation. When every
     * check passes, the standard operation is still cancelled and the update form is opened here,
     * with a "close" callback that triggers the list refresh.
     */
    private void beforeChangeCheck(BeforeDoOperationEventArgs evt) {
        boolean cancel = evt.isCancel();
        if (cancel) {
            return;
        }
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Set<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        FormOperate source = (FormOperate) evt.getSource();
        // Primary keys are deduplicated, so there must be exactly one distinct bill.
        if (CollectionUtils.isEmpty(collect) || collect.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条单据变更。", "VaApplyBillList_04", "wtc-wtabm-formplugin"));
            evt.setCancel(true);
            return;
        }
        Long pk = (Long) selectedRows.get(0).getPrimaryKeyValue();
        String billStatus = selectedRows.get(0).getBillStatus();
        // Only bills whose status is "C" may be changed.
        if (!HRStringUtils.equals(billStatus, "C")) {
            //PC端变更时，只允许变更已审批的数据
            getView().showTipNotification(ResManager.loadKDString("只允许变更审批通过的单据。", "VaApplyBillList_05", "wtc-wtabm-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObject dynamicObject = VaApplyServiceHelper.INSTANCE.loadSingle(pk);
        String applyType = dynamicObject.getString("applytyperadio");
        // Bills with applytyperadio "2" are refused, with the batch-bill message built from the
        // operation name.
        if ("2".equals(applyType)) {
            String errMsg = BatchBillKDString.canNotOpBatchBIll(source.getOperateName().getLocaleValue());
            getView().showTipNotification(errMsg);
            evt.setCancel(true);
            return;
        }
        IListView view = (IListView) getView();
        // On the wtabm_vaapply list, a bill whose person is the current user must be changed from
        // the user's own list.
        if (StringUtils.equals(view.getBillFormId(), "wtabm_vaapply")) {
            Long userPersonId = BillUnifyService.getUserId();
            if (userPersonId != null && userPersonId.equals(dynamicObject.getLong("personid.id"))) {
                String errMsg = ResManager.loadKDString("不可在为他人申请页面变更本人申请的单据。", "VaApplyBillList_18", "wtc-wtabm-formplugin");
                getView().showTipNotification(errMsg);
                evt.setCancel(true);
                return;
            }
        }
        // Only the first message of a failed eligibility check is shown.
        BillResponse billResponse = VaApplyService.couldChange(dynamicObject, source.getEntityId(), BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()));
        if (!billResponse.isSuccess()) {
            getView().showTipNotification(billResponse.getMessage().get(0));
            evt.setCancel(true);
            return;
        }
        evt.setCancel(true);
        VaApplyService.showUpdateForm(dynamicObject, getView(), new CloseCallBack(this, "close"));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing operation result counts as a failure, so the list is not refreshed.
        boolean success = false;
        if (operationResult != null) {
            success = operationResult.isSuccess();
        }
        if (StringUtils.equalsAny(operateKey, "save", "submit", "submiteffect", "discard", "unsubmit", "wfauditing", "wfauditnotpass", "wfrejecttosubmit", "delete") && success) {
            refreshListPage();
        }
    }


    /**
     * 列表页面刷新。
     */
    private void refreshListPage() {
        BillList billlistap = (BillList) getView().getControl("billlistap");
        if (billlistap != null) {
            // 清空缓存的选择行
            billlistap.clearSelection();
            // 刷新列表
            billlistap.refresh();
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        List<Map<String, List<Object>>> schemeFilters = filterValues.get("schemefilter");
        // 处理方案查询
        if (CollectionUtils.isNotEmpty(schemeFilters)) {
            for (Map<String, List<Object>> schemeFilter : schemeFilters) {
                List<Object> fieldName = schemeFilter.get("FieldName");
                List<Object> compares = schemeFilter.get("Compare");
                if (CollectionUtils.isEmpty(fieldName) || CollectionUtils.isEmpty(compares)) {
                    LOG.warn("获取的方案查询条件异常, schemeFilters:{}", JSON.toJSONString(schemeFilters));
                    continue;
                }
                if (fieldName.contains("vadate")) {
                    // 休假日期支持:今天、昨天、本周、上周、本月、上月、过去一个月、过去三个月、本季度、上季度、今年、去年、明天、下周、下个月、未来一个月、未来三个月、下季度、明年、自定义
                    String compare = (String) compares.get(0);
                    CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compare);
                    if (!compareTypeEnums.contains(compareTypeEnum)) {
                        String errMsg = ResManager.loadKDString("休假日期字段仅支持今天、昨天、本周、上周、本月、上月、过去一个月、过去三个月、本季度、上季度、今年、去年、明天、下周、下个月、未来一个月、未来三个月、下季度、明年、从...到...的条件查询。",
                                "VaApplyBillList_19", "wtc-wtabm-formplugin");
                        throw new KDBizException(errMsg);
                    }
                }
            }
        }
        // 处理常用过滤查询
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (MapUtils.isEmpty(currentCommonFilter)) {
            LOG.info("无commonFilter");
            return;
        }
        List<Object> fieldNames = currentCommonFilter.get("FieldName");
        for (Object fieldName : fieldNames) {
            if (!"vadate".equals(fieldName)) {
                continue;
            }
            BillSystemParamRange range = SystemParamQueryUtil.getBillSystemParamRange(BillSystemParamConfigEnum.ABS);
            List<Object> values = currentCommonFilter.get("Value");
            boolean checkSuccess = dateCheckSuccess(range, values);
            if (!checkSuccess) {
                String unit = genUnitStr(range);
                // The message joins the range number with the unit text; for example, a range of 3
                // with unit "month" gives 3 followed by the month text.
                getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("最大可查询日期范围为%1$s。", "VaApplyBillList_02", "wtc-wtabm-formplugin"), range.getRange() + unit));
                // The rejected dates are replaced in place with the single value "63" before the
                // filter is written back.
                values.clear();
                values.add("63");
            }
            break;
        }
        args.setCurrentCommonFilter(currentCommonFilter);
    }

    /**
     * 按查询范围的单位返回单位文本
     *
     * @param range 查询范围参数
     * @return 单位文本
     */
    private static String genUnitStr(BillSystemParamRange range) {
        // Any unit other than "year" or "month" gets the day text.
        String unitStr;
        if (StringUtils.equals(range.getUnit(), "year")) {
            unitStr = ResManager.loadKDString("年", "VaApplyBillList_14", "wtc-wtabm-formplugin");
        } else if (StringUtils.equals(range.getUnit(), "month")) {
            unitStr = ResManager.loadKDString("个月", "VaApplyBillList_15", "wtc-wtabm-formplugin");
        } else {
            unitStr = ResManager.loadKDString("日", "VaApplyBillList_16", "wtc-wtabm-formplugin");
        }
        return unitStr;
    }

    /**
     * 通用日期范围合法性校验。
     *
     * @param range 查询范围参数
     * @param dateRange 查询的起止日期
     * @return true 合法，false 不合法
     */
    private boolean dateCheckSuccess(BillSystemParamRange range, List<Object> dateRange) {
        if (range == null || CollectionUtils.isEmpty(dateRange) || dateRange.size() != 2) {
            // 无限制、无查询日期范围，则默认通过。
            return true;
        }
        String startDateStr = (String) dateRange.get(0);
        String endDateStr = (String) dateRange.get(1);
        DateTimeFormatter ft = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate startDate = LocalDate.parse(startDateStr, ft);
        LocalDate endDate = LocalDate.parse(endDateStr, ft);
        LocalDate goalDate = startDate;
        // The last allowed end date is the start date plus the range, minus one day. For example,
        // with a start on the 10th and a range of one month, adding a month gives the 10th of the
        // next month and subtracting a day gives the 9th, so an end on the 9th passes and the 10th
        // fails.
        switch (range.getUnit()) {
            case "year":
                // 1-1 到 12-31，相差一年
                goalDate = startDate.plusYears(range.getRange().intValue());
                break;
            case "month":
                // 1-1到 2-1，不算两个月，查询结束日期 29-31
                goalDate = startDate.plusMonths(range.getRange().intValue());
                break;
            case "day":
                goalDate = startDate.plusDays(range.getRange().intValue());
                break;
            default:
                break;
        }
        goalDate = goalDate.plusDays(-1L);
        // 抵达日期在结束日期之前，或二者相等，都是合法范围
        return !goalDate.isBefore(endDate);
    }


    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent evt) {
        super.beforeQueryOfExport(evt);
        String selectFields = evt.getSelectFields();
        // The chain fields (parentid, ischange, ishavechange, originalid) and the entry date,
        // method and amount fields are appended so afterQueryOfExport can build change chains and
        // parseBillEntry can fill the derived entry columns.
        String joinedSelectFields = String.join(",", selectFields, "parentid", "ischange", "ishavechange", "originalid",
                "entryentity.entrystartdate", "entryentity.entryenddate", "entryentity.entrystartmethod", "entryentity.entryendmethod", "entryentity.entryvatimeday",
                "entryentity.entryvatimehour", "entryentity.entryunit");
        this.selectFields = joinedSelectFields;
        evt.setSelectFields(joinedSelectFields);
    }

    /**
     * 导出文件时，变更单连同其历史单据一起导出，并填写变更次数
     * @param evt 导出查询事件
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent evt) {
        super.afterQueryOfExport(evt);
        // Custom order keeps the rows in the sequence built below: each bill is followed by its
        // earlier versions.
        evt.setCustomOrder(true);
        DynamicObject[] queryResults = evt.getQueryValues();
        if (queryResults.length == 0) {
            return;
        }
        // The original ids of the change bills are collected, and every bill sharing one of those
        // ids is loaded in pages of DEFAULT_PAGESIZE ids, which keeps each "in" list bounded.
        List<Long> originalIdArr = Arrays.stream(queryResults).filter(queryRes-> queryRes.getBoolean("ischange")).map(result -> result.getLong("originalid")).collect(Collectors.toList());
        List<DynamicObject> newResults = Lists.newArrayListWithExpectedSize(queryResults.length * 2);
        // Starts as an empty map, so lookups return null when the export has no change bills.
        Map<Long, Map<Long, DynamicObject>> groupedTwiceMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(originalIdArr)) {
            List<List<Long>> originalIds = Lists.partition(originalIdArr, DEFAULT_PAGESIZE);
            List<DynamicObject> changeBillOriginals = Lists.newArrayListWithExpectedSize(originalIdArr.size());
            for (List<Long> originalIdList : originalIds) {
                DynamicObject[] queryOriRes;
                // With no stored field list, related bills are loaded as whole objects; otherwise
                // they are loaded with the same fields as the export.
                if (StringUtils.isEmpty(selectFields)) {
                    queryOriRes = vaApplyServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("originalid", "in", originalIdList)});
                } else {
                    queryOriRes = vaApplyServiceHelper.query(this.selectFields, new QFilter[]{new QFilter("originalid", "in", originalIdList)});
                }
                changeBillOriginals.addAll(Arrays.asList(queryOriRes));
            }
            // Related bills are keyed first by originalid, then by id, so each change chain can be
            // walked by parentid.
            groupedTwiceMap = changeBillOriginals.stream().collect(Collectors.groupingBy(res -> res.getLong("originalid"), Collectors.toMap(re -> re.getLong("id"), re -> re)));
        }
        String originalBillDesc = ResManager.loadKDString("原单", "VaApplyBillList_20", "wtc-wtabm-formplugin");
        for (DynamicObject queryResult : queryResults) {
            long originalId = queryResult.getLong("originalid");
            Map<Long, DynamicObject> parentBillMap = groupedTwiceMap.get(originalId);
            // Change numbers and chains are filled only when the export includes the "changenum"
            // column. Otherwise each row is exported as queried.
            if (queryResult.containsProperty("changenum")) {
                // A non-change bill is labelled as the original and exported alone.
                if (!queryResult.getBoolean("ischange")) {
                    queryResult.set("changenum", originalBillDesc);
                    newResults.add(queryResult);
                    parseBillEntry(queryResult);
                } else {
                    resetChangeBillDesc(queryResult, parentBillMap, originalBillDesc, newResults);
                }
            } else {
                newResults.add(queryResult);
                parseBillEntry(queryResult);
            }
        }
        evt.setQueryValues(newResults.toArray(new DynamicObject[0]));
    }

    /**
     * Adds the change bill, then walks up its ancestors and adds each one after it, nearest first.
     * Take a chain where A (original, parentid 0) is the parent of change B, B of change C, and C
     * of the exported change D. changeCount is 2 (C and B). C gets 2-1+1=2 and B gets 1; A gets
     * the original label; index ends at 4, so D becomes change 3.
     */
    private void resetChangeBillDesc(DynamicObject queryResult, Map<Long, DynamicObject> parentBillMap, String originalBillDesc, List<DynamicObject> newResults) {
        if (MapUtils.isNotEmpty(parentBillMap)) {
            newResults.add(queryResult);
            parseBillEntry(queryResult);
            long parentId = queryResult.getLong("parentid");
            int index = 1;
            int changeCount = 0;
            // Counts the consecutive change bills above the exported one; this count numbers the
            // nearest parent.
            for (DynamicObject up = parentBillMap.get(parentId); up != null && up.getBoolean("ischange"); up = parentBillMap.get(up.getLong("parentid"))) {
                changeCount++;
            }
            // The walk goes upward from the change bill. The nearest parent is the latest earlier
            // change, numbered from the count of changes above it, and the original is labelled as
            // such. The walk stops at parentid 0 or at a parent missing from the map.
            while (parentId != 0) {
                DynamicObject parentBillDyn = parentBillMap.get(parentId);
                if (parentBillDyn != null) {
                    if (parentBillDyn.getBoolean("ischange")) {
                        parentBillDyn.set("changenum",
                                ResManager.loadKDString("第{0}次变更", "VaApplyBillList_21", "wtc-wtabm-formplugin",
                                        changeCount - index + 1));
                    } else {
                        parentBillDyn.set("changenum", originalBillDesc);
                    }
                    newResults.add(parentBillDyn);
                    // 解析自定义字段的值
                    parseBillEntry(parentBillDyn);
                    parentId = parentBillDyn.getLong("parentid");
                } else {
                    parentId = 0;
                }
                index++;
            }
            String changeBillDesc = ResManager.loadKDString("第{0}次变更", "VaApplyBillList_21", "wtc-wtabm-formplugin", index - 1);
            queryResult.set("changenum", changeBillDesc);

        }
    }

    /**
     * 解析 wtabm_vaapply 自定义字段的值
     *
     * @param dyn 单据数据
     */
    private void parseBillEntry(DynamicObject dyn) {
        if (dyn.containsProperty("entryentity")) {
            DynamicObjectCollection entryDyns = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyn : entryDyns) {
                String entryDateStr;
                if (entryDyn.containsProperty("entrystarttimetext") && entryDyn.containsProperty("entrystartdate") && entryDyn.containsProperty("entrystartmethod")) {
                    entryDateStr = vaApplyService.getEntryDateStr(entryDyn.getDate("entrystartdate"), entryDyn.getString("entrystartmethod"));
                    entryDyn.set("entrystarttimetext", entryDateStr);
                }
                if (entryDyn.containsProperty("entryendtimetext") && entryDyn.containsProperty("entryenddate") && entryDyn.containsProperty("entryendmethod")) {
                    String entryEndDateStr = vaApplyService.getEntryDateStr(entryDyn.getDate("entryenddate"), entryDyn.getString("entryendmethod"));
                    entryDyn.set("entryendtimetext", entryEndDateStr);
                }
                if (entryDyn.containsProperty("entryapplytime") && entryDyn.containsProperty("entryvatimeday") && entryDyn.containsProperty("entryvatimehour") && entryDyn.containsProperty("entryunit")) {
                    String entryUnit = entryDyn.getString("entryunit");
                    // For day units the day amount is used, otherwise the hour amount; both are
                    // rounded HALF_UP to two places, so 1.125 becomes 1.13.
                    if (StringUtils.equals(ApplyBillTimeUnitEnum.DAY.unit, entryUnit)) {
                        entryDyn.set("entryapplytime", entryDyn.getBigDecimal("entryvatimeday").setScale(2, RoundingMode.HALF_UP));
                    } else {
                        entryDyn.set("entryapplytime", entryDyn.getBigDecimal("entryvatimehour").setScale(2, RoundingMode.HALF_UP));
                    }
                }
            }
        }
    }


}
