package app.actions;

public final class ResultChecks {
    private ResultChecks() {
    }

    /** Throws the exception of a failed kotlin.Result handed to a resumed coroutine. */
    public static void checkResult(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
