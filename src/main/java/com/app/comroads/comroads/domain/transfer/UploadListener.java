/*
 * Follows the upload of one local file and reports how it ends to an UploadCallback. A COMPLETED
 * upload deletes the local file and then calls onUploadDone. A CANCELED upload calls onUploadDone
 * without deleting anything, and FAILED calls onUploadFailed. Other states are only logged.
 */
package com.app.comroads.comroads.domain.transfer;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import java.io.File;
import timber.log.Timber;

public class UploadListener implements TransferListener {

    private UploadCallback callback;
    private File file;

    public UploadListener(File file, UploadCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        Timber.d("File %s upload state: %s", file.getName(), state.toString());

        if (state.equals(TransferState.COMPLETED)) {
            // The delete result is only logged; onUploadDone is called even when deletion fails.
            boolean success = file.delete();
            Timber.d("File %s delete %s", file.getName(), success ? "success" : "failure");
        }

        if (state.equals(TransferState.COMPLETED) || state.equals(TransferState.CANCELED)) {
            callback.onUploadDone(file);
        } else if (state.equals(TransferState.FAILED)) {
            callback.onUploadFailed(file);
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // Skips the log while the total is 0; otherwise, for example, 512 of 2048 bytes logs 25%.
        if (bytesTotal != 0) {
            Timber.d("File %s upload progress: %f%%", file.getName(), 100f * bytesCurrent / bytesTotal);
        }
    }

    @Override
    public void onError(int id, Exception ex) {
        // Only logs; the callback learns the outcome through the state changes.
        Timber.e(ex, "Error with file upload");
    }

    public interface UploadCallback {

        void onUploadDone(File file);

        void onUploadFailed(File file);

    }

}
