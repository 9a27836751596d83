/*
 * Tests the incoming-invoice helpers on the host stand-in, with the invoice cloud's stand-in
 * registered as the host would: deleting, unclaiming and totalling invoices, the reference and
 * claim checks, storing downloaded invoices, the supplier and seller checks, and download URLs.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import imc.rim.FpzsService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.parameter.AppParameterService;
import kd.bos.session.SessionDAOFactory;
import kd.pmgt.pmct.business.StoreTestBase;

/**
 * Each case starts with a fresh FpzsService registered with DispatchServiceHelper under
 * imc/rim/FpzsService, a saved payment apply bill P1 (current), a second bill P2 (other) that has
 * one entry row, and invoice S1 whose invoicesourceid is P1's id. The after-hook clears the
 * invoiceseller parameter and the pmct_ininvoice code rule, so no case carries them into the next.
 * Cases call InvoiceHelper's static methods directly and check the outcome in one of three ways:
 * by reloading from the store, by asking the cloud service whether it still holds the invoice or
 * bill, or by reading the error or tip recorded on a RecordingView.
 */
public class InvoiceHelperTest extends StoreTestBase {

    /**
     * Cloud-side record of invoices by serial number and bills by id, which deleteInvoice is
     * expected to clear.
     */
    private FpzsService fpzs;
    private DynamicObject invoice;
    /**
     * Bill P1, the source bill of the invoice field, and the bill id most cases pass as the
     * caller.
     */
    private DynamicObject current;
    /**
     * Bill P2, used as the second bill that quotes the invoice; it gets its entry row before
     * saving so that quoteByOtherBill can point at the row's primary key.
     */
    private DynamicObject other;

    @Before
    public void registerInvoiceCloudAndSaveBills() {
        fpzs = new FpzsService();
        DispatchServiceHelper.register("imc", "rim", "FpzsService", fpzs);
        current = save("pmct_paymentapply", "billno", "P1");
        other = object("pmct_paymentapply", "billno", "P2");
        other.getDynamicObjectCollection("entryentity").addNew();
        save(other);
        // The invoice links to P1 only through the string id in invoicesourceid, not through a
        // reference field.
        invoice = save("pmct_ininvoice", "invoicesourceid", current.getString("id"), "serialno", "S1");
    }

    @After
    public void unsetInvoiceSellerParamAndCodeRule() {
        // Both settings are global, so leaving them set would change the seller checks and bill
        // numbering in later cases.
        AppParameterService.setAppParameter("pmct", "invoiceseller", null);
        CodeRuleServiceHelper.register("pmct_ininvoice", null);
    }

    /** Makes the other payment apply bill reference the invoice through a pmct_applyinvoice row. */
    private void quoteByOtherBill() {
        // The quote goes through an entry row of P2, so the helper has to go from entryid back to
        // the bill P2 to report its bill number.
        save("pmct_applyinvoice", "invoice", invoice, "entryid", other.getDynamicObjectCollection("entryentity").get(0).getPkValue());
    }

    @Test
    public void deleteInvoiceLowersContractTotalsAndRemovesItHereAndInTheCloud() {
        // Contract totals 100 and 113, from which the invoice's 10 and 11.3 are subtracted: 100 -
        // 10 = 90 and 113 - 11.3 = 101.7.
        DynamicObject contract = save("pmct_outcontract", "totalinvoiceamount", amount("100"), "totalinvoiceoftaxamount", amount("113"));
        invoice.set("contract", contract);
        invoice.set("totalamount", amount("10"));
        invoice.set("totaloftaxamount", amount("11.3"));
        fpzs.addInvoice("S1");
        fpzs.addBill(current.getString("id"));

        // A single call has to remove the stored invoice, lower the contract totals and drop both
        // the invoice and P1 from the cloud service.
        InvoiceHelper.deleteInvoice(invoice, current.getString("id"));

        assertNull(load(invoice.getPkValue(), "pmct_ininvoice"));
        DynamicObject reloaded = load(contract.getPkValue(), "pmct_outcontract");
        assertEquals(amount("90"), reloaded.getBigDecimal("totalinvoiceamount"));
        assertEquals(amount("101.7"), reloaded.getBigDecimal("totalinvoiceoftaxamount"));
        assertFalse(fpzs.hasInvoice("S1"));
        assertFalse(fpzs.hasBill(current.getString("id")));
    }

