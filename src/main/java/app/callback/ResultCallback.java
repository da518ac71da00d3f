/*
 * Callback contract that is handed a finished Result as a whole.
 */
package app.callback;

public interface ResultCallback {
    void onComplete(Result result);
}
