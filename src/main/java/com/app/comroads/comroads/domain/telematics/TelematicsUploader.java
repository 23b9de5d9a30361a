/*
 * Queues telematics reports and posts them through ReportService. Each enqueue builds a task that
 * makes the call and a callback that holds that same task. The task goes into an UploadQueue, and
 * on a successful response the callback removes it and restarts the queue's scheduler. On an HTTP
 * error or a network failure only a log line is written, and the task is not removed here.
 */
package com.app.comroads.comroads.domain.telematics;

import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.utils.UploadQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TelematicsUploader {

    private volatile static TelematicsUploader instance;

    static TelematicsUploader getInstance() {
        if (instance == null) {
            synchronized (TelematicsUploader.class) {
                if (instance == null) {
                    instance = new TelematicsUploader(ServiceLocator.getUserService());
                }
            }
        }
        return instance;
    }

    private ReportService api;

    private UploadQueue logger = new UploadQueue(getClass().getSimpleName());

    private TelematicsUploader(ReportService api) {
        this.api = api;
    }

    void enqueue(ReportService.ReportBody body) {
        UploadCallback callback = new UploadCallback(logger);

        // The task must exist before setOnFinished, because the callback keeps this exact Runnable
        // object to pass to removeTask.
        Runnable task = () -> upload(body, callback);

        // the callback removes the task from the queue once the upload succeeded
        callback.setOnFinished(task);
        logger.enqueue(task);
    }

    private void upload(ReportService.ReportBody body, UploadCallback callback) {
        timber.log.Timber.d("TelematicsReport - upload queue making server call");
        // Retrofit's enqueue is asynchronous; the outcome arrives later on the callback.
        api.postReport(body).enqueue(callback);
    }

    static class UploadCallback implements Callback<Void> {
        private UploadQueue logger;
        private Runnable onFinished;

        UploadCallback(UploadQueue logger) {
            this.logger = logger;
        }

        void setOnFinished(Runnable onFinished) {
            this.onFinished = onFinished;
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            // isSuccessful is false for non-2xx codes, and such a response only logs.
            if (!response.isSuccessful()) {
                timber.log.Timber.d(" TelematicsReport upload failed");
            } else {
                timber.log.Timber.d("TelematicsReport uploaded successfully");
                logger.removeTask(onFinished);
                logger.restartScheduler();
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable throwable) {
            timber.log.Timber.d(throwable, "TelematicsReport upload failed");
        }
    }
}
