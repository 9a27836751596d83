/*
 * Stand-in of the host platform: the company an org belongs to, found by walking bos_org records
 * up their parent to the first one flagged iscompany.
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyEnabled) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        while (org != null && !org.getBoolean("iscompany")) {
            DynamicObject parent = org.getDynamicObject("parent");
            org = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bos_org");
        }
        if (org != null) {
            company.put("id", org.getPkValue());
            company.put("name", org.getString("name"));
            company.put("number", org.getString("number"));
        }
        return company;
    }
}
