/*
 * Stand-in of the invoice cloud's FpzsService, a server that can't be had here. It keeps the
 * invoice serial numbers and the bill ids it knows (the host's part adds them) and does the work
 * of delete (a bill's invoice data) and deleteInvoice (invoices by serial number). Each answer is
 * a JSONObject whose errcode is "0000" when all that was named was removed, else "1001" with a
 * description.
 */
package imc.rim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;

public class FpzsService implements DispatchServiceHelper.BizService {

    private final Set<String> serialNos = new HashSet<>();
    private final Set<String> billIds = new HashSet<>();

    public void addInvoice(String serialNo) {
        serialNos.add(serialNo);
    }

    public void addBill(String billId) {
        billIds.add(billId);
    }

    public boolean hasInvoice(String serialNo) {
        return serialNos.contains(serialNo);
    }

    public boolean hasBill(String billId) {
        return billIds.contains(billId);
    }

    @Override
    public Object invoke(String methodName, Object[] args) {
        List<String> missing = new ArrayList<>();
        if ("delete".equals(methodName)) {
            String billId = String.valueOf(((Map<?, ?>) args[0]).get("billId"));
            if (!billIds.remove(billId)) {
                missing.add(billId);
            }
        } else if ("deleteInvoice".equals(methodName)) {
            for (Object serialNo : (List<?>) args[0]) {
                if (!serialNos.remove(String.valueOf(serialNo))) {
                    missing.add(String.valueOf(serialNo));
                }
            }
        } else {
            throw new UnsupportedOperationException(methodName);
        }
        JSONObject result = new JSONObject();
        result.put("errcode", missing.isEmpty() ? "0000" : "1001");
        if (!missing.isEmpty()) {
            result.put("description", "not found: " + String.join(",", missing));
        }
        return result;
    }
}
