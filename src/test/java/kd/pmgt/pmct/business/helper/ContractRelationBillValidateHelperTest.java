/*
 * Tests the plan and cost-control checks: a plan required when charging by plan (by app parameter
 * and by contract type), the plan total against the taxed amount (plain and rounded), the floors of
 * payment and receipt plan rows, and project cost control for income and spend contract entries.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.parameter.AppParameterService;
import kd.pmgt.pmct.business.StoreTestBase;
import kd.pmgt.pmct.business.model.ContractValidateResult;

public class ContractRelationBillValidateHelperTest extends StoreTestBase {

    /**
     * Both constants are the messages for direction "out", which names the payment plan.
     */
    private static final String PAY_PLAN_MISSING = "请填写付款计划。";
    private static final String TOTAL_NOT_EQUAL = "提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。";

    /**
     * chargebyplan is reset after each test so that a value set in one test does not reach the
     * next.
     */
    @After
    public void unsetChargeByPlan() {
        AppParameterService.setAppParameter("pmct", "chargebyplan", null);
    }

    /**
     * The rows are added to the planentry of an unsaved spend contract. amountField picks which
     * amount field is set, and passing no amounts gives an empty collection.
     */
    private static DynamicObjectCollection plan(String amountField, String... amounts) {
        DynamicObjectCollection plan = object("pmct_outcontract").getDynamicObjectCollection("planentry");
        for (String value : amounts) {
            plan.addNew().set(amountField, amount(value));
        }
        return plan;
    }

    /**
     * Both the flag and the message are compared. A passing check is expected to carry the empty
     * string, not null.
     */
    private static void assertResult(boolean error, String message, ContractValidateResult result) {
        assertEquals(error, result.isError());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void chargeByPlanAppParameterRequiresAPlan() {
        // With the app parameter unset, an empty plan passes.
        DynamicObjectCollection empty = plan("payamountoftax");
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(empty, "out"));

        // The parameter is stored as the text "true". With it set, an empty plan fails with a
        // message that depends on the direction, while a plan with one row passes.
        AppParameterService.setAppParameter("pmct", "chargebyplan", "true");
        assertResult(true, PAY_PLAN_MISSING, ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(empty, "out"));
        assertResult(true, "请填写收款计划。", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(empty, "in"));
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(plan("payamountoftax", "1"), "out"));
    }

    @Test
    public void chargeByPlanContractTypeRequiresAPlanOnlyWhenEnabled() {
        // Both types charge by plan, but only the first is enabled.
        DynamicObject charging = save("pmct_conttype", "enable", true, "chargebyplan", true);
        DynamicObject disabled = save("pmct_conttype", "enable", false, "chargebyplan", true);
        // The bill's contract is an income contract with the enabled type. otherBill's contract is
        // a spend contract with the disabled type. The entry name and the direction ("out") are
        // passed in, so the payment message is expected even for the income contract.
        DynamicObject bill = object("pmct_inaddagreement", "contract", save("pmct_incontract", "contracttype", charging));
        DynamicObject otherBill = object("pmct_inaddagreement", "contract", save("pmct_outcontract", "contracttype", disabled));

        assertResult(true, PAY_PLAN_MISSING, ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(bill, "payplanentry", "out"));
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(otherBill, "payplanentry", "out"));
        // Adding one row to payplanentry is enough to clear the error.
        bill.getDynamicObjectCollection("payplanentry").addNew();
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(bill, "payplanentry", "out"));
    }

    @Test
    public void planTotalMustEqualTheTaxedAmount() {
        // 100.25 + 50.25 = 150.50, which is accepted against 150.5 despite the different scale and
        // rejected against 150. The empty plan is accepted against 150, so an empty plan is not
        // compared with the amount.
        DynamicObjectCollection plan = plan("payamountoftax", "100.25", "50.25");
        assertResult(false, "", ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(amount("150.5"), plan, "out"));
        assertResult(true, TOTAL_NOT_EQUAL, ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(amount("150"), plan, "out"));
        assertResult(false, "", ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(amount("150"), plan("payamountoftax"), "out"));
        assertResult(true, "提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。",
                ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(amount("150.5"), plan, "in"));
    }

    @Test
    public void roundedPlanTotalRoundsEachRowByCurrencyPrecision() {
        // With a currency precision of 2, each 33.335 row rounds to 33.34, giving 100.02. That
        // total equals 100.02 but not 100.
        DynamicObject currency = object("bd_currency", "amtprecision", 2);
        DynamicObjectCollection plan = plan("incomeamountoftax", "33.335", "33.335", "33.335");
        assertResult(false, "", ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(currency, amount("100.02"), plan, "in"));
        assertTrue(ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(currency, amount("100"), plan, "in").isError());
        // With no currency nothing is rounded: 3 × 33.335 = 100.005.
        assertResult(false, "", ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(null, amount("100.005"), plan, "in"));
    }

    @Test
    public void payPlanRowsMayNotFallBelowTheHigherOfPaidAndReimbursedNorBelowApplied() {
        DynamicObjectCollection plan = plan("payamountoftax", "60", "40", "60", "0", "80");
        // Each item is {paid, reimbursed, applied}. Row 1: 60 < paid 80 gives the paid message.
        // Row 2: 40 < reimbursed 50 (paid 30) gives the reimbursed message. Row 3: 60 ≥ 50 on both
        // but < applied 70 gives the applied message. Row 4 has no item. Row 5: 80 equals paid and
        // applied, so it passes.
        Object[][] items = {{"80", "50", "0"}, {"30", "50", "0"}, {"50", "50", "70"}, null, {"80", "50", "80"}};
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                // The item id is set here as its string form, while the receipt test sets the pk
                // object. Both are expected to find the item.
                plan.get(i).set("conplanitemid", save("pmbs_contractpayitem", "paidcomamt", amount((String) items[i][0]),
                        "reimbursedcomamt", amount((String) items[i][1]), "appliedcomamt", amount((String) items[i][2])).getString("id"));
            }
        }
        assertResult(true, "付款计划第1项，含税金额小于该项已付款金额（含在途）。\n"
                        + "付款计划第2项，含税金额小于该项已报销金额（含在途）。\n"
                        + "付款计划第3项，含税金额小于该项已申请金额（含在途）。",
                ContractRelationBillValidateHelper.checkPayAmount(plan));

        // Only row 5 remains. Its amount of 80, equal to the paid and applied amounts, passes.
        plan.subList(0, 4).clear();
        assertResult(false, "", ContractRelationBillValidateHelper.checkPayAmount(plan));
    }

    @Test
    public void receiptPlanRowsMayNotFallBelowCollectedNorApplied() {
        // Row 1: 90 is below collected 100 and below applied 120, so two messages for the same row
        // are expected, collected first. Row 2: 50 equals collected 50 and has no applied amount
        // set.
        DynamicObjectCollection plan = plan("incomeamountoftax", "90", "50");
        plan.get(0).set("conplanitemid", save("pmbs_contractcollectitem", "collectedcomamt", amount("100"),
                "appliedcomamt", amount("120")).getPkValue());
        plan.get(1).set("conplanitemid", save("pmbs_contractcollectitem", "collectedcomamt", amount("50")).getPkValue());

        assertResult(true, "收款计划第1项，含税金额小于该项已收款金额（含在途）,不能提交，请修改数据后重新提交。\n"
                        + "收款计划第1项，“含税金额”小于该项“已合同应收金额（含在途）”。",
                ContractRelationBillValidateHelper.checkCollectAmount(plan));
        // Once row 1 is removed, the remaining row passes.
        plan.remove(0);
        assertResult(false, "", ContractRelationBillValidateHelper.checkCollectAmount(plan));
    }

    /**
     * Each budget project adds one subentryentity row whose budgetitem is a new, unsaved budget
     * item of that project. A null project gives a row with a null budgetitem.
     */
    private static DynamicObject contractEntry(DynamicObject contract, DynamicObject... budgetProjects) {
        DynamicObject entry = object("entryentity", "entrycontract", contract);
        for (DynamicObject project : budgetProjects) {
            entry.getDynamicObjectCollection("subentryentity").addNew()
                    .set("budgetitem", project == null ? null : object("pmas_budgetitem", "project", project));
        }
        return entry;
    }

    @Test
    public void projectCostControlFollowsTheBillTheBudgetItemsOrTheContractProject() {
        // One project has cost control switched on by its approval and the other has it off.
        DynamicObject controlled = save("pmas_project");
        DynamicObject free = save("pmas_project");
        save("pmas_pro_approval", "pro", controlled, "projectcostcontrol", true);
        save("pmas_pro_approval", "pro", free, "projectcostcontrol", false);
        DynamicObject multi = save("pmct_incontract", "multipartsettlement", true, "project", free);
        DynamicObject single = save("pmct_incontract", "project", controlled);
        DynamicObject bill = object("pmct_incomeapply");

        // The single contract's project is controlled. The result is true when the entry has one
        // subentry row, even with a null budget item, and false with no subentry rows.
        assertTrue(ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntry(single, (DynamicObject) null)));
        assertFalse(ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntry(single)));
        // For the multi-part contract, the budget items' projects decide: one controlled item
        // makes it true. Only free or null items give false, and the contract's own free project
        // is not enough.
        assertTrue(ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntry(multi, null, free, controlled)));
        assertFalse(ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntry(multi, null, free)));
        assertFalse(ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntry(multi, (DynamicObject) null)));
        // Once the bill has a project, that project decides: controlled with a free item gives
        // true, and free with a controlled item gives false.
        bill.set("project", controlled);
        assertTrue(ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntry(multi, free)));
        bill.set("project", free);
        assertFalse(ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntry(multi, controlled)));
    }

    @Test
    public void projectCostControlByOutReadsTheSpendContract() {
        DynamicObject controlled = save("pmas_project");
        save("pmas_pro_approval", "pro", controlled, "projectcostcontrol", true);
        DynamicObject contract = save("pmct_outcontract", "project", controlled);
        DynamicObject multi = save("pmct_outcontract", "multipartsettlement", true);
        DynamicObject bill = object("pmct_paymentapply");

        // The spend contract's own controlled project gives true with only a null budget item. The
        // multi-part contract with no project gives true through its controlled budget item. A
        // plain spend contract with no project gives false even with a controlled budget item.
        assertTrue(ContractRelationBillValidateHelper.isProjectCostControlByOut(bill, contractEntry(contract, (DynamicObject) null)));
        assertTrue(ContractRelationBillValidateHelper.isProjectCostControlByOut(bill, contractEntry(multi, controlled)));
        assertFalse(ContractRelationBillValidateHelper.isProjectCostControlByOut(bill, contractEntry(save("pmct_outcontract"), controlled)));
    }
}
