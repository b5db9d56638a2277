package app.core;

/**
 * One callback handed between the app's parts: storage ready, sync done or failed, download
 * finished or progressed, a snackbar action taken.
 */
public interface ResultCallback {
    void onDone(Object result);
}