    @Test
    public void deleteInvoiceIsRefusedWhileAnotherBillQuotesItAndSkipsInvoicesOfOtherBills() {
        quoteByOtherBill();
        try {
            // P2 quotes the invoice, so deletion is refused and the message names the quoting
            // bill's number.
            InvoiceHelper.deleteInvoice(invoice, current.getString("id"));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("P2"));
        }
        // The invoice's source is P1, so deleting on behalf of P2 leaves it stored and raises
        // nothing, even though P2 is the bill quoting it.
        InvoiceHelper.deleteInvoice(invoice, other.getString("id"));
        assertNotNull(load(invoice.getPkValue(), "pmct_ininvoice"));
    }

    @Test
    public void unclaimClearsTheClaimAndSaves() {
        invoice.set("contract", 1L);
        invoice.set("project", 2L);
        invoice.set("contpartb", 3L);
        invoice.set("isclaimed", true);
        invoice.set("totaluseamt", amount("5"));

        // Reference fields are set to bare ids here; the reload shows they come back null,
        // isclaimed comes back false and totaluseamt comes back zero, so the helper saves the
        // cleared invoice itself.
        InvoiceHelper.updateContractByUnClaim(new DynamicObject[]{invoice});

        DynamicObject reloaded = load(invoice.getPkValue(), "pmct_ininvoice");
        assertNull(reloaded.get("contract"));
        assertNull(reloaded.get("project"));
        assertNull(reloaded.get("contpartb"));
        assertFalse(reloaded.getBoolean("isclaimed"));
        assertEquals(0, reloaded.getBigDecimal("totaluseamt").signum());
    }

    @Test
    public void contractInvoiceTotalsRiseOnAuditAndFallOtherwise() {
        DynamicObject first = save("pmct_outcontract", "totalinvoiceamount", amount("1"), "totalinvoiceoftaxamount", amount("1"));
        DynamicObject second = save("pmct_outcontract");
        // The fourth invoice has no contract, so its 99 must not reach any contract total.
        DynamicObject[] invoices = {
                object("pmct_ininvoice", "contract", first, "totalamount", amount("10"), "totaloftaxamount", amount("11.3")),
                object("pmct_ininvoice", "contract", first, "totalamount", amount("5"), "totaloftaxamount", amount("5.65")),
                object("pmct_ininvoice", "contract", second, "totalamount", amount("2"), "totaloftaxamount", amount("2.26")),
                object("pmct_ininvoice", "totalamount", amount("99"))};

        // With audit, first goes 1 + 10 + 5 = 16 and 1 + 11.3 + 5.65 = 17.95, and second goes 0 +
        // 2.26.
        InvoiceHelper.updateContractInvoiceAmount(invoices, "audit");
        assertEquals(amount("16"), load(first.getPkValue(), "pmct_outcontract").getBigDecimal("totalinvoiceamount"));
        assertEquals(amount("17.95"), load(first.getPkValue(), "pmct_outcontract").getBigDecimal("totalinvoiceoftaxamount"));
        assertEquals(amount("2.26"), load(second.getPkValue(), "pmct_outcontract").getBigDecimal("totalinvoiceoftaxamount"));

        // Any operation other than audit subtracts the same sums, so first returns to 1 and second
        // to 0; compareTo and signum are used because the scale of the reloaded value may differ.
        InvoiceHelper.updateContractInvoiceAmount(invoices, "unaudit");
        assertEquals(0, load(first.getPkValue(), "pmct_outcontract").getBigDecimal("totalinvoiceamount").compareTo(amount("1")));
        assertEquals(0, load(second.getPkValue(), "pmct_outcontract").getBigDecimal("totalinvoiceamount").signum());
    }

    @Test
    public void quoteChecksFindOtherPaymentApplyBillsThenApplymentPayBills() {
        String currentId = current.getString("id");
        // With no other bill quoting the invoice, verifyQuote finds nothing and checkIsQuote is
        // false.
        assertNull(InvoiceHelper.verifyQuote(invoice, currentId));
        assertFalse(InvoiceHelper.checkIsQuote(invoice, currentId));

        quoteByOtherBill();
        assertEquals("P2", InvoiceHelper.verifyQuote(invoice, currentId).getString("billno"));
        assertTrue(InvoiceHelper.checkIsQuote(invoice, currentId));
        // This check only counts quoting bills whose billstatus is C, so it stays false until P2
        // is saved as C.
        assertFalse(InvoiceHelper.checkIsQuoteByCheckApplyPay(invoice, currentId));
        other.set("billstatus", "C");
        save(other);
        assertTrue(InvoiceHelper.checkIsQuoteByCheckApplyPay(invoice, currentId));
        // Asked on behalf of P2, the quoting bill itself is excluded, so nothing is found.
        assertNull(InvoiceHelper.verifyQuote(invoice, other.getString("id")));

        DynamicObject pay = object("pmct_applymentpay", "billno", "M1", "billstatus", "C");
        pay.getDynamicObjectCollection("invoiceentry").addNew().set("invoice", invoice);
        save(pay);
        // An audited pmct_applymentpay row that references the invoice is also a quote, and
        // verifyQuote reports it once no payment apply bill other than the caller quotes it.
        assertEquals("M1", InvoiceHelper.verifyQuote(invoice, other.getString("id")).getString("billno"));
        assertTrue(InvoiceHelper.checkIsQuote(invoice, other.getString("id")));
        assertTrue(InvoiceHelper.checkIsQuoteByCheckApplyPay(invoice, other.getString("id")));
    }

    @Test
    public void claimedInvoicesCannotBeClaimedAgain() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The second argument is the row index; the claimed invoices sit at indexes 3 and 0.
        rows.add(new ListSelectedRow(save("pmct_ininvoice", "isclaimed", true).getPkValue(), 3));
        rows.add(new ListSelectedRow(invoice.getPkValue(), 1));
        rows.add(new ListSelectedRow(save("pmct_ininvoice", "isclaimed", true).getPkValue(), 0));
        RecordingView view = new RecordingView();

        assertFalse(InvoiceHelper.verifyClaim(rows, view));
        // The message gives the rows one-based and in ascending order, rows 1 and 4, although they
        // were added as 3 then 0; the unclaimed invoice at index 1 is not named.
        assertEquals("第1、4行发票已认领，无法再次认领。", view.error);
        // An empty selection passes, and the error left over from the failed call is not checked
        // again.
        assertTrue(InvoiceHelper.verifyClaim(new ListSelectedRowCollection(), view));
    }

    @Test
    public void unclaimIsBlockedByThePaymentApplyBillThatQuotesTheInvoice() {
        assertNull(InvoiceHelper.verifyUnClaim(invoice));
        quoteByOtherBill();
        assertEquals("P2", InvoiceHelper.verifyUnClaim(invoice).getString("billno"));
    }

    @Test
    public void selectedInvoicesMustShareOneOrgAndOneProject() {
        DynamicObject a = object("pmct_ininvoice", "org", 1L, "project", 7L);
        DynamicObject b = object("pmct_ininvoice", "org", 1L, "project", 7L);
        DynamicObject c = object("pmct_ininvoice", "org", 2L, "project", 8L);
        RecordingView view = new RecordingView();

        // The same org on every invoice passes and records no error.
        assertTrue(InvoiceHelper.verifyOrg(new DynamicObject[]{a, b}, new HashSet<>(), view));
        assertNull(view.error);
        assertFalse(InvoiceHelper.verifyOrg(new DynamicObject[]{a, c}, new HashSet<>(), view));
        assertEquals("选中的发票不属于同一组织，不能批量认领。", view.error);

        assertTrue(InvoiceHelper.verifyProjectOnly(new DynamicObject[]{a, b}));
        assertFalse(InvoiceHelper.verifyProjectOnly(new DynamicObject[]{a, c}));
        assertTrue(InvoiceHelper.verifyProjectOnly(new DynamicObject[]{a}));
        // An invoice without a project counts as a different project, so the pair fails.
        assertFalse(InvoiceHelper.verifyProjectOnly(new DynamicObject[]{a, object("pmct_ininvoice")}));
    }

    @Test
    public void processInvoiceInsertsNewInvoicesWithEntriesAndRefreshesKnownOnes() {
        // An existing invoice matched by number N1 and code C1 is updated in place: only its
        // status changes from 0 to 3, and it counts as updated rather than downloaded.
        DynamicObject known = save("pmct_ininvoice", "invoiceno", "N1", "invoicecode", "C1", "invoicestatus", "0");
        DynamicObject company = save("bos_org", "name", "Company", "iscompany", true);
        DynamicObject org = save("bos_org", "name", "Buyer Org", "parent", company);
        DynamicObject seller = save("bd_bizpartner", "name", "Seller Co");
        DynamicObject taxRate = save("bd_taxrate", "taxrate", amount("13"));
        DynamicObject user = object("bos_user");
        // The current user's department entry ties the user to org, and its parent company is the
        // org that should end up as accountorg.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", org);
        RequestContext.get().setCurrUserId(save(user).getLong("id"));
        RequestContext.get().setOrgId(org.getLong("id"));
        // N2 is new. Its bank and account come from splitting buyerAccount at the last space, and
        // its address and phone come from splitting salerAddressPhone the same way. Buyer and
        // seller are matched by name, and the item's tax rate 0.13 is matched to the bd_taxrate
        // whose rate is stored as 13.
        JSONObject payload = JSONObject.parseObject("{\"data\":[{\"invoiceNo\":\"N1\",\"invoiceCode\":\"C1\",\"invoiceStatus\":\"3\"},"
                + "{\"invoiceNo\":\"N2\",\"serialNo\":\"S2\",\"invoiceStatus\":\"0\",\"totalAmount\":113,\"buyerName\":\"Buyer Org\","
                + "\"buyerAccount\":\"Bank A 6222001\",\"salerName\":\"Seller Co\",\"salerAddressPhone\":\"Road 1 010-8888\","
                + "\"items\":[{\"goodsName\":\"Steel\",\"unitPrice\":100,\"detailAmount\":100,\"taxAmount\":13,\"taxRate\":0.13}]}]}");
        RecordingView view = new RecordingView();

        InvoiceHelper.processInvoice(payload, org.getLong("id"), view);

        // The tip reports one downloaded and one updated invoice.
        assertEquals("下载1条数据，更新1条数据。", view.tip);
        assertEquals("3", load(known.getPkValue(), "pmct_ininvoice").getString("invoicestatus"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("pmct_ininvoice", "id",
                new QFilter[]{new QFilter("invoiceno", "=", "N2")});
        // With no code rule registered, the bill number is taken from serialNo.
        assertEquals("S2", stored.getString("billno"));
        // accountorg is compared as a raw id, while createorg and buyer come back as references.
        assertEquals(company.getPkValue(), stored.get("accountorg"));
        assertEquals(org.getPkValue(), stored.getDynamicObject("createorg").getPkValue());
        assertEquals(org.getPkValue(), stored.getDynamicObject("buyer").getPkValue());
        assertEquals(seller.getPkValue(), stored.getDynamicObject("seller").getPkValue());
        assertEquals("Bank A", stored.getString("buyerbank"));
        assertEquals("6222001", stored.getString("buyeraccount"));
        assertEquals("Road 1", stored.getString("selleraddress"));
        assertEquals("010-8888", stored.getString("sellerphone"));
        assertEquals("C", stored.getString("billstatus"));
        DynamicObject entry = stored.getDynamicObjectCollection("entryentity").get(0);
        assertNotNull(entry.getPkValue());
        assertEquals(taxRate.getPkValue(), entry.getDynamicObject("taxrate").getPkValue());
        // The tax-inclusive amount is 100 + 13 = 113, and the tax-inclusive price is 100 × 1.13 =
        // 113.
        assertEquals(0, amount("113").compareTo(entry.getBigDecimal("oftaxamount")));
        assertEquals(0, amount("113").compareTo(entry.getBigDecimal("oftaxprice")));

        // Once a code rule is registered, it numbers the new invoice INV-000001 instead of using
        // serialNo S3.
        CodeRuleServiceHelper.register("pmct_ininvoice", "INV-");
        InvoiceHelper.processInvoice(JSONObject.parseObject("{\"data\":[{\"invoiceNo\":\"N3\",\"serialNo\":\"S3\"}]}"),
                org.getLong("id"), view);
        assertEquals("INV-000001", BusinessDataServiceHelper.loadSingle("pmct_ininvoice", "id",
                new QFilter[]{new QFilter("invoiceno", "=", "N3")}).getString("billno"));
    }

    @Test
    public void suppliersWithoutTaxNumberAreReportedOnlyUnderTheSellerParameter() {
        // The org is never saved; only its name is read for the message.
        DynamicObject org = object("bos_org", "name", "Org A");
        Long missing = save("bd_supplier", "name", "No Tax").getLong("id");
        Long present = save("bd_supplier", "name", "Has Tax", "tx_register_no", "91110").getLong("id");

        // Without the invoiceseller parameter, a supplier with no tax number is not reported.
        assertNull(InvoiceHelper.checkConSupplier(Arrays.asList(missing, present), org));
        AppParameterService.setAppParameter("pmct", "invoiceseller", "remindctrl");
        // With the parameter set to remindctrl, only the supplier without a tax number is named,
        // together with the org's name.
        assertEquals("创建组织为“Org A”，名称为：“ No Tax ”的供应商的纳税人识别号为空，请先在主数据-供应商中维护对应供应商的纳税人识别号。",
                InvoiceHelper.checkConSupplier(Arrays.asList(missing, present), org));
        assertNull(InvoiceHelper.checkConSupplier(Collections.singletonList(present), org));
    }

    @Test
    public void invoiceSellersMustBeTheSuppliersPartner() {
        DynamicObject partner = save("bd_bizpartner", "name", "Partner");
        DynamicObject stranger = save("bd_bizpartner", "name", "Stranger");
        DynamicObject lonely = save("bd_bizpartner", "name", "Lonely");
        // Sup and Other share createorg 5, which the entry-based overload passes as the bill's
        // org.
        Long supplierId = save("bd_supplier", "name", "Sup", "tx_register_no", "T1", "bizpartner", partner, "createorg", 5L).getLong("id");
        save("bd_supplier", "name", "Other", "tx_register_no", "T2", "bizpartner", stranger, "createorg", 5L);
        DynamicObject good = save("pmct_ininvoice", "invoiceno", "1", "seller", partner);
        DynamicObject wrong = save("pmct_ininvoice", "invoiceno", "2", "invoicecode", "C2", "seller", stranger);
        DynamicObject none = save("pmct_ininvoice", "invoiceno", "3");
        DynamicObject unknown = save("pmct_ininvoice", "invoiceno", "4", "seller", lonely);

        // An invoice whose seller is the supplier's own business partner gives an empty string,
        // not null.
        assertEquals("", InvoiceHelper.checkInvoiceSeller(supplierId, Collections.singleton(good.getLong("id"))));
        // Each failing invoice gives one line and the lines are joined with CRLF with none at the
        // end. An invoice without a seller is reported as a mismatch and gives only its number,
        // because it has no code; a seller that belongs to no supplier gets its own message naming
        // it.
        assertEquals("供应商和发票（发票代码：C2，发票号码：2）销售方关联的供应商不一致。\r\n"
                        + "供应商和发票（发票号码：3）销售方关联的供应商不一致。\r\n"
                        + "发票的销售方（发票号码：4，销售方：Lonely）没有关联供应商，请先维护供应商信息。",
                InvoiceHelper.checkInvoiceSeller(supplierId, new HashSet<>(Arrays.asList(
                        wrong.getLong("id"), none.getLong("id"), unknown.getLong("id")))));

        DynamicObjectCollection entries = object("pmct_applymentpay").getDynamicObjectCollection("invoiceentry");
        for (DynamicObject one : new DynamicObject[]{good, wrong, unknown}) {
            entries.addNew().set("invoice", one);
        }
        // The entry-based overload uses different wording, and the matching invoice adds no line,
        // so three entries give two lines.
        String tip = InvoiceHelper.checkInvoiceSeller(supplierId, entries, 5L);
        assertEquals(2, tip.split("\r\n").length);
        assertTrue(tip.contains("供应商和发票（发票代码为C2,发票号码为2）销售方的名称或纳税识别号不一致。"));
        assertTrue(tip.contains("名称为[Lonely]的商务伙伴不存在创建组织为当前单据组织的供应商，请在主数据-商务伙伴中维护相关信息。"));
    }

    @Test
    public void downloadUrlCarriesTheSessionTicket() {
        RequestContext.get().setGlobalSessionId("s-1");
        // The ticket value is the kdCsrfToken attribute of the session named by the request's
        // global session id.
        SessionDAOFactory.getSessionDAO("s-1").setAttribute("kdCsrfToken", "tok");

        // A URL that already has a query gets the ticket appended with an ampersand.
        assertEquals("http://files/f?id=1&kd_cs_ticket=tok", InvoiceHelper.getDownloadUrl("http://files/f?id=1"));
        // A URL that already carries kd_cs_ticket is returned unchanged, with its old ticket kept.
        assertEquals("http://files/f?kd_cs_ticket=old", InvoiceHelper.getDownloadUrl("http://files/f?kd_cs_ticket=old"));
        // A relative path is URL-decoded, prefixed with the local attachment base and given the
        // ticket after a question mark.
        assertEquals("http://localhost:8080/attachment/a b.pdf?kd_cs_ticket=tok", InvoiceHelper.getDownloadUrl("/a%20b.pdf"));
        assertEquals("", InvoiceHelper.getDownloadUrl(""));
        RequestContext.get().setGlobalSessionId(null);
        // With no session id, the parameter is still appended, with an empty value.
        assertEquals("http://files/f?kd_cs_ticket=", InvoiceHelper.getDownloadUrl("http://files/f"));
    }
}
