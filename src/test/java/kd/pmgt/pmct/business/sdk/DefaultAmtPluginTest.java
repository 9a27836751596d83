/*
 * Tests the two default-amount plug-ins through their interfaces, and the settled, received and
 * paid amounts they rest on (MultiSettleAmtService, InComeUtils): audited bills only, by period,
 * org, contract project and supplier.
 */
package kd.pmgt.pmct.business.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.business.StoreTestBase;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.business.sdk.Interface.IIncomeApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.sdk.Interface.IPaymentApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.sdk.impl.IncomeApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.business.sdk.impl.PaymentApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.common.utils.InComeUtils;

/**
 * Builds audited settlements and apply bills in the store and checks the default amounts that the
 * income and payment plug-ins return for two kinds of contract. A contract with
 * multipartsettlement and multipaytype separatepay is summed from the bills, while other contracts
 * use their total fields or unfiltered sums. A plug-in that overrides nothing returns zero. The
 * last case places bills that each differ from the match in exactly one of org, project, supplier,
 * date or status, with amounts in distinct powers of ten, so each expected sum shows which filters
 * a method applies.
 */
public class DefaultAmtPluginTest extends StoreTestBase {

    /**
     * Unsaved objects that carry only an id, used as filter values for org 1, project 2 and
     * supplier 3.
     */
    private final DynamicObject org = object("bos_org", "id", 1L);
    private final DynamicObject project = object("pmas_project", "id", 2L);
    private final DynamicObject supplier = object("bd_supplier", "id", 3L);

    private static DynamicObject settle(DynamicObject contract, String direction, DynamicObject org, DynamicObject project,
                                        DynamicObject supplier, String amount) {
        // Audited (status C) settlement dated one second after the epoch, so it falls before a
        // period ending at 5000 ms.
        return save("pmct_contractsettle", "contract", contract, "paydirection", direction, "billstatus", "C",
                "org", org, "project", project, "supplier", supplier, "settleoftaxamount", amount(amount), "bizdate", new Date(1000L));
    }

    private static DynamicObject apply(String entityName, DynamicObject org, DynamicObject contract, DynamicObject project,
                                       DynamicObject supplier, String amount) {
        // Audited apply bill with one entry row; the contract, project, supplier and amount live
        // on the row, and the org is on the header.
        DynamicObject bill = object(entityName, "org", org, "billstatus", "C", "bizdate", new Date(1000L));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrycontract", contract);
        row.set("contpro", project);
        row.set("supplier", supplier);
        row.set("applyoftaxamount", amount(amount));
        return save(bill);
    }

    @Test
    public void incomePluginGivesSettledMinusReceivedInBothBranches() {
        DynamicObject multi = save("pmct_incontract", "multipartsettlement", true, "multipaytype", "separatepay");
        settle(multi, "in", org, project, null, "1000");
        apply("pmct_incomeapply", org, multi, project, null, "400");
        DynamicObject plain = save("pmct_incontract", "totalsettleoftaxamount", amount("500"), "totalrealoftaxamount", amount("700"));
        IIncomeApplySetDefaultAmtPlugin plugin = new IncomeApplySetDefaultAmtPlugin();

        // An unsaved object carrying only the id of multi is passed, so the plug-in must read the
        // multi-settlement flags from the store; 1000 settled - 400 received = 600.
        assertEquals(amount("600"), plugin.setDefaultApplyOfTaxAmount(org, null, object("pmct_incontract", "id", multi.getPkValue()), project, 0));
        // Here the stored totals give 500 - 700 = -200, and the negative result is returned as is.
        assertEquals(amount("-200"), plugin.setDefaultApplyOfTaxAmount(org, null, plain, project, 0));
    }

    @Test
    public void paymentPluginGivesSettledMinusPaidInBothBranches() {
        DynamicObject multi = save("pmct_outcontract", "multipartsettlement", true, "multipaytype", "separatepay");
        settle(multi, "out", org, project, supplier, "1000");
        apply("pmct_paymentapply", org, multi, project, supplier, "250");
        DynamicObject plain = save("pmct_outcontract", "multipartsettlement", true, "multipaytype", "other");
        settle(plain, "out", null, null, supplier, "800");
        apply("pmct_paymentapply", org, plain, null, supplier, "1000");
        IPaymentApplySetDefaultAmtPlugin plugin = new PaymentApplySetDefaultAmtPlugin();

        // Separate pay counts bills of the same org, project and supplier: 1000 - 250 = 750.
        assertEquals(amount("750"), plugin.setDefaultTotalSettleAndUnRealPayAmount(org, null, multi, project, 0, supplier));
        // Under multipaytype other, the settlement saved without org or project still counts,
        // giving 800 - 1000 = -200.
        assertEquals(amount("-200"), plugin.setDefaultTotalSettleAndUnRealPayAmount(org, null, plain, project, 0, supplier));
    }

