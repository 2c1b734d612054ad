/*
 * Stand-in for the platform's data model of a page: the fields of its definition (checkboxes hold a
 * Boolean, false at first; a basedata field takes an id and holds that row of its entity) and its
 * entries (rows carry each basedata field and <field>_id). A change outside beginInit/endInit is
 * told to the page's plugin; a change of an entry's rows is told to the view.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    private static final String BASEDATA = "basedata:";

    private final MainEntityType dataEntityType;
    private final Map<String, String> fieldTypes;
    private final Map<String, Map<String, String>> entryFieldTypes;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, List<DynamicObject>> entries = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private boolean initializing;
    private Consumer<PropertyChangedArgs> changeListener;
    private Consumer<String> entryChangeListener;

    /** Field types are "checkbox" or "basedata:<entity>". */
    public AbstractFormDataModel(String name, Map<String, String> fieldTypes,
            Map<String, Map<String, String>> entryFieldTypes) {
        this.dataEntityType = new MainEntityType(name);
        this.fieldTypes = fieldTypes;
        this.entryFieldTypes = entryFieldTypes;
        fieldTypes.forEach((key, type) -> values.put(key, "checkbox".equals(type) ? Boolean.FALSE : null));
        entryFieldTypes.keySet().forEach(key -> entries.put(key, new ArrayList<>()));
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** Told the key of an entry whose rows were created or deleted. */
    public void setEntryChangeListener(Consumer<String> entryChangeListener) {
        this.entryChangeListener = entryChangeListener;
    }

    /** The values set so far are the starting point: no field or entry counts as changed. */
    public void clearChanges() {
        changed.clear();
    }

    public List<DynamicObject> getEntryRows(String entryKey) {
        return entries.get(entryKey);
    }

    private static Object convert(String type, Object value) {
        if (type.startsWith(BASEDATA)) {
            return value == null ? null : BusinessDataServiceHelper.loadSingle(type.substring(BASEDATA.length()), "id",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(value.toString()))});
        }
        return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object newValue = convert(fieldTypes.get(key), value);
        values.put(key, newValue);
        if (!initializing) {
            changed.add(key);
            changeListener.accept(new PropertyChangedArgs(() -> key, new ChangeData[] {new ChangeData(newValue)}));
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        Map<String, String> types = entryFieldTypes.get(entryKey);
        for (Object[] row : setter.getRows()) {
            DynamicObject entryRow = new DynamicObject();
            for (int i = 0; i < row.length; i++) {
                String field = setter.getFields().get(i);
                entryRow.set(field, convert(types.get(field), row[i]));
                if (types.get(field).startsWith(BASEDATA)) {
                    entryRow.set(field + "_id", row[i] == null ? null : Long.valueOf(row[i].toString()));
                }
            }
            entries.get(entryKey).add(entryRow);
        }
        entryChangeListener.accept(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entries.get(entryKey).clear();
        entryChangeListener.accept(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        List<DynamicObject> rows = entries.get(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entries.get(entryKey).remove(sorted[i]);
        }
        if (!initializing) {
            changed.add(entryKey);
        }
        entryChangeListener.accept(entryKey);
    }

    /** The keys of the fields and entries the user changed, comma-joined. */
    @Override
    public String getChangeDesc() {
        return String.join(", ", changed);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }
}
