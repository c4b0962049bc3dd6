package app.actions

import app.MutableUiStateHolder
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface MutableStateHolder<T> : StateFlow<T>

/** The one state holder behind both names; a null expected value sets the state unconditionally. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class StateHolderImpl<T> private constructor(private val flow: MutableStateFlow<T>) :
    MutableStateHolder<T>, MutableUiStateHolder<T>, StateFlow<T> by flow {

    constructor(initial: T) : this(MutableStateFlow(initial))

    fun replaceState(expected: T?, new: T): Boolean =
        if (expected == null) {
            flow.value = new
            true
        } else {
            flow.compareAndSet(expected, new)
        }

    override fun update(expected: T?, new: T): Boolean = replaceState(expected, new)
}
