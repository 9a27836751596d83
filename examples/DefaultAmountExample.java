/*
 * Example of the host's part for the two default-amount plug-ins: saves an income and a spend
 * contract, once as multi-part separate-pay (with audited settlements and apply bills for one
 * contract project) and once plain, then calls each plug-in through its interface as an apply
 * bill's form would, and prints the amounts.
 */
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.business.sdk.Interface.IIncomeApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.sdk.Interface.IPaymentApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.sdk.impl.IncomeApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.sdk.impl.PaymentApplySetDefaultAmtPlugin;

/**
 * The records are saved in dependency order: the org, project and supplier come first because the
 * later settlements and apply bills hold references to them.
 */
public class DefaultAmountExample {

    public static void main(String[] args) {
        DynamicObject org = save("bos_org", "name", "Org A");
        DynamicObject project = save("pmas_project", "name", "Project A");
        DynamicObject supplier = save("bd_supplier", "name", "Supplier A");

        // This contract is flagged multi-part with separatepay. Its settlement is audited ("C"),
        // has direction "in" and uses the same org and project, so
        // MultiSettleAmtService.getMultiSettleAmount for this org and project counts it: 1000
        // settled.
        DynamicObject multiIn = save("pmct_incontract", "multipartsettlement", true, "multipaytype", "separatepay");
        save("pmct_contractsettle", "contract", multiIn, "paydirection", "in", "billstatus", "C", "org", org,
                "project", project, "settleoftaxamount", new BigDecimal("1000"));
        // The apply bill has one audited row of 300 for this contract and project. Its supplier is
        // null, which getMultiIncomeAmount does not filter on, so the received amount for this org
        // and project is 300.
        saveApply("pmct_incomeapply", org, multiIn, project, null, "300");
        // This plain contract carries its settled and paid totals as fields. No settlement or
        // apply bill is saved for it.
        DynamicObject plainIn = save("pmct_incontract", "totalsettleoftaxamount", new BigDecimal("800"),
                "totalrealoftaxamount", new BigDecimal("500"));

        IIncomeApplySetDefaultAmtPlugin income = new IncomeApplySetDefaultAmtPlugin();
        System.out.println("income, multi-part separate-pay: " + income.setDefaultApplyOfTaxAmount(org, null, multiIn, project, 0));
        System.out.println("income, plain: " + income.setDefaultApplyOfTaxAmount(org, null, plainIn, project, 0));

        DynamicObject multiOut = save("pmct_outcontract", "multipartsettlement", true, "multipaytype", "separatepay");
        // The supplier is set on this settlement because a supplier-limited sum keeps only rows
        // whose supplier pk matches. With this supplier, the settled amount is 900.
        save("pmct_contractsettle", "contract", multiOut, "paydirection", "out", "billstatus", "C", "org", org,
                "project", project, "supplier", supplier, "settleoftaxamount", new BigDecimal("900"));
        // This is the payment side of the multi-part case. getMultiPayAmount with this org,
        // project and supplier sums the one row: 250.
        saveApply("pmct_paymentapply", org, multiOut, project, supplier, "250");
        // The plain spend contract is saved with no fields. Its amounts exist only in the audited
        // out settlement of 700, which has no org or project, and the payment apply of 200.
        // InComeUtils.totalsettleoftaxamount(contract, null, supplier) gives 700 and
        // totalrealoftaxamount gives 200, because neither of them filters by org.
        DynamicObject plainOut = save("pmct_outcontract");
        save("pmct_contractsettle", "contract", plainOut, "paydirection", "out", "billstatus", "C",
                "supplier", supplier, "settleoftaxamount", new BigDecimal("700"));
        saveApply("pmct_paymentapply", org, plainOut, project, supplier, "200");

        IPaymentApplySetDefaultAmtPlugin payment = new PaymentApplySetDefaultAmtPlugin();
        System.out.println("payment, multi-part separate-pay: "
                + payment.setDefaultTotalSettleAndUnRealPayAmount(org, null, multiOut, project, 0, supplier));
        System.out.println("payment, plain: "
                + payment.setDefaultTotalSettleAndUnRealPayAmount(org, null, plainOut, project, 0, supplier));
    }

    /**
     * fieldValues alternate a field name and its value. An odd count throws
     * ArrayIndexOutOfBoundsException at i + 1, and a non-String name throws ClassCastException.
     * The saved object is returned so that later records can reference it.
     */
    private static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static void saveApply(String entityName, DynamicObject org, DynamicObject contract, DynamicObject project,
                                  DynamicObject supplier, String amount) {
        // No bizdate is set on the bill. InComeUtils.inPeriod drops a bill without a bizdate only
        // when a period is passed.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        bill.set("org", org);
        bill.set("billstatus", "C");
        // Each bill gets exactly one entryentity row, and it is that row's entrycontract, contpro
        // and supplier that the apply sums match on.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrycontract", contract);
        row.set("contpro", project);
        row.set("supplier", supplier);
        // The amount is parsed from text. A non-numeric string throws NumberFormatException before
        // anything is saved.
        row.set("applyoftaxamount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
