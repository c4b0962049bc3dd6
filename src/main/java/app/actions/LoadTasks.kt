/*
 * Three task classes, one per catalogue view model, each holding a model and a label and running
 * that model's load with the label when the task runs.
 */
package app.actions

import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel
import com.torbevio.cbplayer.feature.movies.MoviesViewModel
import com.torbevio.cbplayer.feature.series.SeriesViewModel
import kotlin.coroutines.Continuation

/** The two panel loads of a catalogue refresh: label 2 the categories, 3 the items. */
class MoviesLoadTask(
    private val model: MoviesViewModel,
    completion: Continuation<*>?,
    private val label: Int
) : SuspendTask() {
    /**
     * Returns whatever load gives for the stored label; the task adds no handling of its own.
     */
    override suspend fun run() = model.load(label)
}

class SeriesLoadTask(
    private val model: SeriesViewModel,
    completion: Continuation<*>?,
    private val label: Int
) : SuspendTask() {
    override suspend fun run() = model.load(label)
}

class LiveTVLoadTask(
    private val model: LiveTVViewModel,
    completion: Continuation<*>?,
    private val label: Int
) : SuspendTask() {
    override suspend fun run() = model.load(label)
}
