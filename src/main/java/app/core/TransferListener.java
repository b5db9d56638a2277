/*
 * Callback contract through which a transfer reports bytes, progress, length, messages, failures,
 * results, records and completion.
 */
package app.core;

public interface TransferListener {
    void onBytes(long bytesTransferred);
    void onProgress(long percent);
    void onMessage(String message);
    void onFailure(String message);
    void onResult(String message, boolean created);
    void onRecord(String json, int[] deleted);
    void onLength(long totalLength);
    void onComplete();
}
