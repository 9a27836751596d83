/*
 * Settled and paid totals of contracts. Only audited bills count; a period keeps the bills whose
 * bizdate is on or before the period's enddate, and a supplier keeps that supplier's settlements
 * or rows. A null period or supplier limits nothing.
 */
package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class InComeUtils {

    /**
     * 合同的结算单（已审核），按合同id分组
     */
    public Map<Object, List<DynamicObject>> queryConSettlements(Set<Object> contractIds, String payDirection) {
        QFilter filter = new QFilter("contract", "in", contractIds);
        filter.and("paydirection", "=", payDirection);
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] settlements = BusinessDataServiceHelper.load("pmct_contractsettle",
                "contract,bizdate,supplier,settleoftaxamount", new QFilter[]{filter});
        return Arrays.stream(settlements).collect(Collectors.groupingBy(s -> s.getDynamicObject("contract").getPkValue()));
    }

    /**
     * 累计结算金额：结算单的含税结算金额合计
     */
    public BigDecimal totalsettleoftaxamount(List<DynamicObject> settlements, DynamicObject period, DynamicObject supplier) {
        return settlements.stream()
                .filter(s -> inPeriod(s, period) && isSame(s.getDynamicObject("supplier"), supplier))
                .map(s -> s.getBigDecimal("settleoftaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal totalsettleoftaxamount(DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        return totalsettleoftaxamount(Arrays.asList(BusinessDataServiceHelper.load("pmct_contractsettle",
                "bizdate,supplier,settleoftaxamount", new QFilter[]{filter})), period, supplier);
    }

    /**
     * 累计付款金额：已审核付款申请单分录的含税申请金额合计
     */
    public BigDecimal totalrealoftaxamount(DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        return sumApplyOfTaxAmount("pmct_paymentapply", null, contract, null, period, supplier);
    }

    /**
     * Sums applyoftaxamount over the entryentity rows of the audited apply bills (of the org, when
     * one is given) whose entrycontract is the contract and whose contpro and supplier are the
     * given ones; a null contract project or supplier limits nothing.
     */
    public static BigDecimal sumApplyOfTaxAmount(String billEntity, DynamicObject org, DynamicObject contract,
                                                 DynamicObject contPro, DynamicObject period, DynamicObject supplier) {
        QFilter filter = new QFilter("entryentity.entrycontract", "=", contract.getPkValue());
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        if (org != null) {
            filter.and("org", "=", org.getPkValue());
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : BusinessDataServiceHelper.load(billEntity, "bizdate,entryentity", new QFilter[]{filter})) {
            if (!inPeriod(bill, period)) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (isSame(row.getDynamicObject("entrycontract"), contract) && isSame(row.getDynamicObject("contpro"), contPro)
                        && isSame(row.getDynamicObject("supplier"), supplier)) {
                    total = total.add(row.getBigDecimal("applyoftaxamount"));
                }
            }
        }
        return total;
    }

    private static boolean inPeriod(DynamicObject bill, DynamicObject period) {
        Date bizDate = (Date) bill.get("bizdate");
        return period == null || bizDate != null && !bizDate.after((Date) period.get("enddate"));
    }

    private static boolean isSame(DynamicObject reference, DynamicObject wanted) {
        return wanted == null || reference != null
                && String.valueOf(reference.getPkValue()).equals(String.valueOf(wanted.getPkValue()));
    }
}
