// Stand-in for the form platform's form and bill view: new data or a stored bill, bound, and the built-in operations.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class FormView extends AbstractFormView {

    private static final String STATUS = "billstatus";

    public FormView(FormShowParameter parameter) {
        super(parameter, parameter.getFormId());
    }

    @Override
    protected List<String> pluginClassNames() {
        List<String> names = new ArrayList<>();
        if (config.getJSONArray("plugins") != null) {
            names.addAll(config.getJSONArray("plugins").toJavaList(String.class));
        }
        return names;
    }

    private BillShowParameter billParameter() {
        return parameter instanceof BillShowParameter ? (BillShowParameter) parameter : null;
    }

    @Override
    protected void loadData() {
        BillShowParameter bill = billParameter();
        DynamicObject stored = bill == null ? null : DataStore.loadSingle(entityId, bill.getPkId());
        if (stored != null) {
            model.setDataEntity(stored);
            if (bill.getBillStatus() == BillOperationStatus.ADDNEW) {
                bill.setBillStatus(BillOperationStatus.EDIT);
            }
        } else {
            model.createNewData();
            EventObject event = new EventObject(this);
            fire(plugin -> plugin.afterCreateNewData(event));
        }
        model.setDataChanged(false);
        bind();
    }

    /**
     * The bind events, then each attachment panel that no plug-in bound during them shows the stored attachments of
     * the bill, those a plug-in stored for it meanwhile included.
     */
    private void bind() {
        List<String> panels = attachmentPanels();
        panels.forEach(key -> getControlState(key).remove("attachments"));
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.beforeBindData(event));
        fire(plugin -> plugin.afterBindData(event));
        for (String key : panels) {
            if (!getControlState(key).containsKey("attachments")) {
                AttachmentPanel panel = getControl(key);
                panel.bindData(AttachmentServiceHelper.getAttachments(entityId, model.getDataEntity().getPkValue(), key));
            }
        }
    }

    private List<String> attachmentPanels() {
        List<String> panels = new ArrayList<>();
        if (config.getJSONObject("controls") != null) {
            for (String key : config.getJSONObject("controls").keySet()) {
                if ("AttachmentPanel".equals(getControlConfig(key).getString("type"))) {
                    panels.add(key);
                }
            }
        }
        return panels;
    }

    /**
     * The shown attachment panels, as the platform binds them to the saved bill: a file on a panel that is not yet
     * the bill's (uploaded, or shown from another bill) is stored for it, a stored one taken off the panel is deleted.
     */
    private void storeAttachments(DynamicObject bill) {
        for (String key : attachmentPanels()) {
            if (!getControlState(key).containsKey("attachments")) {
                continue;
            }
            List<Object> stored = new ArrayList<>();
            AttachmentServiceHelper.getAttachments(entityId, bill.getPkValue(), key).forEach(old -> stored.add(old.get("uid")));
            List<Object> kept = new ArrayList<>();
            for (Map<String, Object> attachment : ((AttachmentPanel) getControl(key)).getAttachmentData()) {
                if (!stored.contains(attachment.get("uid"))) {
                    DynamicObject record = EntityMetadataCache.getDataEntityType("bos_attachment").createInstance();
                    record.set("fbilltype", entityId);
                    record.set("finterid", String.valueOf(bill.getPkValue()));
                    record.set("fattachmentname", attachment.get("name"));
                    record.set("ffileid", attachment.get("url"));
                    DataStore.save(record);
                    attachment.put("uid", record.getPkValue());
                }
                kept.add(attachment.get("uid"));
            }
            stored.removeAll(kept);
            DataStore.delete("bos_attachment", new QFilter("id", "in", stored));
        }
    }

    @Override
    protected void doOperation(FormOperate operate, JSONObject operation, OperationResult result) {
        DynamicObject bill = model.getDataEntity();
        if (!runServicePlugIns(operate, operation, result, bill)) {
            return;
        }
        switch (operate.getOperateType()) {
            case "save":
            case "submit":
            case "submit-audit":
            case "submiteffect":
            case "unsubmit":
            case "audit":
            case "discard":
                if (applyStatus(bill, operate.getOperateType(), result)) {
                    stamp(bill, operate.getOperateType());
                    store(result);
                }
                break;
            case "delete":
                delete(entityId, bill, result);
                break;
            case "refresh":
                DynamicObject stored = DataStore.loadSingle(entityId, bill.getPkValue());
                if (stored != null) {
                    model.setDataEntity(stored);
                    bind();
                }
                break;
            case "close":
                close();
                break;
            case "newentry":
                model.createNewEntryRow(entryOf(operation));
                break;
            case "deleteentry":
                deleteSelectedRows(entryOf(operation));
                break;
            // Operation types not named above, such as unaudit, change nothing in this stub beyond
            // the server plug-ins, unlike the platform, which carries out its own handling of such
            // operations on the bill.
            default:
                break;
        }
    }

    private static String entryOf(JSONObject operation) {
        String entry = operation.getString("entry");
        return entry == null ? "entryentity" : entry;
    }

    private void deleteSelectedRows(String entryKey) {
        EntryGrid grid = getControl(entryKey);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0 && model.getEntryCurrentRowIndex(entryKey) >= 0) {
            rows = new int[] {model.getEntryCurrentRowIndex(entryKey)};
        }
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            model.deleteEntryRow(entryKey, rows[i]);
        }
        grid.selectRows();
    }

    /**
     * The status change of a status operation (save keeps A; submit gives B; submit-audit and submiteffect C;
     * unsubmit A; audit C; discard E; delete only of A); false with an error when the bill's stored status (the
     * page's for a bill not stored yet) does not allow it.
     */
    public static boolean applyStatus(DynamicObject bill, String operateType, OperationResult result) {
        if (!bill.containsProperty(STATUS)) {
            return true;
        }
        DynamicObject stored = DataStore.loadSingle(bill.getDynamicObjectType().getName(), bill.getPkValue());
        String status = (stored == null ? bill : stored).getString(STATUS);
        String[] allowed;
        String target;
        switch (operateType) {
            case "save":
                allowed = new String[] {"A", "G", "D", "", null};
                target = isBlank(status) ? "A" : status;
                break;
            case "submit":
                allowed = new String[] {"A", "G", "D", "", null};
                target = "B";
                break;
            case "unsubmit":
                allowed = new String[] {"B"};
                target = "A";
                break;
            case "audit":
                allowed = new String[] {"B"};
                target = "C";
                break;
            case "discard":
                allowed = new String[] {"A", "G"};
                target = "E";
                break;
            case "delete":
                allowed = new String[] {"A"};
                target = status;
                break;
            default:
                allowed = new String[] {"A", "G", "D", "", null};
                target = "C";
                break;
        }
        if (!Arrays.asList(allowed).contains(status)) {
            result.addErrorInfo("单据状态为" + status + "，不能执行该操作。");
            return false;
        }
        bill.set(STATUS, target);
        return true;
    }

    /** Deletes the bill when its status allows it; a deleted change no longer marks its parent as changed. */
    public static void delete(String entityId, DynamicObject bill, OperationResult result) {
        if (!applyStatus(bill, "delete", result)) {
            return;
        }
        DataStore.delete(entityId, new QFilter("id", "=", bill.getPkValue()));
        result.getSuccessPkIds().add(bill.getPkValue());
        markParent(entityId, bill, false);
    }

    /** A stored change marks its parent as changed; a deleted or discarded one frees it. */
    public static void markParent(String entityId, DynamicObject bill, boolean changed) {
        DynamicObject parent = bill.containsProperty("ischange") && bill.getBoolean("ischange")
            ? DataStore.loadSingle(entityId, bill.getLong("parentid")) : null;
        if (parent != null && parent.getBoolean("ishavechange") != changed) {
            parent.set("ishavechange", changed);
            DataStore.save(parent);
        }
    }

    private void store(OperationResult result) {
        DynamicObject bill = model.getDataEntity();
        if (bill.containsProperty("originalid")) {
            markChain(bill);
        }
        DataStore.save(bill);
        storeAttachments(bill);
        result.getSuccessPkIds().add(bill.getPkValue());
        BillShowParameter billParameter = billParameter();
        if (billParameter != null) {
            billParameter.setPkId(bill.getPkValue());
            if (billParameter.getBillStatus() == BillOperationStatus.ADDNEW) {
                billParameter.setBillStatus(BillOperationStatus.EDIT);
            }
        }
    }

    /**
     * The change chain the bill operations keep: a first bill is its own original; a stored change marks its parent,
     * a discarded one frees it.
     */
    private void markChain(DynamicObject bill) {
        if (bill.getLong("id") == 0L) {
            bill.set("id", ID.genLongId());
        }
        if (!bill.getBoolean("ischange") && bill.getLong("originalid") == 0L) {
            bill.set("originalid", bill.getLong("id"));
        }
        markParent(entityId, bill, !"E".equals(bill.getString(STATUS)));
    }

    /** What the platform writes on a bill: its creator when first saved, the submit date at submit. */
    private static void stamp(DynamicObject bill, String operateType) {
        if (bill.containsProperty("creator") && bill.get("creator") == null) {
            bill.set("creator", RequestContext.get().getCurrUserId());
        }
        if ("submit".equals(operateType) && bill.containsProperty("submitdate")) {
            bill.set("submitdate", new Date());
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
