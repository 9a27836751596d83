/*
 * Keeps a log of contract amount changes in pmct_conupdaterecord. createConAmtUpdateRecords builds
 * one new record from a caller-supplied parameter map. It stamps the record with the current time
 * and user, then saves it straight away. deleteConAmtUpdateRecords purges records older than one
 * year, using the same updatetime field that creation stamps.
 */
package kd.pmgt.pmct.business.helper;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同金额变更记录
 */
public class ContractAmtUpdateRecordsHelper {

    private static final Log logger = LogFactory.getLog(ContractEditHelper.class);

    /**
     * Copies only keys whose values are non-null, so absent keys leave the record's defaults in
     * place; currency is the one field that gets an explicit fallback.
     */
    public static void createConAmtUpdateRecords(Map<String, Object> paramsMap) {
        Object bizBill = paramsMap.get("bizBill");
        Object billId = paramsMap.get("billid");
        Object billNumber = paramsMap.get("billNumber");
        Object contract = paramsMap.get("contract");
        Object amount = paramsMap.get("amount");
        Object currency = paramsMap.get("currency");
        Object amountType = paramsMap.get("amounttype");
        Object calculationType = paramsMap.get("calculationtype");

        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_conupdaterecord");
        DynamicObject record = new DynamicObject(dt);
        if (bizBill != null) {
            logger.info("业务单据：{}", bizBill);
            // bizBill is used as the key of a bos_entityobject, read through the cache, and stored
            // as the billcode reference.
            DynamicObject entityObj = BusinessDataServiceHelper.loadSingleFromCache(
                    bizBill, "bos_entityobject");
            record.set("billcode", entityObj);
        }
        if (billId != null) {
            record.set("billid", billId);
        }
        if (billNumber != null) {
            record.set("billnumber", billNumber);
        }
        if (contract != null) {
            record.set("contract", contract);
        }
        if (amount != null) {
            record.set("amount", amount);
        }
        if (currency != null) {
            record.set("currency", currency);
        } else {
            record.set("currency", 1L);
        }
        if (amountType != null) {
            record.set("amountType", amountType);
        }
        if (calculationType != null) {
            record.set("calculationType", calculationType);
        }
        // updatetime set here is the field the purge below filters on, so every saved record
        // becomes eligible for deletion one year later.
        record.set("updatetime", new Date());
        record.set("opuser", RequestContext.get().getCurrUserId());
        // Each call saves immediately as a single-record batch; nothing is buffered across calls.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    public static void deleteConAmtUpdateRecords() {
        // The cutoff is today's date minus one year in the server's default time zone. Records
        // with updatetime strictly before that date are deleted.
        LocalDate now = LocalDate.now();
        LocalDate oneYearAgo = now.minusYears(1);
        QFilter qFilter = new QFilter("updatetime", "<", oneYearAgo);
        DeleteServiceHelper.delete("pmct_conupdaterecord", new QFilter[]{qFilter});
    }

}
