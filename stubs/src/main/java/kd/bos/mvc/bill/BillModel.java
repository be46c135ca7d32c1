// Stand-in for the form platform's bill model: the view's data, its entries and current rows, and change events.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.DataStore;

public class BillModel implements IDataModel {

    private final MainEntityType type;
    private final AbstractFormView view;
    private DynamicObject dataEntity;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public BillModel(MainEntityType type, AbstractFormView view) {
        this.type = type;
        this.view = view;
    }

    public void createNewData() {
        dataEntity = type.createInstance();
        currentRows.clear();
    }

    /** Binds a loaded object to the model. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The flag is ignored in this stub and the bound object comes back whole, unlike the
        // platform, where the flag says whether the entry rows are wanted with the data.
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.getFields().get(key);
    }

    private IDataEntityProperty field(String key) {
        IDataEntityProperty property = getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return property;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parentEntry = type.getParentEntryKey(entryKey);
        if (parentEntry == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        int parentRow = getEntryCurrentRowIndex(parentEntry);
        if (parentRow < 0) {
            return new DynamicObjectCollection(null, null);
        }
        return getEntryEntity(parentEntry).get(parentRow).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        if (row != null && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private DynamicObject holder(String key, int row) {
        String entryKey = type.getEntryKeyOf(key);
        if (entryKey == null) {
            return dataEntity;
        }
        int index = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        DynamicObject rowData = getEntryRowEntity(entryKey, index);
        if (rowData == null) {
            throw new IndexOutOfBoundsException(entryKey + " has no row " + index + " for " + key);
        }
        return rowData;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        field(key);
        if (type.isEntry(key)) {
            return getEntryEntity(key);
        }
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty property = field(key);
        String entryKey = type.getEntryKeyOf(key);
        int index = entryKey == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        DynamicObject target = holder(key, index);
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (DynamicObject.same(oldValue, newValue)) {
            return;
        }
        for (Map.Entry<String, String> linked : type.getLinkedFields(key).entrySet()) {
            setValue(linked.getKey(), newValue == null ? null : ((DynamicObject) newValue).get(linked.getValue()), index);
        }
        if (initDepth == 0) {
            view.firePropertyChanged(new PropertyChangedArgs(this, property,
                new ChangeData[] {new ChangeData(index, target, oldValue, newValue)}));
        }
    }

    private void markRowsChanged(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows.getParent() instanceof DynamicObject) {
            DynamicObject owner = (DynamicObject) rows.getParent();
            owner.getDataEntityState().setBizChanged(owner.getDynamicObjectType().getProperty(entryKey).getOrdinal(), true);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        markRowsChanged(entryKey);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        markRowsChanged(entryKey);
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(this, entryKey, new int[] {row}));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        markRowsChanged(entryKey);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        if (!changed) {
            DataStore.clearChanges(dataEntity);
        }
    }

    @Override
    public boolean getDataChanged() {
        return DataStore.isChanged(dataEntity);
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public void updateCache() {
        // the stand-in's model is its own cache
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the stand-in's model is its own cache
    }
}
