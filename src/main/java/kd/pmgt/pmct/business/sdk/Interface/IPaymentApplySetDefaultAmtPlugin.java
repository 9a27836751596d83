/*
 * Declares a hook that supplies a default for the gap between settled and unpaid amounts, taking a
 * supplier as well; otherwise it returns zero.
 */
package kd.pmgt.pmct.business.sdk.Interface;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public  interface IPaymentApplySetDefaultAmtPlugin {
    //累计结算金额与未付款金额之差-设置默认值
    default BigDecimal setDefaultTotalSettleAndUnRealPayAmount(DynamicObject org,DynamicObject period,DynamicObject contract,DynamicObject entryContPro,int row,DynamicObject supplier){
        return BigDecimal.ZERO;
    };
}
