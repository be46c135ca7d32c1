// Stand-in for the form platform's list view: list plug-ins, filters, data rule, provider, packaged rows, selection, hyperlinks, search, export and list operations.
package kd.bos.mvc.list;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends AbstractFormView implements IListView {

    /**
     * This stub reads at most this many rows once per refresh, with no paging, unlike the
     * platform's list, which loads one page of rows at a time as the user pages through it.
     */
    private static final int PAGE_SIZE = 10000;

    private final ListShowParameter listParameter;
    private final List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;
    private final List<Map<String, Object>> formattedRows = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private Map<String, List<Object>> commonFilter;
    private List<QFilter> lastFilters = new ArrayList<>();
    private String lastOrderBy;
    private boolean customSum;

    public ListView(ListShowParameter parameter) {
        super(parameter, parameter.getBillFormId());
        this.listParameter = parameter;
    }

    @Override
    protected List<String> pluginClassNames() {
        JSONArray names = config.getJSONArray("listPlugins");
        return names == null ? new ArrayList<>() : names.toJavaList(String.class);
    }

    private void fireList(Consumer<AbstractListPlugin> call) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) plugin);
            }
        });
    }

    @Override
    protected Class<? extends Control> defaultControlType(String key) {
        return "billlistap".equals(key) ? BillList.class : super.defaultControlType(key);
    }

    @Override
    protected void loadData() {
        model.createNewData();
        JSONArray columnKeys = config.getJSONArray("listColumns");
        for (Object key : columnKeys == null ? Arrays.asList("billno", "name") : columnKeys) {
            columns.add(new ListColumn((String) key));
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(plugin -> plugin.beforeCreateListColumns(columnsArgs));
        EnableCustomSumEvent sumEvent = new EnableCustomSumEvent(this);
        fireList(plugin -> plugin.setEnableCustomSum(sumEvent));
        customSum = sumEvent.isEnableCustomSum();
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.beforeBindData(event));
        fire(plugin -> plugin.afterBindData(event));
        refresh();
    }

    /**
     * Queries the list: setFilter, the form's data rule, the provider (a plug-in's or the platform's), then each cell
     * packaged.
     */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filters.add(listParameter.getListFilterParameter().getFilter());
        }
        filters.addAll(searchFilters());
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters, listParameter.getListFilterParameter().getOrderBy());
        fireList(plugin -> plugin.setFilter(filterEvent));
        List<QFilter> all = new ArrayList<>(filterEvent.getQFilters());
        if (filterEvent.getCustomQFilters() != null) {
            all.addAll(filterEvent.getCustomQFilters());
        }
        if (filterEvent.getMainOrgQFilter() != null) {
            all.add(filterEvent.getMainOrgQFilter());
        }
        all.addAll(dataRule());
        lastFilters = all;
        lastOrderBy = filterEvent.getOrderBy();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
            : providerArgs.getListDataProvider();
        provider.setQuery(entityId, all, lastOrderBy);
        rows = provider.getData(0, PAGE_SIZE);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        fireList(plugin -> plugin.beforePackageData(before));
        formattedRows.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> formatted = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                Object value = row.containsProperty(key) ? row.get(key) : null;
                PackageDataEvent event = new PackageDataEvent(column, row, i, value);
                fireList(plugin -> plugin.packageData(event));
                formatted.put(key, event.getFormatValue());
            }
            formattedRows.add(formatted);
        }
    }

    /** The rows of the list as the provider gave them. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The shown value of each column of each row, after the plug-ins packaged them. */
    public List<Map<String, Object>> getFormattedRows() {
        return formattedRows;
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    /** The user selects rows by primary key. */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject stored = DataStore.loadSingle(entityId, pk);
            if (stored != null && stored.containsProperty("billstatus")) {
                row.setBillStatus(stored.getString("billstatus"));
            }
            selection.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selection.isEmpty() ? null : selection.get(selection.size() - 1);
    }

    @Override
    public void clearSelection() {
        selection.clear();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    /** The user confirms the selection of an F7 or pick list: it goes back to the parent. */
    public void returnSelected() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** The user clicks a hyperlink cell; unless a plug-in cancels, the bill opens. */
    public void clickHyperLink(String fieldName, Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, new BillListHyperLinkClickEvent(this, fieldName, row));
        fireList(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            bill.setBillStatus(BillOperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    /** The user searches: the scheme filters and the common filter (FieldName, Compare, Value) go to the plug-ins. */
    public void search(List<Map<String, List<Object>>> schemeFilters, Map<String, List<Object>> commonFilter) {
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("schemefilter", schemeFilters);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues, commonFilter);
        fireList(plugin -> plugin.filterContainerSearchClick(args));
        this.commonFilter = args.getCurrentCommonFilter();
        refresh();
    }

    /**
     * The conditions of the searched common filter, made anew for each query: each field with two values a range
     * (of dates, from the first day's start to the last day's end), with one date value equal.
     */
    private List<QFilter> searchFilters() {
        List<QFilter> searchFilters = new ArrayList<>();
        if (commonFilter != null && commonFilter.get("FieldName") != null) {
            List<Object> values = commonFilter.get("Value");
            for (Object field : commonFilter.get("FieldName")) {
                if (values != null && values.size() == 2) {
                    Object end = date(values.get(1), 1);
                    searchFilters.add(new QFilter((String) field, ">=", date(values.get(0), 0))
                        .and(new QFilter((String) field, end instanceof Timestamp ? "<" : "<=", end)));
                } else if (values != null && values.size() == 1 && date(values.get(0), 0) instanceof Timestamp) {
                    searchFilters.add(new QFilter((String) field, "=", values.get(0)));
                }
            }
        }
        return searchFilters;
    }

    /** A "yyyy-MM-dd" value as the start of that day plus some days; other values as they are. */
    private static Object date(Object value, int plusDays) {
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Timestamp.valueOf(LocalDate.parse((String) value).plusDays(plusDays).atStartOfDay());
        }
        return value;
    }

    /**
     * The data rule of the listed form ("dataRule": field to "user", the current user, or to "userorg", an org the
     * user has rights on); none when the opener granted the rights.
     */
    private List<QFilter> dataRule() {
        List<QFilter> rule = new ArrayList<>();
        JSONObject fields = config.getJSONObject("dataRule");
        if (fields == null || listParameter.isHasRight()) {
            return rule;
        }
        long user = RequestContext.get().getCurrUserId();
        for (String field : fields.keySet()) {
            if ("userorg".equals(fields.getString(field))) {
                List<Long> orgs = new ArrayList<>();
                for (DynamicObject right : DataStore.load("perm_userorg", new QFilter("user", "=", user))) {
                    orgs.add(right.getLong("org.id"));
                }
                rule.add(new QFilter(field, "in", orgs));
            } else {
                rule.add(new QFilter(field, "=", user));
            }
        }
        return rule;
    }

    /** The user exports the list: the plug-ins choose the fields and may reorder the rows. */
    public DynamicObject[] export() {
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this, "id,billno");
        fireList(plugin -> plugin.beforeQueryOfExport(before));
        List<DynamicObject> queried = new ArrayList<>(Arrays.asList(DataStore.load(entityId, lastFilters.toArray(new QFilter[0]))));
        queried.sort(ListDataProvider.comparator(lastOrderBy));
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(this, queried.toArray(new DynamicObject[0]));
        fireList(plugin -> plugin.afterQueryOfExport(after));
        return after.getQueryValues();
    }

    /**
     * List operations act on each selected bill of the operation's entity in turn: the server plug-ins check it against
     * the store, holding the bills stored before it, and it is stored before the next.
     */
    @Override
    protected void doOperation(FormOperate operate, JSONObject operation, OperationResult result) {
        String type = operate.getOperateType();
        if ("refresh".equals(type)) {
            refresh();
            return;
        }
        boolean status = Arrays.asList("save", "submit", "unsubmit", "audit", "submit-audit", "submiteffect", "discard")
            .contains(type);
        if (!status && !"delete".equals(type)) {
            return;
        }
        String target = operate.getEntityId();
        for (ListSelectedRow row : getSelectedRows()) {
            DynamicObject bill = DataStore.loadSingle(target, row.getPrimaryKeyValue());
            if (bill == null) {
                result.addErrorInfo("数据不存在：" + row.getPrimaryKeyValue());
            } else if (!runServicePlugIns(operate, operation, result, bill)) {
                continue;
            } else if ("delete".equals(type)) {
                FormView.delete(target, bill, result);
            } else if (FormView.applyStatus(bill, type, result)) {
                DataStore.save(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
                if ("discard".equals(type)) {
                    FormView.markParent(target, bill, false);
                }
            }
        }
    }
}
