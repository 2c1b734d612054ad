/* Stand-in for the platform's data model of a page, as its plugin sees it. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    void beginInit();

    void endInit();

    void deleteEntryData(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    String getChangeDesc();

    MainEntityType getDataEntityType();
}
