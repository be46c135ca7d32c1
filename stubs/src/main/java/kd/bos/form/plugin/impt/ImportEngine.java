// Stand-in for the form platform's import engine: imports bills given as JSON into a form, as the host does.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.SessionManager;

public final class ImportEngine {

    private ImportEngine() {
    }

    /**
     * Imports the bills (a JSON array of bills, each with its "entryentity" rows carrying "rowNum") through the
     * form's import plug-in ("importPlugin" in its metadata); the log holds the failed rows and their messages.
     */
    public static ImportLogger importBills(String formId, String billsJson) throws ReflectiveOperationException {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        AbstractFormView view = SessionManager.showForm(parameter);
        String pluginClass = EntityMetadataCache.getFormConfig(formId).getString("importPlugin");
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.setContext(RequestContext.get(), new ImportContext(view), new ArrayList<>());
        List<ImportBillData> bills = new ArrayList<>();
        for (Object bill : JSON.parseArray(billsJson)) {
            JSONArray rows = ((JSONObject) bill).getJSONArray("entryentity");
            bills.add(new ImportBillData((JSONObject) bill, rows.getJSONObject(0).getIntValue("rowNum"),
                rows.getJSONObject(rows.size() - 1).getIntValue("rowNum")));
        }
        ImportLogger logger = new ImportLogger();
        plugin.beforeSave(bills, logger);
        plugin.save(bills, logger);
        return logger;
    }
}
