/*
 * Static helpers for incoming invoice records (pmct_ininvoice) in contract payment work: deleting
 * invoices, syncing them from a downloaded JSON payload, checking whether payment request bills
 * already reference an invoice, validating claims, orgs, projects, sellers and suppliers, and
 * building download URLs that carry a session ticket. Every method loads or saves through the
 * platform service helpers and keeps no state besides the logger. The reference checks share one
 * pattern: scan pmct_applyinvoice rows for the invoice id, look for a pmct_paymentapply bill
 * owning the matching entry other than the current bill, then fall back to pmct_applymentpay
 * invoice entries. deleteInvoice relies on verifyQuote before removing anything. The URL methods
 * chain from getDownloadUrl through getCsPath and getCsTicketSuffix to getCsrfToken.
 */
package kd.pmgt.pmct.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.InvoiceSellerParamEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSourceEnum;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.TextHelper;

public class InvoiceHelper {

	/**
	 * Logger for failures of the external invoice service calls, which are recorded rather than
	 * thrown.
	 */
	private static final Log log = LogFactory.getLog(InvoiceHelper.class);

	/**
	 * 删除发票
	 *
	 * @param invoice
	 * @param curBillId
	 */
	public static void deleteInvoice(DynamicObject invoice, String curBillId) {
		// Parameters for the external "FpzsService" "delete" call: the current bill id under
		// entity pmct_paymentapply. A non-"0000" errcode is only logged, so the deletion goes on
		// even when that call fails.
		Map<String, Object> map = new HashMap<>(16);
		map.put("billId", curBillId);
		map.put("entityId", "pmct_paymentapply");
		JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "delete", new Object[]{map});
		if (!"0000".equals(result.getString("errcode")))
			log.error(String.format("---删除发票云发票业务单据信息失败，原因：%s",result.getString("description")));
		Set<Long> deleteInvoice = new HashSet<>();
		String invoiceSourceId = invoice.getString("invoicesourceid");
		// isQuote here means the invoice's source id names an existing pmct_paymentapply,
		// pmct_applymentpay or pmct_outcontract record; the lookups stop at the first hit.
		boolean isQuote = QueryServiceHelper.exists("pmct_paymentapply", invoiceSourceId);
		if (!isQuote){
			isQuote = QueryServiceHelper.exists("pmct_applymentpay", invoiceSourceId);
		}
		if (!isQuote){
			isQuote = QueryServiceHelper.exists("pmct_outcontract", invoiceSourceId);
		}

		// When the invoice came from the bill being processed, it may still be removed unless
		// another bill references it: verifyQuote excludes curBillId, and a hit aborts with an
		// error naming that bill's number. Otherwise isQuote is reset so the delete below runs
		// even though the source bill exists. Example: source id equals curBillId and exists in
		// pmct_paymentapply; with no other referencing bill, the invoice is deleted.
		if (invoiceSourceId.equals(curBillId)) {
			DynamicObject quoteBill = InvoiceHelper.verifyQuote(invoice, curBillId);
			if (quoteBill != null) {
				String errorTip = String.format(
						ResManager.loadKDString("已在业务单据合同支付请款单（单据编码：%1$s）中认领，不允许删除发票。",
								"InvoiceHelper_16", "pmgt-pmct-business"),
						quoteBill.getString("billno"));
				throw new KDBizException(errorTip);
			}
			isQuote = false;
		}
		// An invoice whose source is some other existing bill is left in place. For a
		// contract-linked invoice the status is set to cancelled before
		// ContractHelper.updateContractInvoiceAmount is called with the unaudit operation, so the
		// contract totals are adjusted before the record goes.
		if (!isQuote) {
			DynamicObject contract = invoice.getDynamicObject("contract");
			if (contract != null) {
				invoice.set("invoicestatus", InvoiceStatusEnum.CANCEL_2.getValue());
				ContractHelper.updateContractInvoiceAmount(contract, invoice, OperationEnum.UNAUDIT.getValue());
			}
			deleteInvoice.add(Long.parseLong(invoice.getPkValue().toString()));
		}

		// The set holds at most this one invoice id; when it is empty nothing is deleted locally
		// or remotely. After the local delete the external "deleteInvoice" call receives the
		// invoice serial number, and a failure there is only logged.
		if (deleteInvoice.size() > 0) {
			DeleteServiceHelper.delete("pmct_ininvoice", new QFilter[]{new QFilter("id", "in", deleteInvoice)});
			List<String> invoiceList = new ArrayList<>(16);
			invoiceList.add(invoice.getString("serialno"));
			result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "deleteInvoice", new Object[]{invoiceList});

