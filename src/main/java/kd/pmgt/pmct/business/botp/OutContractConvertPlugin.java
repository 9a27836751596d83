/*
 * Fills the list-template id on a spend contract produced by a push-down conversion. After the
 * standard conversion, it takes the single converted contract and reloads its contract type. It
 * reads the id of the first row of that type's list configuration. It then writes that id as text
 * onto the main list entry and onto every subcontract list entry.
 */
package kd.pmgt.pmct.business.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 类描述：下推生成支出合同<br/>
 */
public class OutContractConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();
        BillEntityType tgtMainType = this.getTgtMainType();
        String tgtTypeName = tgtMainType.getName();
        // Looks up the converted contracts by the target bill's entity name; the template lookup
        // below runs only when exactly one was produced.
        ExtendedDataEntity[] outContractList = extendedDataEntitySet.FindByEntityKey(tgtTypeName);
        //获取合同清单配置,传递清单配置id
        Long listModelId = 0L;
        if (outContractList.length == 1) {
            //支出合同
            DynamicObject outContract = outContractList[0].getDataEntity();
            //合同类型
            DynamicObject contractType = outContract.getDynamicObject("contracttype");
            // With no contract type, or an empty list configuration, the method returns before
            // touching either list entry, so neither template id is written.
            if (contractType == null) {
                return;
            }
            // Reloads the type by primary key as pmct_conttype so its listconfigentry rows are
            // available; the reference on the contract may not carry them.
            contractType = BusinessDataServiceHelper
                    .loadSingle(contractType.getPkValue(), "pmct_conttype");
            //合同类型的清单配置
            DynamicObjectCollection listconfigentry = contractType.getDynamicObjectCollection(
                    "listconfigentry");
            if (listconfigentry.isEmpty()) {
                return;
            }
            //取第一行的清单模板
            DynamicObject first = listconfigentry.get(0);
            // The id of the configuration row itself is taken, not a referenced template object.
            listModelId = first.getLong("id");
        }

        //主合同清单
        ExtendedDataEntity[] listmodelentries = extendedDataEntitySet.FindByEntityKey(
                "listmodelentry");
        // When the conversion did not yield exactly one target contract, listModelId is still 0,
        // so "0" is written here and below.
        if (listmodelentries.length == 1) {
            ExtendedDataEntity listmodelentry = listmodelentries[0];
            listmodelentry.setValue("listmodelid", listModelId != null ? listModelId.toString() : "");
        }
        //分包合同清单
        ExtendedDataEntity[] sublistentries = extendedDataEntitySet.FindByEntityKey(
                "sublistentry");
        // Every subcontract list row gets the same id, unlike the main list entry, which is set
        // only when exactly one exists.
        for (ExtendedDataEntity sublistentry : sublistentries) {
            sublistentry.setValue("sublistmodelid", listModelId != null ? listModelId.toString() : "");
        }

    }
}
