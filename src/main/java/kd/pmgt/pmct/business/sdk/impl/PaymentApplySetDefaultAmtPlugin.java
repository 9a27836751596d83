/*
 * Computes a default for settled minus paid on a contract, which can be narrowed to one supplier.
 * Multi-part separate-pay contracts take per-entry figures from MultiSettleAmtService. All other
 * contracts take totals from InComeUtils, which are computed from the contract, the period and the
 * supplier.
 */
package kd.pmgt.pmct.business.sdk.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.business.sdk.Interface.IPaymentApplySetDefaultAmtPlugin;
import kd.pmgt.pmct.common.utils.InComeUtils;

public class PaymentApplySetDefaultAmtPlugin implements IPaymentApplySetDefaultAmtPlugin {

    /**
     * 累计结算金额减累计付款金额-设置默认值（合同）
     */
    @Override
    public BigDecimal setDefaultTotalSettleAndUnRealPayAmount(DynamicObject org, DynamicObject period, DynamicObject contract, DynamicObject entryContPro, int row,DynamicObject supplier) {
        BigDecimal totalSettleOfTaxAmount;
        BigDecimal totalRealOfTaxAmount;
        // Unlike the income plugin, this one does not reload the contract, so the caller's object
        // must already carry multipartsettlement and multipaytype.
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");//是否分部分期结算
        String multiPayType = contract.getString("multipaytype");//多次付款类型
        // Both conditions must hold; a multi-part contract with any other pay type falls to the
        // InComeUtils branch.
        if(multiPartSettlement&& StringUtils.equals(multiPayType,"separatepay")){
            MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
            // The same supplier goes to both calls, so the settled and paid figures cover the same
            // scope.
            totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org,entryContPro,contract,period,supplier);//已结算金额
            totalRealOfTaxAmount = multiSettleAmtService.getMultiPayAmount(org,entryContPro,contract,period,supplier);//已付款金额
        }else{
            InComeUtils inComeUtils = new InComeUtils();
            totalSettleOfTaxAmount = inComeUtils.totalsettleoftaxamount(contract,period,supplier);//累计结算金额
            totalRealOfTaxAmount = inComeUtils.totalrealoftaxamount(contract,period,supplier);//累计付款金额
        }
        // The result can be negative: settled 800 and paid 1000 give -200, while settled 1000 and
        // paid 250 give 750.
        return totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount);
    }
}
