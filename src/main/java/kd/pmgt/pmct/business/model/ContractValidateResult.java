/*
 * The result of a contract check: error is true when the check failed, and the message is then
 * the text to show.
 */
package kd.pmgt.pmct.business.model;

public class ContractValidateResult {

    private final boolean error;
    private final String message;

    public ContractValidateResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
