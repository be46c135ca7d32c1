// Stand-in for the form platform's view: an open form with its model and plug-ins, keeping what the user would see.
package kd.bos.form;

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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;

public abstract class AbstractFormView implements IFormView {

    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();

    static {
        for (Class<? extends Control> type : Arrays.asList(Control.class, Container.class, Label.class,
            RichTextEditor.class, Image.class, Button.class, OperationColumn.class, AttachmentPanel.class,
            AbstractGrid.class, EntryGrid.class, CardEntry.class, CustomControl.class, FieldEdit.class, TextEdit.class,
            ComboEdit.class, BasedataEdit.class, DateRangeEdit.class, TimeRangeEdit.class, MobileSearch.class,
            BillList.class)) {
            CONTROL_TYPES.put(type.getSimpleName(), type);
        }
    }

    protected final FormShowParameter parameter;
    protected final String entityId;
    protected final JSONObject config;
    protected BillModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private Confirm confirm;
    private Object returnData;
    private boolean closed;

    protected AbstractFormView(FormShowParameter parameter, String configId) {
        this.parameter = parameter;
        this.config = EntityMetadataCache.getFormConfig(configId);
        this.entityId = EntityMetadataCache.getEntityId(configId);
        if (parameter.getCaption() == null) {
            parameter.setCaption(config.getString("caption"));
        }
    }

    /** The plug-in classes of this view, in order. */
    protected abstract List<String> pluginClassNames();

    /** Creates the data and binds it, after the open was not cancelled. */
    protected abstract void loadData();

