/*
 * Settled, received and paid amounts of one contract project, for multi-part separate-pay
 * contracts. Only audited bills of the org count, with the period and supplier rules of
 * InComeUtils.
 */
package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.common.utils.InComeUtils;

/**
 * The class holds no state. Each method runs its own query each time it is called.
 */
public class MultiSettleAmtService {

    /**
     * 已结算金额：该组织、该项目下合同已审核结算单的含税结算金额合计
     */
    public BigDecimal getMultiSettleAmount(DynamicObject org, DynamicObject entryContPro, DynamicObject contract,
                                           DynamicObject period, DynamicObject supplier) {
        // The contract, org and entryContPro must be non-null, because getPkValue is called on
        // each of them.
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        filter.and("org", "=", org.getPkValue());
        filter.and("project", "=", entryContPro.getPkValue());
        // Only the three fields that InComeUtils' filters and sum read are loaded. No paydirection
        // filter is applied, so the contract's audited in and out settlements both count.
        DynamicObject[] settlements = BusinessDataServiceHelper.load("pmct_contractsettle",
                "bizdate,supplier,settleoftaxamount", new QFilter[]{filter});
        // For example, settlements of 1000 and 500 where the 500 one is dated after the period's
        // enddate give 1000. A null period and a null supplier keep both and give 1500.
        return new InComeUtils().totalsettleoftaxamount(Arrays.asList(settlements), period, supplier);
    }

    /**
     * 已收款金额：已审核收入申请单分录的含税申请金额合计
     */
    public BigDecimal getMultiIncomeAmount(DynamicObject org, DynamicObject entryContPro, DynamicObject contract,
                                           DynamicObject period) {
        // The supplier is passed as null, so rows of any supplier count, while only this org's
        // bills and rows whose contpro is entryContPro are summed.
        return InComeUtils.sumApplyOfTaxAmount("pmct_incomeapply", org, contract, entryContPro, period, null);
    }

    /**
     * 已付款金额：已审核付款申请单分录的含税申请金额合计
     */
    public BigDecimal getMultiPayAmount(DynamicObject org, DynamicObject entryContPro, DynamicObject contract,
                                        DynamicObject period, DynamicObject supplier) {
        // This is the same sum as the received amount, but over payment apply bills and limited to
        // the given supplier when one is passed.
        return InComeUtils.sumApplyOfTaxAmount("pmct_paymentapply", org, contract, entryContPro, period, supplier);
    }
}