    @Test
    public void pluginsThatOverrideNothingAnswerZero() {
        DynamicObject contract = save("pmct_incontract", "totalsettleoftaxamount", amount("10"));
        // Anonymous implementations inherit the interface defaults, which return zero even though
        // the contract has a settled total of 10.
        assertEquals(BigDecimal.ZERO, new IIncomeApplySetDefaultAmtPlugin() { }.setDefaultApplyOfTaxAmount(org, null, contract, project, 0));
        assertEquals(BigDecimal.ZERO, new IPaymentApplySetDefaultAmtPlugin() { }
                .setDefaultTotalSettleAndUnRealPayAmount(org, null, contract, project, 0, supplier));
    }

    @Test
    public void amountsCountAuditedBillsUpToThePeriodEndOfTheOrgProjectAndSupplier() {
        DynamicObject contract = save("pmct_outcontract");
        DynamicObject otherOrg = save("bos_org");
        DynamicObject otherProject = save("pmas_project");
        DynamicObject otherSupplier = save("bd_supplier");
        settle(contract, "out", org, project, supplier, "1");
        settle(contract, "out", org, project, otherSupplier, "10");
        settle(contract, "out", org, otherProject, supplier, "100");
        settle(contract, "out", otherOrg, project, supplier, "1000");
        // Dated 9000 ms, after the period end of 5000 ms, so only queries without a period count
        // it.
        resave(settle(contract, "out", org, project, supplier, "10000"), "bizdate", new Date(9000L));
        // Saved with billstatus A, so no sum includes it.
        resave(settle(contract, "out", org, project, supplier, "100000"), "billstatus", "A");
        apply("pmct_paymentapply", org, contract, project, supplier, "1");
        apply("pmct_paymentapply", org, contract, project, otherSupplier, "10");
        apply("pmct_paymentapply", org, contract, otherProject, supplier, "100");
        apply("pmct_paymentapply", otherOrg, contract, project, supplier, "1000");
        resave(apply("pmct_paymentapply", org, contract, project, supplier, "10000"), "bizdate", new Date(9000L));
        resave(apply("pmct_paymentapply", org, contract, project, supplier, "100000"), "billstatus", "A");
        // An income apply with a different supplier; only the income total counts it.
        apply("pmct_incomeapply", org, contract, project, otherSupplier, "5");
        DynamicObject period = object("bd_period", "enddate", new Date(5000L));
        MultiSettleAmtService multi = new MultiSettleAmtService();
        InComeUtils utils = new InComeUtils();

        // With a period and a supplier, only the bill that matches on everything counts: 1.
        assertEquals(amount("1"), multi.getMultiSettleAmount(org, project, contract, period, supplier));
        // Without a period or supplier, org and project still filter: 1 + 10 + 10000 = 10011.
        assertEquals(amount("10011"), multi.getMultiSettleAmount(org, project, contract, null, null));
        assertEquals(amount("1"), multi.getMultiPayAmount(org, project, contract, period, supplier));
        assertEquals(amount("10011"), multi.getMultiPayAmount(org, project, contract, null, null));
        // The income amount takes no supplier, so the income apply of 5 counts, and payment
        // applies do not.
        assertEquals(amount("5"), multi.getMultiIncomeAmount(org, project, contract, period));
        // This utility filters by contract, period and supplier but not by org or project: 1 + 100
        // + 1000 = 1101.
        assertEquals(amount("1101"), utils.totalsettleoftaxamount(contract, period, supplier));
        assertEquals(amount("1101"), utils.totalrealoftaxamount(contract, period, supplier));
        // The value mapped to the contract by queryConSettlements, with no period or supplier,
        // sums every audited settlement: 1 + 10 + 100 + 1000 + 10000 = 11111.
        assertEquals(amount("11111"), utils.totalsettleoftaxamount(
                utils.queryConSettlements(Collections.singleton(contract.getPkValue()), "out").get(contract.getPkValue()), null, null));
        // The contract has no settlements with direction in, so the map is empty.
        assertTrue(utils.queryConSettlements(Collections.singleton(contract.getPkValue()), "in").isEmpty());
    }

    /**
     * Changes one field on an already saved object and saves it again.
     */
    private static void resave(DynamicObject object, String field, Object value) {
        object.set(field, value);
        save(object);
    }
}
