package app.actions;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

/**
 * Cancel handler of a blocking block: interrupts the thread that runs it when its job is
 * cancelled. States: 0 working, 1 finished, 2 interrupting, 3 interrupted.
 */
public final class InterruptionState implements Function1<Throwable, Unit> {
    public static final AtomicIntegerFieldUpdater<InterruptionState> STATE =
            AtomicIntegerFieldUpdater.newUpdater(InterruptionState.class, "state");

    private volatile int state;
    private final Thread thread = Thread.currentThread();
    private final Job job;
    public DisposableHandle handle;

    public InterruptionState(Job job) {
        this.job = job;
    }

    /** After the block: detaches from the job, or clears an interrupt that was already sent. */
    public void clearInterruption() {
        while (true) {
            int current = state;
            if (current == 0) {
                if (STATE.compareAndSet(this, 0, 1)) {
                    if (handle != null) {
                        handle.dispose();
                    }
                    return;
                }
            } else if (current == 3) {
                Thread.interrupted();
                return;
            } else if (current != 2) {
                invalidState(current);
            }
        }
    }

    /** Job cancelled: interrupts the blocked thread once, if the block still runs. */
    @Override
    public Unit invoke(Throwable cause) {
        while (true) {
            int current = state;
            if (current == 0) {
                if (STATE.compareAndSet(this, 0, 2)) {
                    thread.interrupt();
                    state = 3;
                    return Unit.INSTANCE;
                }
            } else if (current == 1 || current == 2 || current == 3) {
                return Unit.INSTANCE;
            } else {
                invalidState(current);
            }
        }
    }

    public static Void invalidState(int state) {
        throw new IllegalStateException("Illegal state " + state);
    }
}
