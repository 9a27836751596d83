/*
 * Stand-in of the host platform: the view a form plug-in shows its notifications on; the host
 * hands it in.
 */
package kd.bos.form;

public interface IFormView {

    void showErrorNotification(String message);

    void showTipNotification(String message);
}
