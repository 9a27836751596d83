/*
 * Contract helpers shared by the project-management modules: contract invoice totals for one
 * invoice, the invoice seller parameter, and the suppliers of a business partner.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

public class ContractHelper {

    /**
     * Reloads the contract and, for "audit", adds the invoice's amounts to its invoice totals; any
     * other operation subtracts them. The contract is saved.
     */
    public static void updateContractInvoiceAmount(DynamicObject contract, DynamicObject invoice, String operation) {
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");
        BigDecimal amount = invoice.getBigDecimal("totalamount");
        BigDecimal amountOfTax = invoice.getBigDecimal("totaloftaxamount");
        if (!"audit".equals(operation)) {
            amount = amount.negate();
            amountOfTax = amountOfTax.negate();
        }
        contract.set("totalinvoiceamount", contract.getBigDecimal("totalinvoiceamount").add(amount));
        contract.set("totalinvoiceoftaxamount", contract.getBigDecimal("totalinvoiceoftaxamount").add(amountOfTax));
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    /**
     * 发票销售方校验参数
     */
    public static String getInvoiceSellerParam() {
        Object param = SystemParamHelper.getAppParameter("invoiceseller", "pmct");
        return param == null ? null : param.toString();
    }

    public static DynamicObject[] getSuppliers(Object bizPartnerId) {
        return BusinessDataServiceHelper.load("bd_supplier", "name,tx_register_no",
                new QFilter[]{new QFilter("bizpartner", "=", bizPartnerId)});
    }

    public static DynamicObject[] getSuppliers(Object bizPartnerId, Long orgId) {
        return BusinessDataServiceHelper.load("bd_supplier", "name,tx_register_no",
                new QFilter[]{new QFilter("bizpartner", "=", bizPartnerId), new QFilter("createorg", "=", orgId)});
    }
}
