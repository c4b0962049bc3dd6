package app.actions

import com.torbevio.cbplayer.core.cache.LiveFavoriteItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.coroutineScope

/** A lambda picked by [label] over one captured value. 29: keeps favorites of other channels. */
class SwitchLambda(private val captured: Any?, private val label: Int) : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = when (label) {
        29 -> (item as LiveFavoriteItem).channelId !=
            (captured as FavoriteChannelRequest).channelId
        else -> throw IllegalStateException("no lambda $label")
    }
}

/** Runs a task body in the caller's coroutine: with its scope, or with [argument] (a store value). */
@Suppress("UNCHECKED_CAST")
suspend fun <T> runTask(block: (Any?, Any?) -> Any?, argument: Any? = null): T = coroutineScope {
    suspendCoroutineUninterceptedOrReturn<Any?> { c -> block(argument ?: this, c) } as T
}

/** A task body written as a Kotlin suspend block, for the load tasks. */
abstract class SuspendTask : (Any?, Any?) -> Any? {
    protected abstract suspend fun run()

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, completion: Any?): Any? =
        ::run.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)
}

/** Markers of a state slot; the default task label compares two of them by identity. */
interface StateMarker
object EmptyMarker : StateMarker
object ErrorMarker : StateMarker
