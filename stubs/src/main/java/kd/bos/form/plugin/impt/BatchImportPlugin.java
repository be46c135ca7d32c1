// Stand-in for the form platform's batch import plug-in: its hooks and the host's conversion and save of the bills.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BatchImportPlugin {

    private ImportContext context;

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public BatchImportPlugin setContext(RequestContext requestContext, ImportContext importContext, List<String> list) {
        this.context = importContext;
        return this;
    }

    protected void beforeSave(List<ImportBillData> list, ImportLogger importLogger) {
    }

    /**
     * Converts each bill on the form's model, runs the form plug-ins' initImportData once and afterImportData on
     * each bill, saves the bills not cancelled through the save operation's server plug-ins and logs the cancel
     * and refusal messages by source row. A bill that names base data by a number not found is not imported.
     */
    protected ApiResult save(List<ImportBillData> list, ImportLogger importLogger) {
        AbstractFormView view = (AbstractFormView) context.view();
        List<Map<String, Object>> rows = new ArrayList<>();
        list.forEach(bill -> rows.add(bill.getData()));
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, rows);
        new ArrayList<>(view.getPlugins()).forEach(plugin -> plugin.initImportData(init));
        List<Object> ids = new ArrayList<>();
        for (ImportBillData bill : list) {
            BillModel model = view.getModel();
            model.createNewData();
            List<Object[]> missing = new ArrayList<>();
            fill(model.getDataEntity(), bill.getData(), bill.getStartIndex(), missing);
            importLogger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            if (!missing.isEmpty()) {
                importLogger.fail();
                missing.forEach(row -> importLogger.log((Integer) row[0], (String) row[1]));
                continue;
            }
            ImportDataEventArgs args = new ImportDataEventArgs(model);
            new ArrayList<>(view.getPlugins()).forEach(plugin -> plugin.afterImportData(args));
            DynamicObject data = model.getDataEntity();
            OperationResult result = new OperationResult();
            if (args.isCancel()) {
                importLogger.fail();
                for (int i = 0; i < args.getCancelMessages().size(); i++) {
                    importLogger.log(bill.getStartIndex() + args.getCancelRows().get(i), args.getCancelMessages().get(i));
                }
            } else if (view.runServicePlugIns("save", result) && FormView.applyStatus(data, "save", result)) {
                DataStore.save(data);
                ids.add(data.getPkValue());
            } else {
                importLogger.fail();
                result.getAllErrorOrValidateInfo().forEach(info -> importLogger.log(bill.getStartIndex(), info.getMessage()));
            }
        }
        return ApiResult.success(ids);
    }

    /**
     * Sets the fields of the JSON on the object; base data given as {"number": ...} is looked up by number, and a number
     * not found is added to missing with its source row (an entry row's "rowNum", else rowNum) and message.
     */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject target, Map<String, Object> source, int rowNum, List<Object[]> missing) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            IDataEntityProperty property = target.getDynamicObjectType().getProperty(entry.getKey());
            Object value = entry.getValue();
            if (property instanceof DynamicCollectionProperty) {
                for (Object row : (List<Object>) value) {
                    Object entryRowNum = ((Map<String, Object>) row).get("rowNum");
                    fill(target.getDynamicObjectCollection(entry.getKey()).addNew(), (Map<String, Object>) row,
                        entryRowNum instanceof Number ? ((Number) entryRowNum).intValue() : rowNum, missing);
                }
            } else if (property instanceof DynamicComplexProperty && value instanceof Map) {
                Object number = ((Map<String, Object>) value).get("number");
                DynamicObject[] found = DataStore.load(((DynamicComplexProperty) property).getComplexTypeName(),
                    new QFilter("number", "=", number));
                target.set(entry.getKey(), found.length == 0 ? null : found[0]);
                if (found.length == 0 && number != null && !"".equals(number)) {
                    missing.add(new Object[] {rowNum, ResManager.loadKDString("“{0}”中编码为“{1}”的数据不存在。", "BatchImportPlugin_0",
                        "bos-import", property.getDisplayName(), number)});
                }
            } else if (property != null) {
                target.set(entry.getKey(), value);
            }
        }
    }
}
