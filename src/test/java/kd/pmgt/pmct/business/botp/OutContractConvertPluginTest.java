/*
 * Tests the push-down plug-in as the host raises it: the list template id of the contract type's
 * first list configuration row reaches the main and every subcontract list row.
 */
package kd.pmgt.pmct.business.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.pmgt.pmct.business.StoreTestBase;

public class OutContractConvertPluginTest extends StoreTestBase {

    /**
     * The contract is built unsaved, with one main list row and two subcontract list rows.
     * contractTypeId may be the type object itself or its pk, since the tests pass both.
     */
    private static DynamicObject contract(Object contractTypeId) {
        DynamicObject contract = object("pmct_outcontract", "contracttype", contractTypeId);
        contract.getDynamicObjectCollection("listmodelentry").addNew();
        contract.getDynamicObjectCollection("sublistentry").addNew();
        contract.getDynamicObjectCollection("sublistentry").addNew();
        return contract;
    }

    /**
     * The target main type is set before afterConvert is raised. All contracts go through one
     * entity set, so their count is part of the input.
     */
    private static void convert(DynamicObject... contracts) {
        OutContractConvertPlugin plugin = new OutContractConvertPlugin();
        plugin.setTgtMainType(new BillEntityType("pmct_outcontract"));
        plugin.afterConvert(new AfterConvertEventArgs(new ExtendedDataEntitySet(contracts)));
    }

    /**
     * getString gives null while the plug-in has written nothing to the row.
     */
    private static String listModelId(DynamicObject contract) {
        return contract.getDynamicObjectCollection("listmodelentry").get(0).getString("listmodelid");
    }

    private static String subListModelId(DynamicObject contract, int row) {
        return contract.getDynamicObjectCollection("sublistentry").get(row).getString("sublistmodelid");
    }

    @Test
    public void writesTheFirstListConfigRowIdOnMainAndEverySubList() {
        // The type gets two configuration rows so that the test proves the first row's id is used
        // and not the last.
        DynamicObject contractType = object("pmct_conttype");
        contractType.getDynamicObjectCollection("listconfigentry").addNew();
        contractType.getDynamicObjectCollection("listconfigentry").addNew();
        save(contractType);
        // The row id is read only after the save.
        String firstRowId = contractType.getDynamicObjectCollection("listconfigentry").get(0).getString("id");
        DynamicObject contract = contract(contractType);

        convert(contract);

        assertEquals(firstRowId, listModelId(contract));
        assertEquals(firstRowId, subListModelId(contract, 0));
        assertEquals(firstRowId, subListModelId(contract, 1));
    }

    @Test
    public void writesNothingWithoutTypeOrConfigurationAndZeroForOtherThanOneContract() {
        // A contract with no type gets nothing written: both the main row and the second
        // subcontract row stay null.
        DynamicObject untyped = contract(null);
        convert(untyped);
        assertNull(listModelId(untyped));
        assertNull(subListModelId(untyped, 1));

        // A saved type with no listconfigentry rows also leaves the rows null.
        DynamicObject unconfigured = contract(save("pmct_conttype").getPkValue());
        convert(unconfigured);
        assertNull(listModelId(unconfigured));

        // With two contracts in one set, "0" is expected on every list row of both, even though
        // neither has a type.
        DynamicObject first = contract(null);
        // The second contract has no main list row, only one subcontract row, which is still
        // expected to get "0".
        DynamicObject second = object("pmct_outcontract");
        second.getDynamicObjectCollection("sublistentry").addNew();
        convert(first, second);
        assertEquals("0", listModelId(first));
        assertEquals("0", subListModelId(first, 1));
        assertEquals("0", subListModelId(second, 0));
    }
}
