/*
 * Stand-in of the host platform: a user's departments, read from the entryentity rows of the
 * bos_user record (dpt, and ismain on the main one).
 */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> departments = new ArrayList<>();
        for (DynamicObject row : departmentRows(userId)) {
            departments.add(row.getDynamicObject("dpt").getLong("id"));
        }
        return departments;
    }

    public static long getUserMainOrgId(long userId) {
        for (DynamicObject row : departmentRows(userId)) {
            if (row.getBoolean("ismain")) {
                return row.getDynamicObject("dpt").getLong("id");
            }
        }
        return 0L;
    }

    private static List<DynamicObject> departmentRows(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? new ArrayList<>() : user.getDynamicObjectCollection("entryentity");
    }
}
