/*
 * Exercises CoroutineStarter and CoroutineIntrinsics. Completions record every value they are
 * resumed with into results, and a dispatcher built on an executor only queues its tasks into
 * dispatched. Because queued tasks run only when a test runs them, a test can check that nothing
 * resumed before dispatch and then see the order of results. block builds a coroutine body that
 * finishes at once: it returns its answer, throws it when it is a RuntimeException, or returns
 * COROUTINE_SUSPENDED, which leaves the completion unresumed.
 */
package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.coroutines.CoroutineIntrinsics;
import app.coroutines.CoroutineStarter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.internal.ScopeCoroutine;

import org.junit.Test;

/** The two coroutine helpers have no caller in the app: these tests are their example. */
public class CoroutinesTest {
    /**
     * Tasks the recording dispatcher received, held until a test runs them.
     */
    private final List<Runnable> dispatched = new ArrayList<>();
    /**
     * Everything a completion was resumed with, in order: plain values on success, Result.Failure
     * objects on exceptions.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Completion that carries the given context, so a dispatcher in that context decides where the
     * coroutine resumes. Each resumeWith value is appended to results.
     */
    private Continuation<Object> completion(CoroutineContext context) {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return context;
            }

            @Override
            public void resumeWith(Object result) {
                results.add(result);
            }
        };
    }

    private CoroutineContext recordingDispatcher() {
        // The list's add method serves as the Executor, and ExecutorsKt.from turns it into a
        // dispatcher, so a dispatch only stores the Runnable.
        return ExecutorsKt.from((Executor) dispatched::add);
    }

    /**
     * The receiver and continuation are ignored. The body completes in one step, so a plain return
     * is its result and a throw is its failure.
     */
    private static Function2<Object, Continuation<? super Object>, Object> block(Object answer) {
        return (receiver, continuation) -> {
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
            return answer;
        };
    }

    private static Throwable failure(Object result) {
        // A failed kotlin.Result is held as a Result.Failure carrying the exception, so this cast
        // fails for a success value.
        return ((Result.Failure) result).exception;
    }

    @Test
    public void startersResumeThroughTheDispatcher() {
        Continuation<Object> completion = completion(recordingDispatcher());
        CoroutineStarter.startCoroutine(IntrinsicsKt.createCoroutineUnintercepted(block("first"), null, completion), completion);
        CoroutineStarter.startCoroutineCancellable$default(block("second"), null, completion, null, 4, null);
        // Both starts went through the dispatcher in the completion's context: each queued one
        // task, and neither body has run yet.
        assertTrue(results.isEmpty());
        assertEquals(2, dispatched.size());
        // Running the queued tasks in order resumes each body, and each result reaches the
        // completion in start order.
        dispatched.forEach(Runnable::run);
        assertEquals(List.of("first", "second"), results);
    }

    @Test
    public void aThrowWhileStartingReachesCompletionAndCaller() {
        IllegalStateException refused = new IllegalStateException("refused");
        // An executor that throws refuses the dispatch, so the start fails before the body runs.
        Continuation<Object> completion = completion(ExecutorsKt.from((Executor) task -> {
            throw refused;
        }));
        try {
            CoroutineStarter.startCoroutineCancellable(block("never"), null, completion, null);
            fail();
        } catch (IllegalStateException e) {
            assertSame(refused, e);
        }
        // The same exception also resumed the completion as a failure, so both the caller and the
        // completion see it.
        assertSame(refused, failure(results.get(0)));
    }

    @Test
    public void uncheckedStartRunsOnTheCallingThread() {
        // The unchecked start runs the body at once on this thread with no dispatcher. A return or
        // a throw resumes the completion, while a body returning COROUTINE_SUSPENDED resumes
        // nothing, which is why three starts leave two results.
        CoroutineIntrinsics.startCoroutineUnchecked(block("value"), null, completion(EmptyCoroutineContext.INSTANCE));
        IllegalStateException thrown = new IllegalStateException("thrown");
        CoroutineIntrinsics.startCoroutineUnchecked(block(thrown), null, completion(EmptyCoroutineContext.INSTANCE));
        CoroutineIntrinsics.startCoroutineUnchecked(block(IntrinsicsKt.getCOROUTINE_SUSPENDED()), null, completion(EmptyCoroutineContext.INSTANCE));
        assertEquals(2, results.size());
        assertEquals("value", results.get(0));
        assertSame(thrown, failure(results.get(1)));
    }

    @Test
    public void invokeInScopeReturnsSuspendsOrThrows() {
        Continuation<Object> outer = completion(EmptyCoroutineContext.INSTANCE);
        // invokeInScope hands the body's value or the suspended marker back to its caller, and
        // lets the body's exception propagate, as the three calls check.
        assertEquals("value", CoroutineIntrinsics.invokeInScope(new ScopeCoroutine<>(EmptyCoroutineContext.INSTANCE, outer), null, block("value")));
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), CoroutineIntrinsics.invokeInScope(
                new ScopeCoroutine<>(EmptyCoroutineContext.INSTANCE, outer), null, block(IntrinsicsKt.getCOROUTINE_SUSPENDED())));
        try {
            CoroutineIntrinsics.invokeInScope(new ScopeCoroutine<>(EmptyCoroutineContext.INSTANCE, outer), null, block(new IllegalStateException("scope")));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("scope", e.getMessage());
        }
    }
}
