/*
 * Tests the run logic in at_2.DefaultImpls by building an anonymous at_2 whose state, delegate and
 * mode come from the arguments, with its other methods passing straight to DefaultImpls. Resumed
 * records whether it was resumed with a value or with an exception. One test covers a cancelled
 * job in CANCELLABLE mode, the same job in mode 0, a CompletedExceptionally state, and a
 * continuation whose resume throws.
 */
package kotlinx.coroutines.experimental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import kotlin.coroutines.experimental.Continuation;
import kotlin.coroutines.experimental.CoroutineContext;
import kotlin.coroutines.experimental.EmptyCoroutineContext;
import org.junit.Test;

public class DispatchedTaskTest {

    /** Keeps how it was resumed; a resume throws toThrow when set. */
    private static final class Resumed implements Continuation<Object> {
        /**
         * Tests pass a Job as the whole context, or the empty context.
         */
        final CoroutineContext context;
        Object value;
        Throwable exception;
        /**
         * When set, resume throws this instead of recording the value.
         */
        RuntimeException toThrow;

        Resumed(CoroutineContext context) {
            this.context = context;
        }

        @Override public CoroutineContext getContext() {
            return context;
        }

        @Override public void resume(Object value) {
            if (toThrow != null) {
                throw toThrow;
            }
            this.value = value;
        }

        @Override public void resumeWithException(Throwable exception) {
            this.exception = exception;
        }
    }

    /** Runs the dispatched task that resumes continuation in mode with state. */
    private static void run(Resumed continuation, int mode, Object state) {
        // The delegate is a new ar wrapping the continuation on each call, and only the state,
        // delegate and mode vary between calls.
        new at_2<Object>() {
            @Override public Object takeState() {
                return state;
            }

            @Override public Continuation<Object> getDelegate() {
                return new ar<>(continuation);
            }

            @Override public int getResumeMode() {
                return mode;
            }

            @Override public <T> T getSuccessfulResult(Object taken) {
                return at_2.DefaultImpls.getSuccessfulResult(this, taken);
            }

            @Override public Throwable getExceptionalResult(Object taken) {
                return at_2.DefaultImpls.getExceptionalResult(this, taken);
            }

            @Override public void run() {
                at_2.DefaultImpls.run(this);
            }
        }.run();
    }

    @Test
    public void resumesWithTheStateItsFailureOrTheJobsCauseAndWrapsWhatGoesWrong() {
        CancellationException cancelled = new CancellationException("cancelled");
        Job cancelledJob = JobKt.Job(null);
        cancelledJob.cancel(cancelled);
        Resumed onCancelledJob = new Resumed(cancelledJob);
        // In CANCELLABLE mode the cancelled job wins over the value: the continuation gets the
        // job's cause, the very same object, and no value.
        run(onCancelledJob, bt.CANCELLABLE, "value");
        assertSame(cancelled, onCancelledJob.exception);
        assertNull(onCancelledJob.value);

        Resumed inAnotherMode = new Resumed(cancelledJob);
        // With mode 0 the same cancelled job is ignored, and the value is delivered.
        run(inAnotherMode, 0, "value");
        assertEquals("value", inAnotherMode.value);

        IOException failure = new IOException("lost");
        Resumed exceptional = new Resumed(JobKt.Job(null));
        // On a job that is still active, a CompletedExceptionally state is delivered through
        // resumeWithException with its own exception.
        run(exceptional, bt.CANCELLABLE, new CompletedExceptionally(failure));
        assertSame(failure, exceptional.exception);

        Resumed throwing = new Resumed(EmptyCoroutineContext.INSTANCE);
        throwing.toThrow = new IllegalArgumentException("bad");
        try {
            // The test expects the throwing resume to surface from run as an aq whose cause is the
            // very exception that resume threw.
            run(throwing, 0, "value");
            fail("expected aq");
        } catch (aq expected) {
            assertSame(throwing.toThrow, expected.getCause());
        }
    }
}
