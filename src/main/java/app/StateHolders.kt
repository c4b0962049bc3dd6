package app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

/** Read side of a view model's UI state: a real [StateFlow], so screens use collectAsState(). */
interface UiStateHolder<T> : StateFlow<T>

/** Write side: [update] replaces the value; a null [expected] replaces it unconditionally. */
interface MutableUiStateHolder<T> : UiStateHolder<T> {
    fun update(expected: T?, new: T): Boolean
}

/** A flow collector whose emit may return [VoidResult]. */
interface ValueCollector : FlowCollector<Any?>

object VoidResult