			if (!"0000".equals(result.getString("errcode"))) {
				log.error(String.format("---删除发票云发票失败，原因：%s", result.getString("description")));
			}
		}
	}

	/**
	 * 批量取消认领，更新合同/项目/乙方/表体剩余金额都清空
	 *
	 * @param dataEntities
	 */
	public static void updateContractByUnClaim(DynamicObject[] dataEntities) {
		// Clears the claim links and used amount on every record in memory, then persists them all
		// with one save call; an empty array leads to a save of nothing.
		for (DynamicObject data : dataEntities) {
			data.set("contract", null);
			data.set("project", null);
			data.set("contpartb", null);
			data.set("isclaimed", Boolean.FALSE);
			data.set("totaluseamt", BigDecimal.ZERO);
		}
		SaveServiceHelper.save(dataEntities);
	}

	/**
	 * 更新合同发票总金额、总金额（含税）
	 *
	 * @param dataEntities
	 *            发票实体信息
	 * @param operationKey
	 */
	public static void updateContractInvoiceAmount(DynamicObject[] dataEntities, String operationKey) {
		// Loads each referenced contract once: invoices without a contract are skipped, and
		// distinct ids prevent duplicate loads when several invoices share a contract.
		DynamicObject[] contractArray = BusinessDataServiceHelper.load(
				Arrays.stream(dataEntities)
						.filter(dyn -> dyn.getDynamicObject("contract") != null)
						.map(dyn -> dyn.getDynamicObject("contract").getLong("id"))
						.distinct().toArray(),
				EntityMetadataCache.getDataEntityType("pmct_outcontract"));

		// Per-contract sums of invoice amount excluding and including tax, keyed by contract id.
		// Example: two invoices on contract 100 with totalamount 10 and 5 and totaloftaxamount
		// 11.3 and 5.65 give sums of 15 and 16.95.
		Map<Long, BigDecimal> invoiceAmtMap = new HashMap<>(16);
		Map<Long, BigDecimal> invoiceAmtOfTaxMap = new HashMap<>(16);
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObject contract = dataEntity.getDynamicObject("contract");
			if (contract != null) {
				long contractId = contract.getLong("id");
				BigDecimal amount = dataEntity.getBigDecimal("totalamount");
				BigDecimal taxAmount = dataEntity.getBigDecimal("totaloftaxamount");

				if (invoiceAmtMap.get(contractId) != null) {
					invoiceAmtMap.computeIfPresent(contractId, (k, sumAmount) -> sumAmount.add(amount));
				} else {
					invoiceAmtMap.put(contractId, amount);
				}

				if (invoiceAmtOfTaxMap.get(contractId) != null) {
					invoiceAmtOfTaxMap.computeIfPresent(contractId, (k, sumAmount) -> sumAmount.add(taxAmount));
				} else {
					invoiceAmtOfTaxMap.put(contractId, taxAmount);
				}
			}
		}

		// The "audit" operation adds the sums to the contract totals; any other operation key
		// subtracts them. Continuing the example, auditing raises contract 100 totals by 15 and
		// 16.95, anything else lowers them by the same. Contracts without both sums keep their
		// totals but are still passed to the single update call.
		for (DynamicObject contract : contractArray) {
			long contractId = contract.getLong("id");
			if (invoiceAmtMap.get(contractId) != null && invoiceAmtOfTaxMap.get(contractId) != null) {
				BigDecimal totalInvoiceAmount = contract.getBigDecimal("totalinvoiceamount");
				BigDecimal totalInvoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");

				if ("audit".equals(operationKey)) {
					totalInvoiceAmount = totalInvoiceAmount.add(invoiceAmtMap.get(contractId));
					totalInvoiceOfTaxAmount = totalInvoiceOfTaxAmount.add(invoiceAmtOfTaxMap.get(contractId));
				} else {
					totalInvoiceAmount = totalInvoiceAmount.subtract(invoiceAmtMap.get(contractId));
					totalInvoiceOfTaxAmount = totalInvoiceOfTaxAmount.subtract(invoiceAmtOfTaxMap.get(contractId));
				}

				contract.set("totalinvoiceamount", totalInvoiceAmount);
				contract.set("totalinvoiceoftaxamount", totalInvoiceOfTaxAmount);
			}
		}
		SaveServiceHelper.update(contractArray);
	}

	/**
	 * 是否已在请款单中被引用
	 *
	 * @param invoice
	 *            发票实体
	 * @param curBillId
	 *            判断过程中，排除当前请款单本身
	 * @return 引用则返回当前请款单，否则返回null
	 */
	public static DynamicObject verifyQuote(DynamicObject invoice, String curBillId) {
		DynamicObject quoteBill = null;
		// Loads every pmct_applyinvoice row with no filter and matches the invoice id in memory,
		// so the cost grows with the size of that table.
		DynamicObject[] applyInvoices = BusinessDataServiceHelper.load("pmct_applyinvoice", "invoice,entryid",
				new QFilter[] {});
		for (DynamicObject applyInvoice : applyInvoices) {
			if (applyInvoice.getDynamicObject("invoice") != null
					&& invoice.getPkValue().toString().equals(applyInvoice.getDynamicObject("invoice").getString("id"))) {
				// Finds the pmct_paymentapply bill that owns the matching entry, excluding the
				// current bill; curBillId must parse as a long or Long.parseLong throws. The first
				// bill found ends the scan.
				QFilter filter = new QFilter("entryentity.id", "=", applyInvoice.getLong("entryid"));
				filter.and(new QFilter("id", "!=", Long.parseLong(curBillId)));
				DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmct_paymentapply", "billno",
						new QFilter[] { filter });
				if (bill != null) {
					quoteBill = bill;
					break;
				}
			}
		}
		// Only when no payment apply bill references the invoice is pmct_applymentpay searched,
		// through its invoiceentry.invoice field and again excluding curBillId. The returned
		// object carries only billno.
		if (quoteBill == null) {
			QFilter filter = new QFilter("invoiceentry.invoice", "=", Long.parseLong(invoice.getPkValue().toString()));
			filter.and(new QFilter("id", "!=", Long.parseLong(curBillId)));
			DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmct_applymentpay", "billno",
					new QFilter[] { filter });
			if (bill != null) {
				quoteBill = bill;
			}
		}
		return quoteBill;
	}

	/**
	 * 是否引用
	 *
	 * @param invoice
	 *            发票实体
	 * @param curBillId
	 *            判断过程中，排除当前请款单本身
	 * @return 已被引用true,否则false
	 */
	public static boolean checkIsQuote(DynamicObject invoice, String curBillId) {
		// Same two-stage search as verifyQuote, but it loads matching bill ids and reports only
		// whether any exist; curBillId must be numeric.
		boolean isQuote = false;
		DynamicObject[] applyInvoices = BusinessDataServiceHelper.load("pmct_applyinvoice", "invoice,entryid",
				new QFilter[] {});
		for (DynamicObject applyInvoice : applyInvoices) {
			if (applyInvoice.getDynamicObject("invoice") != null
					&& invoice.getPkValue().toString().equals(applyInvoice.getDynamicObject("invoice").getString("id"))) {
				QFilter filter = new QFilter("entryentity.id", "=", applyInvoice.getLong("entryid"));
				filter.and(new QFilter("id", "!=", Long.parseLong(curBillId)));
				DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_paymentapply", "id",
						new QFilter[] { filter });
				isQuote = bills != null && bills.length > 0;
				if (isQuote) {
					break;
				}
			}
		}
		if (!isQuote) {
			QFilter filter = new QFilter("invoiceentry.invoice", "=", Long.parseLong(invoice.getPkValue().toString()));
			filter.and(new QFilter("id", "!=", Long.parseLong(curBillId)));
			DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_applymentpay", "id", new QFilter[] { filter });
			isQuote = bills != null && bills.length > 0;
		}
		return isQuote;
	}

	/**
	 * (仅审核的请款单，被引用则不允许操作)是否引用
	 *
	 * @param invoice
	 *            发票实体
	 * @param curBillId
	 *            判断过程中，排除当前请款单本身
	 * @return 已被引用true,否则false
	 */
	public static boolean checkIsQuoteByCheckApplyPay(DynamicObject invoice, String curBillId) {
		// Same search as checkIsQuote with an added filter on billstatus equal to
		// StatusEnum.CHECKED in both stages, so references from bills in other statuses are
		// ignored.
		boolean isQuote = false;
		DynamicObject[] applyInvoices = BusinessDataServiceHelper.load("pmct_applyinvoice", "invoice,entryid",
				new QFilter[] {});
		for (DynamicObject applyInvoice : applyInvoices) {
			if (applyInvoice.getDynamicObject("invoice") != null
					&& invoice.getPkValue().toString().equals(applyInvoice.getDynamicObject("invoice").getString("id"))) {
				QFilter filter = new QFilter("entryentity.id", "=", applyInvoice.getLong("entryid"));
				filter.and(new QFilter("id", "!=", Long.parseLong(curBillId)));
				filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
				DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_paymentapply", "id",
						new QFilter[] { filter });
				isQuote = bills != null && bills.length > 0;
				if (isQuote) {
					break;
				}
			}
		}
		if (!isQuote) {
			QFilter filter = new QFilter("invoiceentry.invoice", "=", Long.parseLong(invoice.getPkValue().toString()));
			filter.and(new QFilter("id", "!=", Long.parseLong(curBillId)));
			filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
			DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_applymentpay", "id", new QFilter[] { filter });
			isQuote = bills != null && bills.length > 0;
		}
		return isQuote;
	}

	/**
	 * Sets the variable "ishasright" to the string true when isHasRight holds; the same option
	 * instance is changed and returned, and is returned unchanged otherwise.
	 */
	private static OperateOption create(final OperateOption option, final boolean isHasRight) {
		if (isHasRight)
			option.setVariableValue("ishasright", Boolean.TRUE.toString());
		return option;
	}

	/**
	 * 校验发票是否已经认领
	 *
	 * @param selCols
	 * @param view
	 * @return
	 */
	public static boolean verifyClaim(ListSelectedRowCollection selCols, IFormView view) {
		// Each selected row's invoice is loaded on its own to read isclaimed, and the row keys of
		// claimed invoices are collected.
		List<Integer> rowIndexList = new ArrayList<>();
		for (ListSelectedRow selRow : selCols) {
			Object invPk = selRow.getPrimaryKeyValue();
			DynamicObject inv = BusinessDataServiceHelper.loadSingle(invPk, "pmct_ininvoice",
					"name,number,isclaimed");
			boolean isClaimed = inv.getBoolean("isclaimed");
			if (isClaimed) {
				rowIndexList.add(selRow.getRowKey());
			}
		}
		// Row keys are sorted and shown 1-based, joined by "、". Example: claimed rows with keys 3
		// and 0 give "1、4" in the error notification and the method returns false; with no claimed
		// rows it returns true without a message.
		Collections.sort(rowIndexList);
		if (rowIndexList.size() > 0) {
			StringBuffer rowIndexs = new StringBuffer();
			for (int i = 0; i < rowIndexList.size(); i++) {
				rowIndexs.append(rowIndexList.get(i) + 1);
				if (i != rowIndexList.size() - 1) {
					rowIndexs.append("、");
				}
			}
			view.showErrorNotification(String.format(ResManager.loadKDString("第%s行发票已认领，无法再次认领。", "InvoiceHelper_13", "pmgt-pmct-business"), rowIndexs));
			return false;
		}
		return true;
	}

	/**
	 * 检验是否已被引用
	 *
	 * @param listing
	 * @return
	 */
	public static DynamicObject verifyUnClaim(DynamicObject listing) {
		DynamicObject quoteBill = null;
		// Reloads the invoice by the listing's primary key, then scans all pmct_applyinvoice rows
		// for entries pointing to it. Unlike verifyQuote, only pmct_paymentapply is searched, no
		// bill is excluded and there is no status filter; the first owning bill is returned, else
		// null.
		DynamicObject inv = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), "pmct_ininvoice",
				"billno,name,number,isclaimed");
		DynamicObject[] applyInvoices = BusinessDataServiceHelper.load("pmct_applyinvoice", "invoice,entryid", new QFilter[] {});
		for (DynamicObject applyInvoice : applyInvoices) {
			if (applyInvoice.getDynamicObject("invoice") == null)
				continue;
			if (inv.getPkValue().toString().equals(applyInvoice.getDynamicObject("invoice").getString("id"))) {
				DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmct_paymentapply", "billno,entryentity.id",
						new QFilter[] { new QFilter("entryentity.id", "=", applyInvoice.getLong("entryid")) });
				if (bill != null) {
					quoteBill = bill;
					return quoteBill;
				}
			}
		}
		return quoteBill;
	}

	/**
	 * 利用HashSet检验选中发票是否都属于同一个组织
	 *
	 * @param dynamicObjects
	 * @param objects
	 * @param view
	 * @return
	 */
	public static boolean verifyOrg(DynamicObject[] dynamicObjects, HashSet<Long> objects, IFormView view) {
		// Adds each invoice's org id to the passed-in set, which keeps the ids afterwards and also
		// counts any ids it already held. Exactly one distinct id passes; otherwise, including an
		// empty array with an empty set, an error notification is shown and false returned.
		int length = dynamicObjects.length;
		for (int i = 0; i < length; i++) {
			DynamicObject org = dynamicObjects[i].getDynamicObject("org");
			Object pkValue = org.getPkValue();
			objects.add(Long.valueOf(pkValue.toString()));
		}
		if (objects.size() != 1) {
			view.showErrorNotification(ResManager.loadKDString("选中的发票不属于同一组织，不能批量认领。", "InvoiceHelper_8", "pmgt-pmct-business"));
			return false;
		}
		return true;
	}

	/**
	 * 校验发票是否同一项目
	 *
	 * @param outInvoices
	 * @return
	 */
	public static boolean verifyProjectOnly(DynamicObject[] outInvoices) {
		// True only when there is at least one invoice, all have a project and all share one
		// project id. A null or empty array or any invoice without a project yields false.
		if (outInvoices != null && outInvoices.length > 0) {
			Set<Long> projectIds = new HashSet<>();
			for (DynamicObject outInvoice : outInvoices) {
				DynamicObject project = outInvoice.getDynamicObject("project");
				if (project == null) {
					return false;
				}
				projectIds.add(project.getLong("id"));
			}
			return projectIds.size() == 1;
		}

		return false;
	}

	/*
	 * 发票处理逻辑
	 */
	public static void processInvoice(JSONObject object, Long org, IFormView view) {
		// Existing invoices to update and new invoices to insert are collected separately and
		// saved at the end; their sizes feed the closing notification.
		List<DynamicObject> updateList = new ArrayList<>();
		List<DynamicObject> insertList = new ArrayList<>();

		// Entries are read from the payload's "data" array; a missing or empty array still leads
		// to the two saves and a notification with zero and zero.
		JSONArray invoiceArray = object.getJSONArray("data");
		if (invoiceArray != null && invoiceArray.size() > 0) {
			for (int index = 0; index < invoiceArray.size(); index++) {
				JSONObject invoice = invoiceArray.getJSONObject(index);
				String invoiceCode = invoice.getString("invoiceCode");
				String invoiceNo = invoice.getString("invoiceNo");

				// An invoice is matched by number, and also by code when the payload gives one, so
				// invoices without a code are matched on number alone.
				QFilter invoiceFilter = new QFilter("invoiceno", "=", invoiceNo);

				if (!StringUtils.isEmpty(invoiceCode)) {
					invoiceFilter.and("invoicecode", "=", invoiceCode);
				}

				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pmct_ininvoice", "invoicestatus", new QFilter[] {invoiceFilter});

				// For an already stored invoice only its status is refreshed from the payload; no
				// other field is touched.
				if (dynamicObject != null) {
					dynamicObject.set("invoicestatus", invoice.getString("invoiceStatus"));
					updateList.add(dynamicObject);
				} else {
					dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_ininvoice"));

					QFilter qFilter = new QFilter("number", "=", invoice.getString("invoiceType"));
					DynamicObject invoiceType = BusinessDataServiceHelper.loadSingle("bd_invoicetype", "id", new QFilter[] {qFilter});
					// Reference data (invoice type, buyer org, seller partner, unit) is looked up
					// by number or name and set only when found, so an unmatched value leaves the
					// field empty rather than failing.
					if (invoiceType != null) {
						dynamicObject.set("invoicetypeid", invoiceType);
					}

					dynamicObject.set("org", org);
					// The accounting org is the company getCompanyByOrg returns for the given org,
					// set only when the map holds an id.
					Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(org, Boolean.FALSE, Boolean.TRUE);
					if (mapOrg != null && !mapOrg.isEmpty()) {
						if (mapOrg.get("id") != null){
							dynamicObject.set("accountorg", mapOrg.get("id"));
						}
					}

					long currUserId = RequestContext.get().getCurrUserId();
					List<Long> userDepartment = UserServiceHelper.getUserDepartment(currUserId , false);
					long currOrg = RequestContext.get().getOrgId();
					// The create org is the current org when the user belongs to it as a
					// department, otherwise the user's main org.
					if (userDepartment.contains(currOrg)) {
						dynamicObject.set("createorg", currOrg);
					} else {
						long userMainOrgId = UserServiceHelper.getUserMainOrgId(currUserId);
						dynamicObject.set("createorg", userMainOrgId);
					}

					// When a code rule exists for pmct_ininvoice under the current org, the bill
					// number is the one the rule generates; without one the payload serial number
					// becomes the bill number.
					boolean exist = CodeRuleServiceHelper.isExist("pmct_ininvoice", dynamicObject, String.valueOf(RequestContext.get().getOrgId()));
					if (exist) {
						dynamicObject.set("billno", CodeRuleServiceHelper.getNumber("pmct_ininvoice", dynamicObject, String.valueOf(RequestContext.get().getOrgId())));
					} else {
						dynamicObject.set("billno", invoice.getString("serialNo"));
					}

					dynamicObject.set("source", InvoiceSourceEnum.SOURCE_01.getValue()); //来源
					dynamicObject.set("invoicecode", invoice.getString("invoiceCode")); //发票代码
					dynamicObject.set("invoiceno", invoice.getString("invoiceNo")); //发票号码
					dynamicObject.set("invoicedate", invoice.getDate("invoiceDate")); //发票开票日期
					dynamicObject.set("invoicestatus", invoice.getString("invoiceStatus")); //发票状态
					dynamicObject.set("totalamount", invoice.getBigDecimal("invoiceAmount")); // 总金额（不含税）
					dynamicObject.set("totaltax", invoice.getBigDecimal("totalTaxAmount")); //  总税额
					dynamicObject.set("totaloftaxamount", invoice.getBigDecimal("totalAmount")); // 总金额（含税）

					String buyerName = invoice.getString("buyerName");
					if (buyerName != null && !buyerName.isEmpty()) {
						QFilter buyerFilter = new QFilter("name", "=", buyerName);
						DynamicObject buyer = BusinessDataServiceHelper.loadSingle("bos_org", "name", new QFilter[]{buyerFilter});
						if (buyer != null) {
							dynamicObject.set("buyer", buyer);
						}
					}

					dynamicObject.set("buyertaxno", invoice.getString("buyerTaxNo"));

					String buyerBankAccount = invoice.getString("buyerAccount");
					// Bank name and account number are split from one combined text by TextHelper;
					// for the buyer this is skipped when the text is missing, while the seller's
					// text is passed on as is.
					if (buyerBankAccount != null) {
						dynamicObject.set("buyerbank", TextHelper.getBankName(buyerBankAccount));
						dynamicObject.set("buyeraccount", TextHelper.getBankNum(buyerBankAccount));
					}

					String buyerAddressPhone = invoice.getString("buyerAddressPhone");
					dynamicObject.set("buyeraddress", TextHelper.getAddress(buyerAddressPhone));
					dynamicObject.set("buyerphone", TextHelper.getPhoneNum(buyerAddressPhone));

					String saleName = invoice.getString("salerName");
					if (saleName != null && !saleName.isEmpty()) {
						QFilter saleFilter = new QFilter("name", "=", saleName);
						DynamicObject saler = BusinessDataServiceHelper.loadSingle("bd_bizpartner", "name", new QFilter[] {saleFilter});
						if (saler != null) {
							dynamicObject.set("seller", saler);
						}
					}

					String salerBankAccount = invoice.getString("salerAccount");
					dynamicObject.set("sellerbank", TextHelper.getBankName(salerBankAccount));
					dynamicObject.set("selleraccount", TextHelper.getBankNum(salerBankAccount));

					String salerAddressPhone = invoice.getString("salerAddressPhone");
					dynamicObject.set("selleraddress", TextHelper.getAddress(salerAddressPhone));
					dynamicObject.set("sellerphone", TextHelper.getPhoneNum(salerAddressPhone));

					// New invoices are stored with billstatus "C" and the current time as create
					// time.
					dynamicObject.set("billstatus", "C");
					dynamicObject.set("createtime", new Date());

					DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
					// Entries are built into a fresh collection owned by the new invoice and
					// assigned in full after the loop, replacing the default entry collection.
					DynamicObjectCollection collection = new DynamicObjectCollection(entryentitys.getDynamicObjectType(), dynamicObject);
					JSONArray items = invoice.getJSONArray("items");
					if (items != null && items.size() > 0) {
						for (int i = 0; i < items.size(); i++) {
							JSONObject item = items.getJSONObject(i);
							DynamicObject entry = new DynamicObject(entryentitys.getDynamicObjectType());
							entry.set("name", item.getString("goodsName"));  // 商品名称
							entry.set("model", item.getString("specModel")); // 规格型号
							String unitName = item.getString("unit");
							if (unitName != null && !unitName.isEmpty()) {
								QFilter unitFilter = new QFilter("name", "=", unitName);
								DynamicObject unit = BusinessDataServiceHelper.loadSingle("bd_measureunits", "name", new QFilter[] {unitFilter});
								if (unit != null) {
									entry.set("unit", unit);  // 单位
								}
							}
							entry.set("qty", item.getBigDecimal("num"));     // 数量
							BigDecimal price = item.getBigDecimal("unitPrice");
							entry.set("price", price);     // 单价（不含税）
							BigDecimal amount = item.getBigDecimal("detailAmount");
							entry.set("amount", amount);        // 金额（不含税）
							BigDecimal tax = item.getBigDecimal("taxRate");
							if (tax != null) {
								// The payload tax rate is a fraction while bd_taxrate stores a
								// percentage, so it is scaled by 100 for the lookup and for
								// taxvalue. Example: taxRate 0.13 looks up 13; with unitPrice 100
								// the tax-inclusive price is 100 × 1.13 = 113. The tax rate
								// reference is set only when exactly one record matches.
								QFilter taxFilter = new QFilter("taxrate", "=", tax.multiply(new BigDecimal("100")));
								DynamicObject[] taxRate = BusinessDataServiceHelper.load("bd_taxrate", "name", new QFilter[] {taxFilter});
								if (taxRate != null && taxRate.length == 1) {
									entry.set("taxrate", taxRate[0]);      //  税率
								}
								entry.set("taxvalue", tax.multiply(new BigDecimal("100")));// 税率值
								if (price != null) {
									entry.set("oftaxprice", price.multiply(BigDecimal.ONE.add(tax)));    //  单价（含税）
								}
							}

							BigDecimal taxAmount = item.getBigDecimal("taxAmount");
							entry.set("tax", taxAmount);  // 税额
							// The tax-inclusive amount is amount plus tax, set only when both are
							// present; for example 100 and 13 give 113.
							if (amount != null && taxAmount != null){
								entry.set("oftaxamount", amount.add(taxAmount));     // 金额（含税）
							}
							collection.add(entry);
						}
					}

					dynamicObject.set("entryentity", collection);
					insertList.add(dynamicObject);
				}
			}
		}

		// Updates are saved before inserts; each call gets an array even when its list is empty.
		SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
		SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));

		// The first count is the new invoices, reported as downloaded; the second is the updated
		// ones.
		view.showTipNotification(String.format(ResManager.loadKDString("下载%1$s条数据，更新%2$s条数据。", "InvoiceHelper_3", "pmgt-pmct-business"), insertList.size(), updateList.size()));
	}

	/**
	 * 校验创建组织为当前单据组织的供应商是否有录用纳税人识别号
	 * @param supplierIds 合同的供应商
	 * @param org 当前组织
	 * @return 错误信息
	 */
	public static String checkConSupplier(List<Long> supplierIds, DynamicObject org) {

		// Returns null when no supplier lacks a tax number or the invoice seller parameter is
		// neither strict nor remind control; otherwise returns an error naming the org and the
		// suppliers.
		String errorTip = null;
		Set<Object> noTexNoSupplier = new HashSet<>(16);
		if(!supplierIds.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", supplierIds.toArray());
			DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "name,tx_register_no", new QFilter[] { qFilter });
			// Names of suppliers whose tax registration number is blank are gathered in a set, so
			// a repeated name appears once.
			if (suppliers.length > 0) {
				Arrays.stream(suppliers).forEach(supplier -> {
					if (StringUtils.isBlank(supplier.getString("tx_register_no"))){
						noTexNoSupplier.add(supplier.getString("name"));
					}
				});
			}
		}

		//同步发票时对销售方和供应商纳税人识别号进行校验(根据参数控制)
		String invoiceSellerParam = ContractHelper.getInvoiceSellerParam();
		//不进行校验则不需要判断是否空，若开启了参数且为不为空则报错
		if(!noTexNoSupplier.isEmpty() && (InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam) ||
				InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam))){
			// The set's brackets become spaces, so [A, B] appears as " A, B " inside the message.
			String noTexNoSupplierStr = noTexNoSupplier.toString().replace("[", " ").replace("]", " ");
			errorTip = String.format(
					ResManager.loadKDString("创建组织为“%1$s”，名称为：“%2$s”的供应商的纳税人识别号为空，请先在主数据-供应商中维护对应供应商的纳税人识别号。",
							"InvoiceHelper_7", "pmgt-pmct-business"),
					org.getString("name"), noTexNoSupplierStr);
		}

		return errorTip;
	}

	/**
	 * 校验发票的销售方和供应商一致问题
	 * @param supplierId 供应商ID
	 * @param invoiceIds 发票IDs
	 * @return 错误信息
	 */
	public static String checkInvoiceSeller(Long supplierId, Set<Long> invoiceIds) {

		// One message per problem invoice, separated by CRLF; an empty string means every invoice
		// passed, and is also returned when there are no ids or the supplier has no business
		// partner.
		StringBuilder errorTip = new StringBuilder();

		if(!invoiceIds.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", invoiceIds.toArray());
			DynamicObject[] inInvoices = BusinessDataServiceHelper.load("pmct_ininvoice", String.join(",",
					"invoiceno", "invoicecode", "seller"), new QFilter[]{qFilter});

			if (inInvoices.length > 0) {
				// The supplier's business partner is the reference every invoice seller must
				// equal.
				DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
				DynamicObject bizPartner = supplier.getDynamicObject("bizpartner");
				if(bizPartner == null) {
					return errorTip.toString();
				}

				long bizPartnerId = Long.parseLong(bizPartner.getPkValue().toString());
				for (DynamicObject invoice : inInvoices) {
					String invoiceNo = invoice.getString("invoiceno");
					String invoiceCode = invoice.getString("invoicecode");
					DynamicObject seller = invoice.getDynamicObject("seller");
					// An invoice without a seller gets a mismatch message keyed by number, or by
					// code and number when a code exists.
					if (seller == null) {
						if (!errorTip.toString().isEmpty()) {
							errorTip.append("\r\n");
						}
						if (StringUtils.isEmpty(invoiceCode)) {
							errorTip.append(String.format(
									ResManager.loadKDString("供应商和发票（发票号码：%1$s）销售方关联的供应商不一致。",
											"InvoiceHelper_11", "pmgt-pmct-business"), invoiceNo));
						} else {
							errorTip.append(String.format(
									ResManager.loadKDString("供应商和发票（发票代码：%1$s，发票号码：%2$s）销售方关联的供应商不一致。",
											"InvoiceHelper_9", "pmgt-pmct-business"), invoiceCode, invoiceNo));
						}
					} else {

						// A seller with no linked suppliers gets a message asking for supplier
						// data; otherwise the seller id must equal the business partner id, else a
						// mismatch message naming code and number is added.
						DynamicObject[] invoiceSuppliers = ContractHelper.getSuppliers(seller.getPkValue());
						if (invoiceSuppliers.length == 0) {
							if (!errorTip.toString().isEmpty()) {
								errorTip.append("\r\n");
							}
							if (StringUtils.isEmpty(invoiceCode)) {
								errorTip.append(String.format(
										ResManager.loadKDString("发票的销售方（发票号码：%1$s，销售方：%2$s）没有关联供应商，请先维护供应商信息。",
												"InvoiceHelper_12", "pmgt-pmct-business"), invoiceNo, seller.getString("name")));
							} else {
								errorTip.append(String.format(
										ResManager.loadKDString("发票（发票代码：%1$s,发票号码：%2$s）的销售方[%3$s]没有关联供应商，请先维护供应商信息。",
												"InvoiceHelper_10", "pmgt-pmct-business"), invoiceCode, invoiceNo,
										seller.getString("name")));
							}
						} else {
							long sellerId = Long.parseLong(seller.getPkValue().toString());
							if (bizPartnerId != sellerId) {
								if (!errorTip.toString().isEmpty()) {
									errorTip.append("\r\n");
								}
								errorTip.append(String.format(ResManager.loadKDString("供应商和发票（发票代码：%1$s，发票号码：%2$s）销售方关联的供应商不一致。",
										"InvoiceHelper_9", "pmgt-pmct-business"), invoiceCode, invoiceNo));
							}
						}
					}
				}
			}
		}
		return errorTip.toString();
	}

	/**
	 * 校验发票的销售方和供应商一致问题
	 * @param supplierId 供应商ID
	 * @param invoices 发票分录信息
	 * @return 错误信息
	 */
	public static String checkInvoiceSeller(Long supplierId, DynamicObjectCollection invoices, Long orgId) {
		// This variant compares by supplier name and tax registration number instead of partner
		// id, using the suppliers ContractHelper.getSuppliers returns for the seller within orgId.
		// Messages are joined by CRLF and an empty string means all invoices passed.
		StringBuilder errorTip = new StringBuilder();
		String supplierName = null;
		String supplierTaxNo = null;
		// When supplierId matches no supplier, name and tax number stay null, so only a seller
		// supplier whose name and tax number are also null would match.
		QFilter qFilter  = new QFilter("id", "=", supplierId);
		DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "name,tx_register_no", new QFilter[] { qFilter });
		if (suppliers.length > 0) {
			DynamicObject supplier = suppliers[0];
			supplierName = supplier.getString("name");
			supplierTaxNo = supplier.getString("tx_register_no");
		}

		if(!invoices.isEmpty()) {
			// Each entry must carry an invoice reference; ids go into a set so an invoice listed
			// twice is checked once.
			Set<Long> invoiceIds = invoices.stream().map(invoice -> Long.parseLong(invoice.getDynamicObject("invoice").getPkValue().toString())).collect(Collectors.toSet());
			qFilter = new QFilter("id", "in", invoiceIds.toArray());
			DynamicObject[] inInvoices = BusinessDataServiceHelper.load("pmct_ininvoice", String.join(",", "invoiceno", "invoicecode", "seller"), new QFilter[] { qFilter });
			if (inInvoices.length > 0) {
				for (DynamicObject invoice : inInvoices) {
					String invoiceNo = invoice.getString("invoiceno");
					String invoiceCode = invoice.getString("invoicecode");
					DynamicObject seller = invoice.getDynamicObject("seller");
					if (seller == null) {
						if (!errorTip.toString().isEmpty()) {
							errorTip.append("\r\n");
						}
						errorTip.append(String.format(ResManager.loadKDString("供应商和发票（发票代码为%1$s,发票号码为%2$s）销售方的名称或纳税识别号不一致。","InvoiceHelper_5", "pmgt-pmct-business"), invoiceCode, invoiceNo));
					} else {
						DynamicObject[] invoiceSuppliers = ContractHelper.getSuppliers(seller.getPkValue(),orgId);
						if(invoiceSuppliers.length > 0){
							// Only the first supplier returned is compared; name and tax number
							// must both be equal or a mismatch message is added.
							DynamicObject supplier = invoiceSuppliers[0];
							String name = supplier.getString("name");
							String tx_register_no = supplier.getString("tx_register_no");
							//先对比名称和纳税人识别号
							if(StringUtils.equals(supplierName,name) && StringUtils.equals(supplierTaxNo,tx_register_no)){
								//两个条件都满足，不进行操作
							}else{
								if (!errorTip.toString().isEmpty()) {
									errorTip.append("\r\n");
								}
								errorTip.append(String.format(ResManager.loadKDString("供应商和发票（发票代码为%1$s,发票号码为%2$s）销售方的名称或纳税识别号不一致。","InvoiceHelper_5", "pmgt-pmct-business"), invoiceCode, invoiceNo));
							}
						}else{
							// When the seller has no supplier under this org, the message names
							// the seller and asks for the business partner data to be maintained.
							if (!errorTip.toString().isEmpty()) {
								errorTip.append("\r\n");
							}
							errorTip.append(String.format(ResManager.loadKDString("名称为[%1$s]的商务伙伴不存在创建组织为当前单据组织的供应商，请在主数据-商务伙伴中维护相关信息。","InvoiceHelper_6", "pmgt-pmct-business"), seller.getString("name")));
						}
					}
				}
			}
		}

		return errorTip.toString();
	}

    /**
     * A blank path is returned unchanged. An http path gets the ticket directly; any other path is
     * first decoded by the file decode service, and if still not http it is turned into a full
     * attachment URL before the ticket is appended.
     */
    public static String getDownloadUrl(final String path){
        if (StringUtils.isNotBlank(path)) {
            if (path.startsWith("http")) {
                return getCsPath(path);
            } else {
                String afterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
                if (afterDecodePath.startsWith("http")) {
                    return getCsPath( afterDecodePath);
                } else {
                    String previewUrl = UrlService.getAttachmentFullUrl(afterDecodePath);
                    return getCsPath(previewUrl);
                }
            }
        }
        return path;
    }


	 /**
	  * Appends the kd_cs_ticket parameter unless the path is blank or already has one, using &
	  * when a query string exists and ? otherwise. Example: "/f?id=1" becomes
	  * "/f?id=1&kd_cs_ticket=" followed by the token.
	  */
	 public static String getCsPath(final String path) {
        if (StringUtils.isNotBlank(path) && !path.contains("kd_cs_ticket")) {
            final String csTicketSuffix = getCsTicketSuffix();
            String result = path;
            if (result.contains("?")) {
                result += "&" + csTicketSuffix;
            } else {
                result += "?" + csTicketSuffix;
            }
            return result;
        }
        return path;
    }

    /**
     * Takes the token from the session named by the current request's global session id.
     */
    public static String getCsTicketSuffix() {
        return "kd_cs_ticket=" + getCsrfToken(RequestContext.get().getGlobalSessionId());
    }

    /**
     * Reads the kdCsrfToken attribute from the session store; a blank session id or an empty
     * attribute map gives an empty string, so the suffix then has no token value.
     */
    public static String getCsrfToken(final String sessionId) {
        final String tkey = "kdCsrfToken";
        String returnValue = "";
        if (StringUtils.isNotBlank(sessionId)) {
            final SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[]{tkey});
            if (sessionInfo != null && sessionInfo.size() > 0) {
                returnValue = sessionInfo.get(tkey);
            }
        }
        return returnValue;
    }

}
