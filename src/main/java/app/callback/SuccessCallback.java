/*
 * Callback contract that is handed the value of finished work.
 */
package app.callback;

public interface SuccessCallback {
    void onSuccess(Object value);
}
