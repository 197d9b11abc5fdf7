package kotlinx.coroutines.experimental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import kotlin.coroutines.experimental.Continuation;
import kotlin.coroutines.experimental.CoroutineContext;
import kotlin.coroutines.experimental.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class DispatchedTaskTest {

    /** A job in a coroutine's context, active or cancelled with cause. */
    private static final class Job implements bg {
        final boolean active;
        final Throwable cause;

        Job(boolean active, Throwable cause) {
            this.active = active;
            this.cause = cause;
        }

        @Override public boolean g() {
            return active;
        }

        @Override public Throwable i() {
            return cause;
        }

        @Override public CoroutineContext.Key<?> getKey() {
            return bg.Key;
        }

        @Override public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
            return bg.DefaultImpls.get(this, key);
        }

        @Override public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
            return bg.DefaultImpls.fold(this, initial, operation);
        }

        @Override public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
            return bg.DefaultImpls.minusKey(this, key);
        }

        @Override public CoroutineContext plus(CoroutineContext context) {
            return bg.DefaultImpls.plus(this, context);
        }
    }

    /** Keeps how it was resumed; a resume throws toThrow when set. */
    private static final class Resumed implements Continuation<Object> {
        final CoroutineContext context;
        Object value;
        Throwable exception;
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
        new at_2<Object>() {
            @Override public Object e() {
                return state;
            }

            @Override public Continuation<Object> h() {
                return new ar<>(continuation);
            }

            @Override public int i() {
                return mode;
            }

            @Override public <T> T b(Object taken) {
                return at_2.DefaultImpls.b(this, taken);
            }

            @Override public Throwable c(Object taken) {
                return at_2.DefaultImpls.c(this, taken);
            }

            @Override public void run() {
                at_2.DefaultImpls.run(this);
            }
        }.run();
    }

    @Test
    public void resumesWithTheStateItsFailureOrTheJobsCauseAndWrapsWhatGoesWrong() {
        IllegalStateException cancelled = new IllegalStateException("cancelled");
        Resumed onCancelledJob = new Resumed(new Job(false, cancelled));
        run(onCancelledJob, bt.CANCELLABLE, "value");
        assertSame(cancelled, onCancelledJob.exception);
        assertNull(onCancelledJob.value);

        Resumed inAnotherMode = new Resumed(new Job(false, cancelled));
        run(inAnotherMode, 0, "value");
        assertEquals("value", inAnotherMode.value);

        IOException failure = new IOException("lost");
        Resumed exceptional = new Resumed(new Job(true, null));
        run(exceptional, bt.CANCELLABLE, new t(failure));
        assertSame(failure, exceptional.exception);

        Resumed throwing = new Resumed(EmptyCoroutineContext.INSTANCE);
        throwing.toThrow = new IllegalArgumentException("bad");
        try {
            run(throwing, 0, "value");
            fail("expected aq");
        } catch (aq expected) {
            assertSame(throwing.toThrow, expected.getCause());
        }
    }
}
