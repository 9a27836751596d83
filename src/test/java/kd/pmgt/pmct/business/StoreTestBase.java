/*
 * Base of the module's tests: empties the host stand-in's store before each test and saves records
 * the way the host would, through SaveServiceHelper.
 */
package kd.pmgt.pmct.business;

import java.math.BigDecimal;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class StoreTestBase {

    @Before
    public void emptyStore() {
        MemoryStore.clear();
    }

    /** A new, unsaved object of the entity with the given field/value pairs. */
    protected static DynamicObject object(String entityName, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    protected static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    protected static DynamicObject save(String entityName, Object... fieldValues) {
        return save(object(entityName, fieldValues));
    }

    protected static DynamicObject load(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    protected static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    /** A view that keeps the last notifications shown on it. */
    public static class RecordingView implements IFormView {
        public String error;
        public String tip;

        @Override
        public void showErrorNotification(String message) {
            error = message;
        }

        @Override
        public void showTipNotification(String message) {
            tip = message;
        }
    }
}
