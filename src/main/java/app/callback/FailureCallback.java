/*
 * Callback contract that is handed the error of failed work.
 */
package app.callback;

public interface FailureCallback {
    void onFailure(Exception error);
}
