/*
 * Tests the contract amount-change log: a record is created from the caller's map, stamped with
 * the current user and time, and purged once older than one year.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.business.StoreTestBase;

public class ContractAmtUpdateRecordsHelperTest extends StoreTestBase {

    /**
     * An empty filter array loads every record of the entity.
     */
    private static DynamicObject[] records() {
        return BusinessDataServiceHelper.load("pmct_conupdaterecord", "id", new QFilter[0]);
    }

    @Test
    public void createSavesOneRecordFromTheMapWithUserTimeAndDefaultCurrency() {
        // The current user is set before the create call, because the record's opuser is expected
        // to be this id, 42.
        RequestContext.get().setCurrUserId(42L);
        // An entity object whose id is "pmct_outcontract" is saved so that the record's billcode
        // can reference it. Its pk is compared at the assertion below.
        save("bos_entityobject", "id", "pmct_outcontract");
        Map<String, Object> params = new HashMap<>();
        params.put("bizBill", "pmct_outcontract");
        params.put("billNumber", "HT-001");
        // The contract is given as a bare Long. The record's contract reference is expected to
        // carry id 7.
        params.put("contract", 7L);
        params.put("amount", amount("150.50"));
        params.put("amounttype", "totaloftaxamount");
        params.put("calculationtype", "add");

        ContractAmtUpdateRecordsHelper.createConAmtUpdateRecords(params);

        DynamicObject[] records = records();
        assertEquals(1, records.length);
        DynamicObject record = records[0];
        assertEquals("pmct_outcontract", record.getDynamicObject("billcode").getPkValue());
        assertEquals("HT-001", record.getString("billnumber"));
        assertEquals(7L, record.getDynamicObject("contract").getLong("id"));
        assertEquals(amount("150.50"), record.getBigDecimal("amount"));
        // The map has no currency key, yet a currency with id 1 is expected.
        assertEquals(1L, record.getDynamicObject("currency").getLong("id"));
        assertEquals("totaloftaxamount", record.getString("amounttype"));
        assertEquals("add", record.getString("calculationtype"));
        assertEquals(42L, record.getLong("opuser"));
        assertNotNull(record.get("updatetime"));
        // The map has no billId key, so billid is expected to stay null.
        assertNull(record.get("billid"));
    }

    @Test
    public void deletePurgesOnlyRecordsOlderThanOneYear() {
        // The cutoff is one year before today. The record one day older is expected to be purged
        // and the record exactly at the cutoff to be kept, so the boundary day survives.
        LocalDate cutoff = LocalDate.now().minusYears(1);
        save("pmct_conupdaterecord", "updatetime", date(cutoff.minusDays(1)));
        DynamicObject kept = save("pmct_conupdaterecord", "updatetime", date(cutoff));

        ContractAmtUpdateRecordsHelper.deleteConAmtUpdateRecords();

        DynamicObject[] records = records();
        assertEquals(1, records.length);
        assertEquals(kept.getPkValue(), records[0].getPkValue());
    }

    /**
     * Converts the day to midnight in the system default zone, the same zone that LocalDate.now
     * uses for the cutoff.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
