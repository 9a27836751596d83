/*
 * Example of the helpers as the module's other plug-ins call them: checks a two-row payment plan
 * against its saved plan items, and builds an attachment download URL carrying the ticket of the
 * current session.
 */
import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAOFactory;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;

public class HelpersExample {

    public static void main(String[] args) {
        DynamicObject item = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"));
        item.set("paidcomamt", new BigDecimal("80"));
        item.set("reimbursedcomamt", new BigDecimal("50"));
        // The plan item is saved first so that it has a pk the plan row can point to.
        SaveServiceHelper.save(new DynamicObject[]{item});

        DynamicObject contract = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        DynamicObjectCollection plan = contract.getDynamicObjectCollection("payplanentry");
        // The linked row asks 60 against an item with 80 paid and 50 reimbursed.
        // ContractRelationBillValidateHelperTest expects a row below the higher of those two (80
        // here) to be reported. The second row, of 40, has no conplanitemid.
        DynamicObject linked = plan.addNew();
        linked.set("conplanitemid", item.getPkValue());
        linked.set("payamountoftax", new BigDecimal("60"));
        plan.addNew().set("payamountoftax", new BigDecimal("40"));
        ContractValidateResult result = ContractRelationBillValidateHelper.checkPayAmount(plan);
        System.out.println("checkPayAmount: error = " + result.isError() + ", message = " + result.getMessage());

        // The session id is set before the token is stored, and both use "session-1", so the token
        // belongs to the same session that the request context now names.
        RequestContext.get().setGlobalSessionId("session-1");
        SessionDAOFactory.getSessionDAO("session-1").setAttribute("kdCsrfToken", "token-123");
        // The path is passed already percent-encoded: "%20" stands for a space.
        System.out.println("getDownloadUrl: " + InvoiceHelper.getDownloadUrl("/pmct/invoice%20scan.pdf"));
    }
}
