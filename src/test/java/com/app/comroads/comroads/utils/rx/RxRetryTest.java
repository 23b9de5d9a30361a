/*
 * Checks the retry schedules that RxRetry builders produce: which errors are retried, after what
 * delays and how many times, all measured on RxJava's TestScheduler as a virtual clock. Each test
 * wraps a source that always errors and counts its subscriptions, attaches the rule with
 * retryWhen, then moves the clock and compares call counts or recorded delays. The clock is
 * installed as the computation scheduler before each test and removed after it, and the shared
 * counter is reset by hand between the two cases inside a test.
 */
package com.app.comroads.comroads.utils.rx;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The retry rules the app builds with RxRetry (AuthService, EventManager), on a virtual clock. */
@RunWith(RobolectricTestRunner.class)
public class RxRetryTest {

    private final TestScheduler clock = new TestScheduler();
    /**
     * Counts subscriptions to every source built by failing(), so one test's two cases must reset
     * it between them.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @Before
    public void useVirtualClock() {
        // Any request for the computation scheduler now gets the virtual clock, so delayed retries
        // wait until the test advances it; this must happen before subscribing.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void reset() {
        // Puts the real schedulers back so later tests do not share this clock.
        RxJavaPlugins.reset();
    }

    private Flowable<Object> failing(Throwable error) {
        // defer runs this body on each subscription, so every resubscription made by retryWhen
        // counts as one more call.
        return Flowable.defer(() -> {
            calls.incrementAndGet();
            return Flowable.error(error);
        });
    }

    /** Calls made by each moment (in ms) on the clock. */
    private List<Integer> callsAt(long... millis) {
        List<Integer> out = new ArrayList<>();
        for (long at : millis) {
            // The moments are absolute times since the clock started, not gaps, so they must be
            // given in ascending order.
            clock.advanceTimeTo(at, TimeUnit.MILLISECONDS);
            out.add(calls.get());
        }
        return out;
    }

    /** AuthService's rule: every error but an HTTP 403, after 3, 5 and 10 s, at most three times. */
    private static io.reactivex.functions.Function<Flowable<Throwable>, org.reactivestreams.Publisher<Object>> authRule() {
        // Retries unless the error is an HTTP error with code 403; any other error, including
        // other HTTP codes, passes the predicate.
        return RxRetry.retryIf(t -> !(t instanceof retrofit2.HttpException && ((retrofit2.HttpException) t).code() == 403))
                .withDelays(Flowable.just(3, 5, 10), TimeUnit.SECONDS).maxRetries(3).build();
    }

    @Test
    public void authRuleRetriesAfterThreeFiveAndTenSecondsThenGivesUpAndNeverRetriesA403() {
        IOException down = new IOException("down");
        TestSubscriber<Object> login = failing(down).retryWhen(authRule()).test();
        // Trace: the first call happens at 0, the second at 3000, the third at 3000+5000=8000 and
        // the fourth at 8000+10000=18000; nothing more follows even at ten minutes, because three
        // retries is the maximum.
        assertEquals(java.util.Arrays.asList(1, 1, 2, 2, 3, 3, 4, 4), callsAt(0, 2999, 3000, 7999, 8000, 17999, 18000, 600000));
        login.assertError(down);

        calls.set(0);
        retrofit2.HttpException forbidden = new retrofit2.HttpException(retrofit2.Response.error(403,
                okhttp3.ResponseBody.create(null, "")));
        // The error arrives without the clock moving, which shows that a 403 is passed on at once
        // and never delayed.
        failing(forbidden).retryWhen(authRule()).test().assertError(forbidden);
        assertEquals(1, calls.get());
    }

    @Test
    public void backoffGrowsByItsFactorUpToTheCapAndRetriesOnlyTheGivenExceptions() {
        List<Long> delays = new ArrayList<>();
        IOException offline = new IOException("offline");
        TestSubscriber<Object> address = failing(offline)
                .retryWhen(RxRetry.forExceptions(new Class[]{IOException.class})
                        .doOnRetry(e -> delays.add(e.getDelayMillis()))
                        .maxRetries(5).exponentialBackoff(5L, 30L, TimeUnit.SECONDS, 1.5).build())
                .test();
        // Ten minutes is far beyond the sum of all five delays, so every retry has fired.
        clock.advanceTimeBy(10, TimeUnit.MINUTES);
        // Each delay is the previous one times 1.5: 5000, 7500, 11250, 16875, then 25312.5
        // truncated to 25312, all under the 30 s cap.
        assertEquals(java.util.Arrays.asList(5000L, 7500L, 11250L, 16875L, 25312L), delays);
        // One first call plus five retries.
        assertEquals(6, calls.get());
        address.assertError(offline);

        calls.set(0);
        IllegalStateException bug = new IllegalStateException("bug");
        failing(bug).retryWhen(RxRetry.forExceptions(new Class[]{IOException.class})
                .exponentialBackoff(5L, 30L, TimeUnit.SECONDS, 1.5).build()).test().assertError(bug);
        assertEquals(1, calls.get());
    }

    @Test
    public void anyErrorIsRetriedWithoutLimitAtMostTheCapApart() {
        List<Long> delays = new ArrayList<>();
        TestSubscriber<Object> download = failing(new RuntimeException("camera gone"))
                .retryWhen(RxRetry.forAnyError(e -> delays.add(e.getDelayMillis()))
                        .exponentialBackoff(5L, 600L, TimeUnit.SECONDS, 1.1).build())
                .test();
        clock.advanceTimeBy(10, TimeUnit.HOURS);
        download.assertNoErrors();
        // Each retry is recorded when it is scheduled, so delays holds the fired retries plus one
        // still pending, which equals the first call plus the fired retries.
        assertEquals(delays.size(), calls.get()); // the last retry is still waiting
        // Growing by 1.1 from 5 s passes 600 s long before ten hours, so the delay has settled at
        // the cap.
        assertEquals(600_000L, (long) delays.get(delays.size() - 1));
    }
}
