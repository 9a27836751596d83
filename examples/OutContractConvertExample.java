/*
 * Example of the host's part for the push-down plug-in: saves a contract type with a list
 * configuration, builds a converted spend contract with one main list row and two subcontract list
 * rows, raises afterConvert as the host would, and prints the template ids that were written.
 */
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.business.botp.OutContractConvertPlugin;

public class OutContractConvertExample {

    public static void main(String[] args) {
        DynamicObject contractType = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_conttype"));
        contractType.getDynamicObjectCollection("listconfigentry").addNew();
        contractType.getDynamicObjectCollection("listconfigentry").addNew();
        SaveServiceHelper.save(new DynamicObject[]{contractType});
        System.out.println("first listconfigentry id = "
                + contractType.getDynamicObjectCollection("listconfigentry").get(0).getPkValue());

        DynamicObject contract = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        contract.set("contracttype", contractType.getPkValue());
        contract.getDynamicObjectCollection("listmodelentry").addNew();
        contract.getDynamicObjectCollection("sublistentry").addNew();
        contract.getDynamicObjectCollection("sublistentry").addNew();

        OutContractConvertPlugin plugin = new OutContractConvertPlugin();
        plugin.setTgtMainType(new BillEntityType("pmct_outcontract"));
        plugin.afterConvert(new AfterConvertEventArgs(new ExtendedDataEntitySet(contract)));

        System.out.println("listmodelid = " + contract.getDynamicObjectCollection("listmodelentry").get(0).getString("listmodelid"));
        for (DynamicObject row : contract.getDynamicObjectCollection("sublistentry")) {
            System.out.println("sublistmodelid = " + row.getString("sublistmodelid"));
        }
    }
}
