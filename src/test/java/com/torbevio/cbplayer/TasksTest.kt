package com.torbevio.cbplayer

import androidx.compose.runtime.mutableStateOf
import app.actions.EmptyMarker
import app.actions.FavoriteChannelRequest
import app.actions.LambdaBase
import app.actions.NoArgFunction
import app.actions.OneArgFunction
import app.actions.RestoreFailed
import app.actions.RestoreSuccess
import app.actions.StateMarker
import app.actions.SuspendActionTask
import app.actions.runTask
import com.torbevio.cbplayer.core.cache.Account
import com.torbevio.cbplayer.core.cache.AccountsState
import com.torbevio.cbplayer.core.cache.LiveFavoritesState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val stands = Stands()

    @After fun stop() = stands.stop()

    private fun account(id: String) = Account.newBuilder().setFields(id, id, "p", "http://x", id).build()

    @Test
    fun label0SetsTheAccountActiveOnlyWhenNoneIs() = runBlocking {
        val state = AccountsState.getDefaultInstance().toBuilder().addAccounts(account("a")).addAccounts(account("b")).build()
        val set = runTask<AccountsState>(SuspendActionTask(account("b"), null, 0), state)
        assertEquals("b", set.activeAccountId)
        assertEquals("b", runTask<AccountsState>(SuspendActionTask(account("a"), null, 0), set).activeAccountId)
        assertEquals("", runTask<AccountsState>(SuspendActionTask(account("c"), null, 0), state).activeAccountId)
    }

    @Test
    fun label7PutsTheNewFavoriteFirstAndDropsTheOldEntryOfTheChannel() = runBlocking {
        fun request(id: Int) = FavoriteChannelRequest("u", id, "ch$id", null, "1", "url$id")
        var state = LiveFavoritesState.getDefaultInstance()
        for (id in listOf(1, 2, 1)) state = runTask(SuspendActionTask(request(id), null, 7), state)
        val reread = LiveFavoritesState.parseFrom(state.toByteArray().inputStream())
        assertEquals(listOf(1, 2), reread.getFavoritesByUserOrDefault("u", null).itemsList.map { it.channelId })
        assertEquals("", reread.getFavoritesByUserOrDefault("u", null).itemsList[0].logoUrl)
    }

    @Test
    fun label5MapsTheBackupAnswers() = runBlocking {
        val restored = stands.app.favoritesBackup.restore("demo@server")
        assertEquals(listOf(102), (restored as RestoreSuccess).favorites.map { it.channelId })
        assertEquals(app.actions.RestoreEmpty, stands.app.favoritesBackup.restore("nobody@server"))
        app.actions.BackendRequests.baseUrl = "http://127.0.0.1:1"
        assertTrue(stands.app.favoritesBackup.restore("demo") is RestoreFailed)
    }

    @Test
    fun label6TurnsAnInterruptOnCancellationIntoCancellationException() = runBlocking {
        val started = java.util.concurrent.CountDownLatch(1)
        val job = async(Dispatchers.IO) {
            runTask<Any?>(SuspendActionTask(object : LambdaBase(0), NoArgFunction {
                override fun invoke(): Any? {
                    started.countDown()
                    Thread.sleep(10_000)
                    return null
                }
            }, null))
        }
        started.await()
        job.cancel()
        val failure = runCatching { job.await() }.exceptionOrNull()
        assertTrue(failure is CancellationException)
        assertEquals(42, runTask<Any?>(SuspendActionTask(object : LambdaBase(0), NoArgFunction {
            override fun invoke(): Any? = 42
        }, null)))
    }

    @Test
    fun label13FiresOnlyAtExactlyFourCharacters() = runBlocking {
        val seen = mutableListOf<Any?>()
        val callback = object : LambdaBase(1), OneArgFunction {
            override fun invoke(p: Any?): Any? = seen.add(p)
        }
        for (text in listOf("123", "1234", "12345")) runTask<Any?>(SuspendActionTask(callback, mutableStateOf(text), null))
        assertEquals(listOf("1234"), seen)
    }

    @Test
    fun label24ComparesMarkersByIdentity() = runBlocking {
        val a = object : StateMarker {}
        assertEquals(true, runTask<Any?>(SuspendActionTask(a, null, 24), a))
        assertEquals(false, runTask<Any?>(SuspendActionTask(a, null, 24), object : StateMarker {}))
        assertEquals(false, runTask<Any?>(SuspendActionTask(EmptyMarker, null, 24), EmptyMarker))
    }
}
