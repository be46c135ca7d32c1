/*
 * Batch import plugin for vacation applications. It adds app options to the import context, forces
 * batched import of 1000 bills per batch, and normalises each entry's vaentrystartdate and
 * vaentryenddate before saving. Dates are accepted with or without seconds and rewritten as
 * yyyy-MM-dd HH:mm:ss, the fields VaApplyImportEdit copies into the entry dates. A bill with any
 * unparsable date is removed from the batch and counted as failed.
 */
package kd.wtc.wtabm.formplugin.web.vaimport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * @Description 休假批量导入
 */
public class VaImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(VaImportPlugin.class);

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockUis = super.getDefaultLockUIs();
        // Adds the two radio fields to the UI controls the base class locks by default.
        lockUis.add("radiofield1");
        lockUis.add("radiofield2");
        return lockUis;
    }

    @Override
    public BatchImportPlugin setContext(RequestContext requestContext,
                                        ImportContext importContext,
                                        List<String> list) {
        try {
            // The view is read from the context's private field by reflection; if the field is
            // missing or inaccessible, a warning is logged, the appid and appnumber options are
            // not added, and setup still continues.
            Field field = importContext.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(field);
            IFormView view = (IFormView) field.get(importContext);
            // appid and appnumber both get the same value from getAuthAppIdForFormPlugin.
            importContext.addOption("appid",
                    BillCommonService.getInstance().getAuthAppIdForFormPlugin(view));
            importContext.addOption("appnumber",
                    BillCommonService.getInstance().getAuthAppIdForFormPlugin(view));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LOG.warn("OtImportPlugin setContext warn", e);
        }
        return super.setContext(requestContext, importContext, list);
    }

    protected boolean isForceBatch() {
        return true;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    @Override
    protected void beforeSave(List<ImportBillData> list, ImportLogger importLogger) {
        super.beforeSave(list, importLogger);
        Iterator<ImportBillData> iterator = list.iterator();
        while (iterator.hasNext()) {
            // Reset for each bill; both dates of every entry are checked so that all bad values
            // are logged before the bill is dropped.
            boolean flag = false;
            ImportBillData data = iterator.next();
            JSONObject modelJson = data.getData();
            JSONArray entryentity = modelJson.getJSONArray("entryentity");
            for (int i = 0; i < entryentity.size(); i++) {
                JSONObject row = entryentity.getJSONObject(i);
                Integer rowNum = row.getInteger("rowNum");
                if (!resetDateStr("vaentrystartdate", row)) {
                    log(rowNum, ResManager.loadKDString("休假开始时间：%s 格式不正确。",
                                    "VaImportPlugin_1", "wtc-wtabm-formplugin",
                                    new Object[]{row.getString("vaentrystartdate")}),
                            importLogger);
                    flag = true;
                }
                if (!resetDateStr("vaentryenddate", row)) {
                    log(rowNum, ResManager.loadKDString("休假结束时间：%s 格式不正确。",
                                    "VaImportPlugin_2", "wtc-wtabm-formplugin",
                                    new Object[]{row.getString("vaentryenddate")}),
                            importLogger);
                    flag = true;
                }
            }
            if (flag) {
                // Removal goes through the iterator so the list can be changed while looping. The
                // bill's rows are then counted as failed: startIndex 5 and endIndex 9 count 9 - 5
                // + 1 = 5 rows.
                iterator.remove();
                importLogger.fail();
                importLogger.signTotalRow(data.getEndIndex() - data.getStartIndex() + 1);
            }
        }
    }

    /**
     * Appends the message to the row's existing log list when there is one, so earlier messages
     * are kept; otherwise a new entry is logged for the row.
     */
    private void log(int rowIndex, String errorMsg, ImportLogger importLogger) {
        Map<Integer, List<ImportLogger.ImportLog>> logCache = importLogger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            importLogger.setLogCache(logCache);
        } else {
            importLogger.log(rowIndex, errorMsg);
        }
    }

    /**
     * Writes the normalised string into the row's inner map in place. A null value, an unparsable
     * value or any exception returns false and leaves the value as it was.
     */
    private boolean resetDateStr(String key, JSONObject row) {
        try {
            Date date = str2Date(row.getString(key));
            if (date == null) {
                return false;
            }
            row.getInnerMap().put(key, WTCDateUtils.date2Str(date, "yyyy-MM-dd HH:mm:ss"));
        } catch (Exception exp) {
            return false;
        }
        return true;
    }

    /**
     * Tries the pattern with seconds first and falls back to the one without only when it gives
     * null. Example: "2023-03-01 08:30" parses with the second pattern and is later written back
     * as "2023-03-01 08:30:00".
     */
    private Date str2Date(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        Date date = WTCDateUtils.str2Date(dateStr, "yyyy-MM-dd HH:mm:ss");
        if (date != null) {
            return date;
        }
        date = WTCDateUtils.str2Date(dateStr, "yyyy-MM-dd HH:mm");
        return date;
    }

    @Override
    protected ApiResult save(List<ImportBillData> list, ImportLogger importLogger) {
        return super.save(list, importLogger);
    }

}
