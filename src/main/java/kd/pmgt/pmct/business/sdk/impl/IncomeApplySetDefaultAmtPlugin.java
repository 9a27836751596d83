/*
 * Computes a default receivable tax amount as settled minus received for an income contract. It
 * reloads the contract first. Multi-part separate-pay contracts take per-entry figures from
 * MultiSettleAmtService; all other contracts take the running totals stored on the contract.
 */
package kd.pmgt.pmct.business.sdk.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.business.sdk.Interface.IIncomeApplySetDefaultAmtPlugin;

import org.apache.commons.lang3.StringUtils;

public class IncomeApplySetDefaultAmtPlugin implements IIncomeApplySetDefaultAmtPlugin {

    @Override
    public BigDecimal setDefaultApplyOfTaxAmount(DynamicObject org, DynamicObject period, DynamicObject contract, DynamicObject entryContPro, int row) {
        BigDecimal totalSettleOfTaxAmount;
        BigDecimal totalRealOfTaxAmount;
        // Only the primary key of the passed contract is used, so the flag and total fields below
        // come from the record loaded from pmct_incontract, not from the caller's object.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");//是否分部分期结算
        String multiPayType = contract.getString("multipaytype");//多次付款类型
        // The commons-lang3 equals is null-safe, so a missing multipaytype takes the totals
        // branch.
        if(multiPartSettlement&& StringUtils.equals(multiPayType,"separatepay")){
            MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
            // The supplier argument is null here, while the payment side passes a supplier.
            totalSettleOfTaxAmount = multiSettleAmtService.getMultiSettleAmount(org,entryContPro,contract,period,null);//已结算金额
            totalRealOfTaxAmount = multiSettleAmtService.getMultiIncomeAmount(org,entryContPro,contract,period);//已收款金额
        }else{
            totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");//累计结算金额
            totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");//累计收款金额
        }
        // The result is not clamped: settled 1000 and received 400 give 600, and settled 500 with
        // received 700 gives -200.
        return totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount);//应收款税额=累计结算金额-累计收款金额
    }
}
