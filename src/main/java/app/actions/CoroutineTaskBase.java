package app.actions;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/** Base of the hand-written suspend-lambda bodies: arity and completion as in SuspendLambda. */
public abstract class CoroutineTaskBase extends SuspendLambda {
    @SuppressWarnings("unchecked")
    protected CoroutineTaskBase(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
