/*
 * Declares a hook that supplies a default invoicing tax amount; an implementation overrides it,
 * and otherwise the default method returns zero.
 */
package kd.pmgt.pmct.business.sdk.Interface;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public  interface IIncomeApplySetDefaultAmtPlugin {
    //应开票税额-设置默认值
    default BigDecimal setDefaultApplyOfTaxAmount(DynamicObject org,DynamicObject period,DynamicObject contract,DynamicObject entryContPro,int row){
        return BigDecimal.ZERO;
    };
}
