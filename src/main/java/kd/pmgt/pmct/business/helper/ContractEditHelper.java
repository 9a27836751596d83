/*
 * Helpers of the contract edit form. ContractAmtUpdateRecordsHelper names this class as its
 * logger's class; it holds nothing else.
 */
package kd.pmgt.pmct.business.helper;

public class ContractEditHelper {
}
