/*
 * Validation helpers for contract payment and receipt plans and for project cost control. Each
 * check returns a ContractValidateResult. A true flag carries the message to show, and false with
 * empty text means the check passed. The pay direction picks both the wording (payment vs receipt)
 * and the amount field read from plan rows: payamountoftax for OUT, incomeamountoftax otherwise.
 * The amount checks compare plan rows with totals stored on the linked pmbs contract plan items.
 * The cost-control checks resolve which projects apply and then read their pmas_pro_approval rows.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;

public class ContractRelationBillValidateHelper {

    /**
     * 系统参数：按计划收付款
     */
    private static final String CHARGE_BY_PLAN = "chargebyplan";

    /**
     * 应用
     */
    private static final String APP_ID = "pmct";

    /**
     * Enforces a non-empty plan using the app-wide pmct parameter; a missing parameter is treated
     * as "false", so the check passes.
     */
    @Deprecated
    public static ContractValidateResult chargeByPlanNeedPlanEntry(
            DynamicObjectCollection contractPlanEntries, String payDirection) {
        //勾选后，合同必填收付款计划
        Object appParameter = Optional.ofNullable(
                SystemParamHelper.getAppParameter(CHARGE_BY_PLAN, APP_ID)).orElse("false");
        // Only text equal to "true", ignoring case, enables the rule; any other value disables it.
        boolean chargeByPlan = Boolean.parseBoolean(appParameter.toString());

        String msg = ResManager.loadKDString("请填写收款计划。",
                "ContractRelationBillValidateHelper_0", "pmgt-pmct-business", new Object[0]);
        // Any direction other than OUT, including null, gets the receipt wording.
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            msg = ResManager.loadKDString("请填写付款计划。",
                    "ContractRelationBillValidateHelper_1", "pmgt-pmct-business", new Object[0]);
        }
        if (chargeByPlan && contractPlanEntries.isEmpty()) {
            return new ContractValidateResult(true, msg);
        }
        return new ContractValidateResult(false, "");
    }

    /**
     * Variant driven by the contract's type instead of the app parameter. The bill must reference
     * a contract, and that contract must have a type, since both are dereferenced directly.
     */
    @Deprecated
    public static ContractValidateResult chargeByPlanNeedPlanEntry(DynamicObject bill, String entryFormId,
                                                                   String payDirection) {
        DynamicObjectCollection contractPlanEntries = bill.getDynamicObjectCollection(entryFormId);
        // Reloads the contract as pmct_contracttpl, then its type as pmct_conttype, so the enable
        // and chargebyplan flags are read from full records.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("contract").getPkValue(), "pmct_contracttpl");
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        // The rule applies only when the type is enabled and has chargebyplan set.
        boolean chargeByPlan = contractType.getBoolean("enable") && contractType.getBoolean("chargebyplan");

        String msg = ResManager.loadKDString("请填写收款计划。",
                "ContractRelationBillValidateHelper_0", "pmgt-pmct-business", new Object[0]);
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            msg = ResManager.loadKDString("请填写付款计划。",
                    "ContractRelationBillValidateHelper_1", "pmgt-pmct-business", new Object[0]);
        }
        if (chargeByPlan && contractPlanEntries.isEmpty()) {
            return new ContractValidateResult(true, msg);
        }
        return new ContractValidateResult(false, "");
    }

    /**
     * 检查收款计划/付款计划：含税金额合计数，不等于含税合同总金额，则不能提交
     * 即 收付款计划 明细分录 的 含税金额合计 = 合同 的最新含税金额。
     */
    public static ContractValidateResult checkOriginalOfTaxAmount(BigDecimal latestAmountOfTax,
                                                                  DynamicObjectCollection contractPlanEntries, String payDirection) {
        String msg = ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。",
                "ContractRelationBillValidateHelper_3", "pmgt-pmct-business", new Object[0]);
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            msg = ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。",
                    "ContractRelationBillValidateHelper_2", "pmgt-pmct-business", new Object[0]);
        }
        // The field name must match the plan entry layout for the direction; a receipt plan has no
        // payamountoftax.
        String amountIdentification = StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)
                ? "payamountoftax" : "incomeamountoftax";
        // Sums the raw row amounts. compareTo ignores scale, so a total of 150.50 matches a
        // contract amount of 150.5.
        BigDecimal totalAmount = contractPlanEntries.stream().map(entry -> entry.getBigDecimal(amountIdentification))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // An empty plan always passes, whatever the contract amount.
        if (!contractPlanEntries.isEmpty() && totalAmount.compareTo(latestAmountOfTax) != 0) {
            return new ContractValidateResult(true, msg);
        }
        return new ContractValidateResult(false, "");
    }


    /**
     * 检查收款计划/付款计划：按币种金额精度取整后的含税金额合计数，不等于含税合同总金额，则不能提交
     * 即 收付款计划 明细分录 的 含税金额合计 = 合同 的最新含税金额。
     */
    public static ContractValidateResult checkOriginalOfTaxAmount(DynamicObject currency, BigDecimal latestAmountOfTax,
                                                                  DynamicObjectCollection contractPlanEntries, String payDirection) {
        String msg = ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。",
                "ContractRelationBillValidateHelper_3", "pmgt-pmct-business", new Object[0]);
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            msg = ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。",
                    "ContractRelationBillValidateHelper_2", "pmgt-pmct-business", new Object[0]);
        }
        String amountIdentification = StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)
                ? "payamountoftax" : "incomeamountoftax";
        // Without a currency, rows are rounded to 10 decimal places.
        int amtprecision = currency != null ? currency.getInt("amtprecision") : 10;
        // Each row is rounded half-up before summing, but latestAmountOfTax is not rounded.
        // Example: precision 2 and three rows of 33.335 give 33.34 each, a total of 100.02, which
        // fails against a contract of 100.00.
        BigDecimal totalAmount = contractPlanEntries.stream().map(entry -> entry.getBigDecimal(amountIdentification).setScale(amtprecision, RoundingMode.HALF_UP))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        if (!contractPlanEntries.isEmpty() && totalAmount.compareTo(latestAmountOfTax) != 0) {
            return new ContractValidateResult(true, msg);
        }
        return new ContractValidateResult(false, "");
    }

    /**
     * 校验付款计划分录中各行的含税金额不小于关联计划项的已付款金额、已报销金额、已申请金额（含在途）。
     *
     * @param contractPayPlanEntries 付款计划分录
     * @return 校验结果
     */
    public static ContractValidateResult checkPayAmount(DynamicObjectCollection contractPayPlanEntries) {
        // Messages from every failing row collect here; a single call reports all problems instead
        // of stopping at the first.
        StringBuilder errMsg = new StringBuilder();
        //当前付款计划分录
        for (int i = 0; i < contractPayPlanEntries.size(); i++) {
            DynamicObject changePayPlanEntryObj = contractPayPlanEntries.get(i);
            BigDecimal payOfTaxAmount = changePayPlanEntryObj.getBigDecimal("payamountoftax");
            //付款计划项
            String conPayItemId = changePayPlanEntryObj.getString("conplanitemid");
            // Rows not linked to a plan item are skipped, so new rows never fail this check.
            if (StringUtils.isNotBlank(conPayItemId)) {
                DynamicObject conPayItemObj = BusinessDataServiceHelper.loadSingle(conPayItemId,
                        "pmbs_contractpayitem");
                //已报销金额（包含在途）
                BigDecimal reimbursedComAmt = conPayItemObj.getBigDecimal("reimbursedcomamt");
                //已付款金额（包含在途）
                BigDecimal paidComAmt = conPayItemObj.getBigDecimal("paidcomamt");

                // The larger of paid and reimbursed is the floor, and ties use the reimbursed
                // branch. Example: paid 80, reimbursed 50, row 60 gives the "less than paid"
                // message; paid 30, reimbursed 50, row 40 gives the "less than reimbursed"
                // message.
                if (paidComAmt.compareTo(reimbursedComAmt) > 0) {
                    //已付款金额大于已报销金额时，只校验含税金额不小于已付款金额（含在途）
                    if (payOfTaxAmount.compareTo(paidComAmt) < 0) {
                        if (StringUtils.isNotBlank(errMsg.toString())) {
                            // A newline is added only when something is already there, so messages
                            // are newline-separated with no leading blank line.
                            errMsg.append('\n');
                        }
                        // i + 1 makes the row number in the message one-based.
                        errMsg.append(String.format(ResManager.loadKDString("付款计划第%s项，含税金额小于该项已付款金额（含在途）。",
                                "ContractRelationBillValidateHelper_11", "pmgt-pmct-business", new Object[0]), i + 1));
                    }

                } else {
                    if (payOfTaxAmount.compareTo(reimbursedComAmt) < 0) {
                        if (StringUtils.isNotBlank(errMsg.toString())) {
                            errMsg.append('\n');
                        }
                        errMsg.append(String.format(ResManager.loadKDString("付款计划第%s项，含税金额小于该项已报销金额（含在途）。",
                                "ContractRelationBillValidateHelper_12", "pmgt-pmct-business", new Object[0]), i + 1));
                    }
                }
                //已申请金额（含在途）
                BigDecimal appliedComAmt = conPayItemObj.getBigDecimal("appliedcomamt");
                // The applied-amount check runs regardless of the branch above, so one row can add
                // two messages.
                if (NumberHelper.compareValue(payOfTaxAmount, appliedComAmt) < 0) {
                    if (StringUtils.isNotBlank(errMsg.toString())) {
                        errMsg.append('\n');
                    }
                    errMsg.append(String.format(ResManager.loadKDString("付款计划第%s项，含税金额小于该项已申请金额（含在途）。",
                            "ContractRelationBillValidateHelper_13", "pmgt-pmct-business", new Object[0]), i + 1));
                }
            }
        }
        // Any collected message turns the whole result into a failure carrying all of them.
        if (StringUtils.isNotBlank(errMsg.toString())) {
            return new ContractValidateResult(true, errMsg.toString());
        }
        return new ContractValidateResult(false, "");
    }

    /**
     * 校验收款计划分录中各行的含税金额不小于关联计划项的已收款金额、已申请金额（含在途）。
     *
     * @param contractPlanEntries 收款计划分录
     * @return 返回结果
     */
    public static ContractValidateResult checkCollectAmount(DynamicObjectCollection contractPlanEntries) {
        StringBuilder errMsg = new StringBuilder();
        //当前收款计划分录
        for (int i = 0; i < contractPlanEntries.size(); i++) {
            DynamicObject changeIncomePlanEntryObj = contractPlanEntries.get(i);
            BigDecimal incomeOfTaxAmount = changeIncomePlanEntryObj.getBigDecimal("incomeamountoftax");
            String conCollectItemId = changeIncomePlanEntryObj.getString("conplanitemid");
            // As with payment plans, only rows linked to a pmbs_contractcollectitem are checked.
            if (StringUtils.isNotBlank(conCollectItemId)) {
                DynamicObject conCollectItemObj = BusinessDataServiceHelper
                        .loadSingle(conCollectItemId, "pmbs_contractcollectitem");
                //已收款金额（包含在途）
                BigDecimal collectedComAmt = conCollectItemObj.getBigDecimal("collectedcomamt");
                // Receipt plans have one floor, the collected amount, compared directly with no
                // paid/reimbursed choice.
                if (incomeOfTaxAmount.compareTo(collectedComAmt) < 0) {
                    if (StringUtils.isNotBlank(errMsg.toString())) {
                        errMsg.append('\n');
                    }
                    errMsg.append(String.format(ResManager.loadKDString("收款计划第%s项，含税金额小于该项已收款金额（含在途）,不能提交，请修改数据后重新提交。",
                            "ContractRelationBillValidateHelper_6", "pmgt-pmct-business", new Object[0]), i + 1));
                }
                //已申请金额（含在途）
                BigDecimal appliedComAmt = conCollectItemObj.getBigDecimal("appliedcomamt");
                // Checked independently of the collected floor, so a row below both values yields
                // two lines.
                if (NumberHelper.compareValue(incomeOfTaxAmount, appliedComAmt) < 0) {
                    if (StringUtils.isNotBlank(errMsg.toString())) {
                        errMsg.append('\n');
                    }
                    errMsg.append(String.format(ResManager.loadKDString("收款计划第%s项，“含税金额”小于该项“已合同应收金额（含在途）”。",
                            "ContractRelationBillValidateHelper_16", "pmgt-pmct-business", new Object[0]), i + 1));
                }

            }
        }
        if (StringUtils.isNotBlank(errMsg.toString())) {
            return new ContractValidateResult(true, errMsg.toString());
        }
        return new ContractValidateResult(false, "");
    }

    /**
     * 判断收入合同分录关联的项目是否启用项目成本控制：
     * 多项目分摊时，取单据的项目，单据未填项目则取分录预算项的项目；否则取合同的项目。
     */
    public static boolean isProjectCostControl(DynamicObject bill, DynamicObject contractEntry) {
        DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
        // Reloads just multipartsettlement and project of the pmct_incontract named by the entry.
        // The entry must reference a contract, and that contract must still exist.
        contract = BusinessDataServiceHelper.loadSingle("pmct_incontract",
                "multipartsettlement,project",
                new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
        DynamicObjectCollection entryEntity = contractEntry.getDynamicObjectCollection("subentryentity");
        // An entry with no sub-rows never counts as cost-controlled, even if its project would be.
        if (entryEntity.isEmpty()) {
            return false;
        }
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        // With multi-project allocation, the bill's own project takes priority; budget-item
        // projects are consulted only when the bill has none.
        if (multipartSettlement) {
            DynamicObject project = bill.getDynamicObject("project");
            if (project != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{
                        new QFilter("pro", "=", project.getPkValue())
                });
                // Only the first approval row returned for the project is consulted.
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            } else {
                // Collects the distinct project ids of budget items. Rows missing a budget item,
                // or whose item has no project, are skipped.
                Set<Object> proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    if (budgetItem == null) {
                        continue;
                    }
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    if (budgetProject == null) {
                        continue;
                    }
                    proIdSet.add(budgetProject.getPkValue());
                }
                // If no row yielded a project, the "in" filter gets an empty set and the loop
                // below then finds nothing to accept.
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{
                        new QFilter("pro", "in", proIdSet)
                });
                // One controlled project among the collected ones is enough to return true.
                for (DynamicObject proApp : proApps) {
                    boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                    if (projectCostControl) {
                        return true;
                    }
                }
            }
        } else {
            // Without allocation, only the contract's project matters; a contract with no project
            // returns false.
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{
                        new QFilter("pro", "=", contPro.getPkValue())
                });
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断支出合同分录关联的项目是否启用项目成本控制：
     * 多项目分摊时，取单据的项目，单据未填项目则取分录预算项的项目；否则取合同的项目。
     */
    public static boolean isProjectCostControlByOut(DynamicObject bill, DynamicObject contractEntry) {
        DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
        // Same resolution as isProjectCostControl, but the contract entry is reloaded as
        // pmct_outcontract.
        contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract",
                "multipartsettlement,project",
                new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
        DynamicObjectCollection entryEntity = contractEntry.getDynamicObjectCollection("subentryentity");
        if (entryEntity.isEmpty()) {
            return false;
        }
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        //是否多项目分摊
        if (multipartSettlement) {
            //取本单据的项目进行校验
            DynamicObject project = bill.getDynamicObject("project");
            if (project != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{
                        new QFilter("pro", "=", project.getPkValue())
                });
                // As in the income variant, only the first approval row for the bill's project
                // decides.
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            } else {
                //单据未填项目时，取分录预算项的项目进行校验
                Set<Object> proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    if (budgetItem == null) {
                        continue;
                    }
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    if (budgetProject == null) {
                        continue;
                    }
                    proIdSet.add(budgetProject.getPkValue());
                }
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{
                        new QFilter("pro", "in", proIdSet)
                });
                // Returns true as soon as any approval row for the budget-item projects has cost
                // control enabled.
                for (DynamicObject proApp : proApps) {
                    boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                    if (projectCostControl) {
                        return true;
                    }
                }
            }
        } else {
            //合同的项目
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{
                        new QFilter("pro", "=", contPro.getPkValue())
                });
                // If the contract has a project but no approval row, the result falls through to
                // false.
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            }
        }
        return false;
    }

}
