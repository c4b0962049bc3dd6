package app.actions

import com.torbevio.cbplayer.core.cache.LiveFavoriteItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

interface TwoArgFunction : (Any?, Any?) -> Any?
interface NoArgFunction : () -> Any?
interface OneArgFunction : (Any?) -> Any?

/** The class that task callbacks are: a Kotlin lambda of the given arity. */
abstract class LambdaBase(arity: Int) : Lambda<Any?>(arity)

fun interface ActionCallback {
    fun invoke()
}

fun interface BooleanCallback {
    fun invoke(value: Boolean)
}

/** A lambda picked by [label] over one captured value. 29: keeps favorites of other channels. */
class SwitchLambda(private val captured: Any?, private val label: Int) : LambdaBase(1), OneArgFunction {
    override fun invoke(item: Any?): Any? = when (label) {
        29 -> (item as LiveFavoriteItem).channelId !=
            (captured as FavoriteChannelRequest).channelId
        else -> throw IllegalStateException("no lambda $label")
    }
}

object UnitValue

object TextUtil {
    @JvmStatic fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    @JvmStatic fun containsText(text: CharSequence, part: CharSequence, ignoreCase: Boolean): Boolean =
        text.contains(part, ignoreCase)
}

interface TaskContext : CoroutineContext

class TaskContextImpl(context: CoroutineContext) : TaskContext, CoroutineContext by context

interface TaskScope : CoroutineScope {
    override val coroutineContext: TaskContext
}

/** A [TaskScope] over a running coroutine's scope. */
class TaskScopeImpl(scope: CoroutineScope) : TaskScope {
    override val coroutineContext: TaskContext = TaskContextImpl(scope.coroutineContext)
}

interface JobHandle

/** The job of a task's context; handlers are kotlinx's completion handlers. */
class JobImpl(private val job: Job) : JobHandle {
    @OptIn(InternalCoroutinesApi::class)
    fun attachHandler(
        onCancelling: Boolean,
        invokeImmediately: Boolean,
        handler: (Throwable?) -> Unit
    ): DisposableHandle =
        job.invokeOnCompletion(onCancelling, invokeImmediately, handler)
}

object JobLookup {
    @JvmStatic fun jobOf(context: TaskContext): JobHandle =
        JobImpl(context[Job] ?: throw IllegalStateException("no job in $context"))
}

object KtUtil {
    @JvmStatic fun sameValue(a: Any?, b: Any?): Boolean = a == b

    /** launch(): mask bit 0 takes the default context, bit 1 the default start. */
    @JvmStatic fun launchTask(scope: TaskScope, context: TaskContext?, block: TwoArgFunction, defaultsMask: Int): Job =
        scope.launch(
            if (defaultsMask and 1 != 0) EmptyCoroutineContext else context!!,
            if (defaultsMask and 2 != 0) CoroutineStart.DEFAULT else CoroutineStart.UNDISPATCHED
        ) { runTask<Any?>(block) }
}

/** Runs a task body in the caller's coroutine: with a scope, or with [argument] (a store value). */
@Suppress("UNCHECKED_CAST")
suspend fun <T> runTask(block: TwoArgFunction, argument: Any? = null): T = coroutineScope {
    suspendCoroutineUninterceptedOrReturn<Any?> { c -> block(argument ?: TaskScopeImpl(this), c) } as T
}

/** A task body written as a Kotlin suspend block, for the load tasks. */
abstract class SuspendTask : TwoArgFunction {
    protected abstract suspend fun run()

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, completion: Any?): Any? =
        ::run.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)
}

object SequenceOps {
    @JvmStatic fun filterBy(sequence: Sequence<Any?>, predicate: OneArgFunction): Sequence<Any?> =
        sequence.filter { predicate(it) as Boolean }

    @JvmStatic fun toArrayList(sequence: Sequence<Any?>): ArrayList<Any?> = sequence.toCollection(ArrayList())
}

class IterableSequence(private val source: Iterable<Any?>, flags: Int) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = source.iterator()
}

/** Markers of a state slot; the default task label compares two of them by identity. */
interface StateMarker
object EmptyMarker : StateMarker
object ErrorMarker : StateMarker
