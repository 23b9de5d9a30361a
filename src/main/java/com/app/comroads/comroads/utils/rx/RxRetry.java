package com.app.comroads.comroads.utils.rx;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

/**
 * Builds the handler for {@code Flowable.retryWhen}: which errors are retried, how often, and the
 * delay before each retry (a fixed list of delays or an exponential backoff). An error that is not
 * retried, or one past the last allowed retry, is passed on downstream.
 */
public final class RxRetry {

    private RxRetry() {
    }

    /** Retries the errors the predicate accepts. */
    public static Builder retryIf(Predicate<Throwable> predicate) {
        return new Builder(predicate);
    }

    /** Retries the errors that are instances of one of the given classes. */
    public static Builder forExceptions(Class<?>[] types) {
        return new Builder(error -> {
            for (Class<?> type : types) {
                if (type.isInstance(error)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Retries every error, telling the consumer before each retry. */
    public static Builder forAnyError(Consumer<RetryError> onRetry) {
        return new Builder(error -> true).doOnRetry(onRetry);
    }

    public static final class Builder {
        private final Predicate<Throwable> predicate;
        private Consumer<RetryError> onRetry;
        private int maxRetries = -1;
        private Flowable<Integer> delays;
        private TimeUnit delayUnit = TimeUnit.MILLISECONDS;
        private long initialDelay;
        private long maxDelay;
        private double factor = 1.0;

        private Builder(Predicate<Throwable> predicate) {
            this.predicate = predicate;
        }

        /** Waits each given delay in turn; once they run out the last one is used again. */
        public Builder withDelays(Flowable<Integer> delays, TimeUnit unit) {
            this.delays = delays;
            this.delayUnit = unit;
            return this;
        }

        /** At most this many retries; unlimited when not set. */
        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder doOnRetry(Consumer<RetryError> onRetry) {
            this.onRetry = onRetry;
            return this;
        }

        /** Waits initialDelay before the first retry, each next wait factor times longer, up to maxDelay. */
        public Builder exponentialBackoff(long initialDelay, long maxDelay, TimeUnit unit, double factor) {
            this.delays = null;
            this.initialDelay = initialDelay;
            this.maxDelay = maxDelay;
            this.delayUnit = unit;
            this.factor = factor;
            return this;
        }

        public Function<Flowable<Throwable>, Publisher<Object>> build() {
            final Predicate<Throwable> predicate = this.predicate;
            final Consumer<RetryError> onRetry = this.onRetry;
            final int maxRetries = this.maxRetries;
            final Flowable<Integer> delays = this.delays;
            final TimeUnit unit = this.delayUnit;
            final long initialDelay = this.initialDelay;
            final long maxDelay = this.maxDelay;
            final double factor = this.factor;
            // Called once per subscription, so each subscription counts its own retries.
            return errors -> {
                final AtomicInteger attempts = new AtomicInteger();
                final List<Integer> delayList = delays != null
                        ? delays.toList().blockingGet() : new ArrayList<>();
                return errors.concatMap(error -> {
                    int attempt = attempts.incrementAndGet();
                    if (!predicate.test(error) || (maxRetries >= 0 && attempt > maxRetries)) {
                        return Flowable.<Object>error(error);
                    }
                    // In milliseconds, so a backoff step of 7.5 s is not cut down to 7 s.
                    long delay;
                    if (delays != null) {
                        delay = unit.toMillis(delayList.isEmpty() ? 0L
                                : delayList.get(Math.min(attempt, delayList.size()) - 1));
                    } else {
                        delay = (long) Math.min(unit.toMillis(initialDelay) * Math.pow(factor, attempt - 1),
                                unit.toMillis(maxDelay));
                    }
                    RetryError retryError = new RetryError(error, attempt, delay);
                    if (onRetry != null) {
                        onRetry.accept(retryError);
                    }
                    return Flowable.timer(delay, TimeUnit.MILLISECONDS).map(tick -> (Object) tick);
                });
            };
        }
    }

    /** An error about to be retried, with the retry's number (from 1) and its delay. */
    public static final class RetryError {
        private final Throwable error;
        private final int attempt;
        private final long delayMillis;

        RetryError(Throwable error, int attempt, long delayMillis) {
            this.error = error;
            this.attempt = attempt;
            this.delayMillis = delayMillis;
        }

        public Throwable getError() {
            return error;
        }

        public int getAttempt() {
            return attempt;
        }

        public long getDelayMillis() {
            return delayMillis;
        }
    }
}