    /** Creates the plug-ins and runs the open: preOpenForm, initialize, registerListener, data and bind. */
    public boolean open() {
        for (String className : pluginClassNames()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        model = new BillModel(EntityMetadataCache.getDataEntityType(entityId), this);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            AbstractFormView parent = (AbstractFormView) getParentView();
            if (parent != null && preOpen.getCancelMessage() != null) {
                parent.showErrorNotification(preOpen.getCancelMessage());
            }
            return false;
        }
        fire(IFormPlugin::initialize);
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.registerListener(event));
        loadData();
        return true;
    }

    protected void fire(Consumer<IFormPlugin> call) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            call.accept(plugin);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(plugin -> plugin.propertyChanged(args));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs args) {
        fire(plugin -> plugin.afterDeleteRow(args));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public JSONObject getControlConfig(String key) {
        JSONObject controlsConfig = config.getJSONObject("controls");
        Object control = controlsConfig == null ? null : controlsConfig.get(key);
        if (control instanceof JSONObject) {
            return (JSONObject) control;
        }
        return new JSONObject().fluentPut("type", control);
    }

    public Map<String, Object> getControlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String typeName = getControlConfig(key).getString("type");
        Class<? extends Control> type = typeName == null ? defaultControlType(key) : CONTROL_TYPES.get(typeName);
        if (type == null) {
            throw new IllegalArgumentException("unknown control type " + typeName + " of " + key);
        }
        try {
            Control control = type.getDeclaredConstructor().newInstance();
            control.bind(this, key);
            return control;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Class<? extends Control> defaultControlType(String key) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityId).getFields().get(key);
        if (property instanceof DynamicCollectionProperty) {
            return EntryGrid.class;
        }
        if (property instanceof DynamicComplexProperty) {
            return BasedataEdit.class;
        }
        if (property instanceof DynamicProperty) {
            String kind = ((DynamicProperty) property).getType();
            return "combo".equals(kind) ? ComboEdit.class : "text".equals(kind) ? TextEdit.class : FieldEdit.class;
        }
        return Container.class;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getView(parameter.getParentPageId());
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            // Visibility is only recorded here for getVisible to read back, whereas the platform
            // changes the control on the client.
            visible.put(key, value);
        }
    }

    /** Whether a plug-in showed (true) or hid (false) the control; null when none did. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void updateView() {
        for (String key : new ArrayList<>(controls.keySet())) {
            updateView(key);
        }
    }

    /** Renders a grid: each operation column of the entry goes through the grid's package-data listeners. */
    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        JSONObject controlsConfig = config.getJSONObject("controls");
        // Only entry grids with operation columns are rendered here; any other control changes
        // nothing, whereas the platform refreshes it on the client.
        if (!(control instanceof EntryGrid) || controlsConfig == null) {
            return;
        }
        EntryGrid grid = (EntryGrid) control;
        for (String columnKey : controlsConfig.keySet()) {
            JSONObject column = getControlConfig(columnKey);
            if (!"OperationColumn".equals(column.getString("type")) || !grid.getEntryKey().equals(column.getString("entry"))) {
                continue;
            }
            List<List<OperationColItem>> rendered = new ArrayList<>();
            List<DynamicObject> rows = model.getEntryEntity(grid.getEntryKey());
            for (int row = 0; row < rows.size(); row++) {
                List<OperationColItem> items = new ArrayList<>();
                for (Object item : column.getJSONArray("items")) {
                    items.add(new OperationColItem((String) item));
                }
                PackageDataEvent event = new PackageDataEvent(getControl(columnKey), rows.get(row), row, items);
                grid.getPackageDataListeners().forEach(listener -> listener.accept(event));
                rendered.add(items);
            }
            getControlState(columnKey).put("rows", rendered);
        }
    }

    @Override
    public void showTipNotification(String message) {
        // Tip, error and success messages are only recorded, all in one list with nothing to tell
        // them apart, whereas the platform shows each kind to the user on the client.
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            notifications.add(info.getMessage());
        }
    }

    /** The messages shown on this view, in order. */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The message box options are ignored and nothing is shown: the confirm waits in the field
        // until answerConfirm supplies the user's answer, whereas the platform opens a message box
        // on the client.
        confirm = new Confirm(message, null, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirm = new Confirm(message, detail, listener, customValue);
        confirm.buttonNames = buttonNames;
    }

    /** The confirm waiting for an answer, or null. */
    public Confirm getConfirm() {
        return confirm;
    }

    /** The user answers the confirm: the plug-in named by its listener gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm answered = confirm;
        confirm = null;
        if (answered.listener == null) {
            if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) {
                release();
            }
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, answered.listener.getCallBackId(), result,
            answered.customValue);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClass().getName().equals(answered.listener.getClassName())) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** Opens the child form when its metadata is here; forms of other modules are only recorded. */
    @Override
    public void showForm(FormShowParameter child) {
        shownForms.add(child);
        SessionManager.open(child, this);
    }

    /** The show parameters of every form this view opened, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation: beforeDoOperation (may cancel), the platform's own work, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject operation = operationConfig(operateKey);
        FormOperate operate = new FormOperate(operateKey, operation.getString("type"), operation.getString("name"),
            this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        doOperation(operate, operation, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(plugin -> plugin.afterDoOperation(after));
        if (!result.isSuccess() && result.isShowMessage()) {
            showOperationResult(result);
        }
        return result;
    }

    /** An operation of the form, else of its entity (whose operations and their server plug-ins every form of it runs). */
    protected JSONObject operationConfig(String operateKey) {
        Object operation = operationOf(config, operateKey);
        if (operation == null) {
            operation = operationOf(EntityMetadataCache.getFormConfig(entityId), operateKey);
        }
        if (operation instanceof JSONObject) {
            return (JSONObject) operation;
        }
        return new JSONObject().fluentPut("type", operation == null ? operateKey : operation);
    }

    private static Object operationOf(JSONObject formConfig, String operateKey) {
        JSONObject operations = formConfig.getJSONObject("operations");
        return operations == null ? null : operations.get(operateKey);
    }

    /** The rows an operation acts on, for a list view; null for a form. */
    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** The operation's server plug-ins and, on the bills they let through, the platform's own work of its type. */
    protected abstract void doOperation(FormOperate operate, JSONObject operation, OperationResult result);

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** What the view returned to its parent. */
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in has no client to send to
    }

    /** Closes the view: beforeClosed (may cancel), the unsaved-change check of bills, then release. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        if (config.containsKey("billno") && model.isDataLoaded() && model.getDataChanged()) {
            confirm = new Confirm("检测到您有更改内容，是否不保存直接退出？", null, null, null);
            return;
        }
        release();
    }

    private void release() {
        closed = true;
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.pageRelease(event));
        AbstractFormView parent = (AbstractFormView) getParentView();
        SessionManager.remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            parent.fireClosedCallBack(callBack, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void fireClosedCallBack(CloseCallBack callBack, Object data) {
        if (BasedataEdit.class.getName().equals(callBack.getClassName())) {
            String[] fieldAndRow = callBack.getActionId().split("#");
            if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                model.setValue(fieldAndRow[0], ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue(),
                    Integer.parseInt(fieldAndRow[1]));
            }
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The user clicks a control: beforeClick (may cancel) and click on its listeners, then its operation. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        control.getClickListeners().forEach(listener -> listener.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        EventObject event = new EventObject(control);
        control.getClickListeners().forEach(listener -> listener.click(event));
        String operateKey = getControlConfig(key).getString("op");
        if (operateKey != null) {
            invokeOperation(operateKey);
        }
    }

    /** A custom control sends an event to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs event = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(plugin -> plugin.customEvent(event));
    }

    public IClientViewProxy getClientProxy() {
        return new IClientViewProxy() {
            @Override
            public void setEntryProperty(String key, String property, Object value) {
                // Proxy calls are only appended to clientActions, whereas the platform sends them
                // to the client.
                clientActions.add(new Object[] {key, property, value});
            }

            @Override
            public void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value) {
                clientActions.add(new Object[] {grid.getKey(), fieldKey, row, value});
            }
        };
    }

    /** What the plug-ins pushed straight to the client, in order. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    /** A confirm shown to the user and the listener told of the answer. */
    public static final class Confirm {

        private final String message;
        private final String detail;
        private final ConfirmCallBackListener listener;
        private final String customValue;
        private Map<Integer, String> buttonNames;

        Confirm(String message, String detail, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.detail = detail;
            this.listener = listener;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public Map<Integer, String> getButtonNames() {
            return buttonNames;
        }
    }

    private static final class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> entries) {
            values.putAll(entries);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    /** Runs the server plug-ins of an operation on the form's data without the form plug-ins, as the host's import does. */
    public boolean runServicePlugIns(String operateKey, OperationResult result) {
        JSONObject operation = operationConfig(operateKey);
        return runServicePlugIns(new FormOperate(operateKey, operation.getString("type"), operation.getString("name"), this,
            OperateOption.create()), operation, result, model.getDataEntity());
    }

    /**
     * Runs the server plug-ins named in the operation's "opplugins" on one bill; false, with their messages added to the
     * result, when they refused it.
     */
    protected boolean runServicePlugIns(FormOperate operate, JSONObject operation, OperationResult result, DynamicObject bill) {
        JSONArray names = operation.getJSONArray("opplugins");
        if (names == null) {
            return true;
        }
        OperationResult billResult = new OperationResult();
        BeforeOperationArgs args = new BeforeOperationArgs(operate.getOperateKey(), new DynamicObject[] {bill});
        for (String name : names.toJavaList(String.class)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name)
                    .getDeclaredConstructor().newInstance();
                plugin.initialize(operate.getOption(), billResult);
                // Only this one event of the operation plug-in runs, on a fresh instance; the
                // platform also calls its other stages, such as adding validators and the events
                // inside and after the transaction.
                plugin.beforeExecuteOperationTransaction(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        billResult.getAllErrorOrValidateInfo().forEach(info -> result.addErrorInfo(info.getMessage()));
        return billResult.isSuccess();
    }
}
