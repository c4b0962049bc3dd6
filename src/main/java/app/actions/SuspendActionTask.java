/*
 * Packs many small coroutine bodies into one suspend lambda class, and the label fixed at
 * construction picks which body runs. The coroutine machinery calls invoke with a receiver and a
 * continuation. invoke calls create, which builds a fresh instance with the same label and
 * captured value, and with either the old target or the receiver as its target; invoke then runs
 * invokeSuspend on that instance once, passing Unit. invokeSuspend switches on label, casts target
 * and captured to the types that branch needs, and runs straight through with no suspension point.
 * It returns Unit or a computed value such as an updated state message, a filtered list, a restore
 * outcome or a boolean.
 */
package app.actions;

import android.content.Context;
import android.util.Log;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.cbplayer.testecb.R;
import com.torbevio.cbplayer.CBPlayerApplication;
import com.torbevio.cbplayer.core.cache.Account;
import com.torbevio.cbplayer.core.cache.AccountsState;
import com.torbevio.cbplayer.core.cache.LiveFavoriteItem;
import com.torbevio.cbplayer.core.cache.LiveFavoritesState;
import com.torbevio.cbplayer.core.cache.UserLiveFavorites;
import com.torbevio.cbplayer.core.favorites.FavoritesBackupService;
import com.torbevio.cbplayer.core.favorites.RestoreResponse;
import com.torbevio.cbplayer.feature.details.ContentDetailsViewModel;
import com.torbevio.cbplayer.feature.episodes.EpisodeSelectionViewModel;
import com.torbevio.cbplayer.feature.livetv.LiveTVViewModel;
import com.torbevio.cbplayer.feature.login.LoginViewModel;
import com.torbevio.cbplayer.feature.movies.MoviesViewModel;
import com.torbevio.cbplayer.feature.player.PlayerViewModel;
import com.torbevio.cbplayer.feature.player.osd.OsdViewModel;
import com.torbevio.cbplayer.feature.series.SeriesViewModel;
import com.torbevio.cbplayer.feature.settings.SettingsViewModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * label selects the branch in create, invoke and invokeSuspend; target and captured hold the two
 * values each branch works on, and for some labels create fills target from the receiver argument.
 */
public final class SuspendActionTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Final because create never changes an instance's label; it builds a new instance with the
     * same label instead.
     */
    public final int label;
    /**
     * Set only by a constructor, so every copy made by create shares the same captured object.
     */
    public final Object captured;
    /**
     * Not final because create assigns the receiver here after construction for labels 0, 6, 7, 8,
     * 12, 17, 19 and 24.
     */
    public Object target;

    /**
     * Always produces label 6 with the block in captured; target stays null until create copies in
     * the receiver scope.
     */
    public SuspendActionTask(Function0 block, Continuation continuation) {
        // Arity 2 matches Function2: the receiver plus the continuation.
        super(2, continuation);
        this.label = 6;
        this.captured = block;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        SuspendActionTask task;
        switch (this.label) {
            default: {
                // The copy gets label 24, not this instance's label, so a later create on it also
                // lands here.
                task = new SuspendActionTask(this.captured, continuation, 24);
                task.target = value;
                return task;
            }
            case 23: {
                // For this and the other copy-both labels the receiver passed to invoke is
                // discarded, so the body depends only on values fixed when the instance was first
                // built.
                return new SuspendActionTask(this.target, this.captured, continuation, 23);
            }
            case 22: {
                return new SuspendActionTask(this.target, this.captured, continuation, 22);
            }
            case 21: {
                return new SuspendActionTask(this.target, this.captured, continuation, 21);
            }
            case 20: {
                return new SuspendActionTask(this.target, this.captured, continuation, 20);
            }
            case 19: {
                task = new SuspendActionTask(this.captured, continuation, 19);
                task.target = value;
                return task;
            }
            case 18: {
                return new SuspendActionTask(this.target, this.captured, continuation, 18);
            }
            case 17: {
                task = new SuspendActionTask(this.captured, continuation, 17);
                task.target = value;
                return task;
            }
            case 16: {
                return new SuspendActionTask(this.target, this.captured, continuation, 16);
            }
            case 15: {
                return new SuspendActionTask(this.target, this.captured, continuation, 15);
            }
            case 14: {
                return new SuspendActionTask(this.target, this.captured, continuation, 14);
            }
            case 13: {
                // Uses the dedicated constructor, which sets label 13 itself and restores the
                // callback and state types.
                return new SuspendActionTask((Function1)this.target, (MutableState)this.captured, continuation);
            }
            case 12: {
                task = new SuspendActionTask(this.captured, continuation, 12);
                task.target = value;
                return task;
            }
            case 11: {
                return new SuspendActionTask(this.target, this.captured, continuation, 11);
            }
            case 10: {
                return new SuspendActionTask(this.target, this.captured, continuation, 10);
            }
            case 9: {
                return new SuspendActionTask(this.target, this.captured, continuation, 9);
            }
            case 8: {
                task = new SuspendActionTask(this.captured, continuation, 8);
                task.target = value;
                return task;
            }
            case 7: {
                task = new SuspendActionTask(this.captured, continuation, 7);
                task.target = value;
                return task;
            }
            case 6: {
                // The Function0 constructor fixes label 6, so no label argument is passed here.
                task = new SuspendActionTask((Function0)this.captured, continuation);
                task.target = value;
                return task;
            }
            case 5: {
                return new SuspendActionTask(this.target, this.captured, continuation, 5);
            }
            case 4: {
                return new SuspendActionTask(this.target, this.captured, continuation, 4);
            }
            case 3: {
                return new SuspendActionTask(this.target, this.captured, continuation, 3);
            }
            case 2: {
                return new SuspendActionTask(this.target, this.captured, continuation, 2);
            }
            case 1: {
                return new SuspendActionTask(this.target, this.captured, continuation, 1);
            }
            case 0:
        }
        // Label 0 falls through to this code, which gives the copy label 0 and stores the receiver
        // as target.
        task = new SuspendActionTask(this.captured, continuation, 0);
        task.target = value;
        return task;
    }

    @Override
    public final Object invoke(Object argument, Object completion) {
        switch (this.label) {
            default: {
                // Returns the body's result, which for label 24 is the Boolean from the marker
                // comparison.
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 23: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                // The body's value is dropped here, and the caller always gets Unit for this
                // label.
                return Unit.INSTANCE;
            }
            case 22: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 21: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 20: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 19: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 18: {
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 17: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 16: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 15: {
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 14: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 13: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 12: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 11: {
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 10: {
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 9: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 8: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 7: {
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 6: {
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 5: {
                return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
            }
            case 4: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 3: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 2: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 1: {
                ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 0:
        }
        // Label 0 falls through to here and returns the possibly updated AccountsState.
        return ((SuspendActionTask)create(argument, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        Object captured = this.captured;
        switch (this.label) {
            case 0: {
                Account account = (Account)captured;
                ResultKt.throwOnFailure(result);
                AccountsState accountsState = (AccountsState)this.target;
                AccountsState message = accountsState;
                // Changes the state only when no account is active. For example, active id blank,
                // accounts with ids a and b, and captured id b makes b active. With captured id c,
                // or with a non-blank active id, the state is returned unchanged.
                if (StringsKt.isBlank(accountsState.getActiveAccountId())) {
                    List<Account> accountsList = accountsState.getAccountsList();
                    // An empty list skips the scan and returns the state as given.
                    if (!accountsList.isEmpty()) {
                        Iterator<Account> iterator = accountsList.iterator();
                        // The loop ends early with the unchanged state when the iterator runs out,
                        // and leaves normally only when an id matches.
                        do {
                            if (!iterator.hasNext()) {
                                return message;
                            }
                        } while (!Intrinsics.areEqual(iterator.next().getId(), account.getId()));
                        // The message is copied through a builder, so the state object given as
                        // target is never changed in place.
                        AccountsStateBuilder builder = message.toBuilder();
                        builder.setActiveAccountId(account.getId());
                        message = builder.build();
                    }
                }
                return message;
            }
            case 1: {
                ResultKt.throwOnFailure(result);
                ((MutableState)this.target).setValue(0L);
                ((MutableState)captured).setValue(Boolean.FALSE);
                return unit;
            }
            case 2: {
                ResultKt.throwOnFailure(result);
                ((ContentDetailsViewModel)this.target).select((ContentSelection)captured);
                return unit;
            }
            case 3: {
                ResultKt.throwOnFailure(result);
                // The flag is cleared only when the list is empty, and a non-empty list leaves it
                // as it was.
                if (((List)this.target).isEmpty()) {
                    ((MutableState)captured).setValue(Boolean.FALSE);
                }
                return unit;
            }
            case 4: {
                ResultKt.throwOnFailure(result);
                ((EpisodeSelectionViewModel)this.target).select((ContentSelection)captured);
                return unit;
            }
            case 5: {
                ResultKt.throwOnFailure(result);
                try {
                    String userKey = (String)this.target;
                    // The backend call runs on the current thread, and any exception it throws is
                    // turned into a RestoreFailed by the catches below.
                    String body = BackendRequests.INSTANCE.performFavoritesBackupGet(userKey);
                    // A blank body skips parsing and ends as RestoreEmpty.
                    if (!StringsKt.isBlank(body)) {
                        RestoreResponse response = ((FavoritesBackupService)captured).gson.fromJson(body, RestoreResponse.class);
                        Boolean success = response.getSuccess();
                        // areEqual treats a null success as not TRUE, so a response without that
                        // field counts as failed.
                        if (!Intrinsics.areEqual(success, Boolean.TRUE)) {
                            String error = response.getError();
                            return new RestoreFailed(error == null ? "unknown_error" : error);
                        }
                        // A successful response still ends as RestoreEmpty unless it has a backup
                        // flag of TRUE and a non-null favorites list.
                        if (Intrinsics.areEqual(response.getHas_backup(), Boolean.TRUE)
                                && response.getFavorites() != null) {
                            return new RestoreSuccess(response.getFavorites());
                        }
                    }
                } catch (JsonSyntaxException e) {
                    return new RestoreFailed("json_parse_error");
                } catch (Exception e) {
                    String message = e.getMessage();
                    // An exception with no message falls back to unknown_error, the same text used
                    // for a failed response with no error field.
                    return new RestoreFailed(message != null ? message : "unknown_error");
                }
                return RestoreEmpty.INSTANCE;
            }
            case 6: {
                ResultKt.throwOnFailure(result);
                // The block runs on the calling thread inside the scope's Job, with a completion
                // handler registered on that Job for the length of the call.
                CoroutineContext coroutineContext = ((CoroutineScope)this.target).getCoroutineContext();
                Function0 block = (Function0)captured;
                try {
                    // lets the catch below name the checked InterruptedException the block may raise
                    if (false) {
                        throw (InterruptedException)null;
                    }
                    Job job = JobKt.getJob(coroutineContext);
                    InterruptionState state = new InterruptionState(job);
                    // Both flags passed to invokeOnCompletion are true, so the handler fires as
                    // soon as the Job starts cancelling. It runs at once if the Job is already
                    // cancelling or done.
                    state.handle = job.invokeOnCompletion(true, true, state);
                    AtomicIntegerFieldUpdater updater = InterruptionState.STATE;
                    // Reads the shared state word. At 0 the compare-and-set must succeed before
                    // the block runs, and the loop retries if another thread changed the word.
                    // States 2 and 3 also reach the block. Any other value goes to invalidState.
                    while (true) {
                        int current = updater.get(state);
                        if (current != 0) {
                            if (current != 2 && current != 3) {
                                InterruptionState.invalidState(current);
                                // Reached only if invalidState returns; it stops execution before
                                // the block could run.
                                throw null;
                            }
                        } else if (!updater.compareAndSet(state, current, 0)) {
                            continue;
                        }
                        try {
                            return block.invoke();
                        } finally {
                            // Runs whether the block returns or throws, so the state is cleared
                            // before the result or exception leaves this frame.
                            state.clearInterruption();
                        }
                    }
                } catch (InterruptedException e) {
                    // Turns an interruption into a CancellationException that keeps the
                    // InterruptedException as its cause, so the coroutine sees it as cancellation,
                    // not as a failure.
                    throw (CancellationException)new CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e);
                }
            }
            case 7: {
                ResultKt.throwOnFailure(result);
                LiveFavoritesState favoritesState = (LiveFavoritesState)this.target;
                FavoriteChannelRequest channel = (FavoriteChannelRequest)captured;
                String userKey = channel.userKey;
                // A user with no entry gets the default empty favorites, so the first favorite for
                // a new user works the same as adding to an existing list.
                UserLiveFavorites favorites = favoritesState.getFavoritesByUserOrDefault(userKey, UserLiveFavorites.getDefaultInstance());
                List<LiveFavoriteItem> itemsList = favorites.getItemsList();
                // Keeps only the existing items that the predicate built from the channel accepts,
                // in their original order, in a new mutable list.
                ArrayList list = SequencesKt.toCollection(SequencesKt.filter(CollectionsKt.asSequence(itemsList),
                        new SwitchLambda(channel, 29)), new ArrayList());
                LiveFavoriteItemBuilder itemBuilder = LiveFavoriteItem.newBuilder();
                itemBuilder.setChannelId(channel.channelId);
                itemBuilder.setChannelName(channel.channelName);
                String logoUrl = channel.logoUrl;
                // A null logo URL is stored as an empty string.
                itemBuilder.setLogoUrl(logoUrl != null ? logoUrl : "");
                itemBuilder.setCategoryId(channel.categoryId);
                itemBuilder.setUserKey(channel.userKey);
                itemBuilder.setStreamUrl(channel.streamUrl);
                // Inserting at index 0 puts the new channel first, ahead of every kept item.
                list.add(0, itemBuilder.build());
                UserLiveFavoritesBuilder favoritesBuilder = favorites.toBuilder();
                // Clearing before adding all makes the filtered list, with the new item at its
                // head, replace the user's items instead of being appended to them.
                favoritesBuilder.clearItems();
                favoritesBuilder.addAllItems(list);
                LiveFavoritesStateBuilder stateBuilder = favoritesState.toBuilder();
                // Putting under the same userKey replaces that user's entry and leaves other
                // users' favorites untouched.
                stateBuilder.putFavoritesByUser(userKey, favoritesBuilder.build());
                // Returns a new state and never changes favoritesState, so the caller decides
                // whether to persist it.
                return stateBuilder.build();
            }
            case 8: {
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope)this.target;
                LiveTVViewModel model = (LiveTVViewModel)captured;
                MutableStateFlow<LiveTVUiState> uiState = LiveTVViewModel.accessUiState(model);
                LiveTVUiState updated = LiveTVUiState.copy(uiState.getValue(), null, null, null, null, null,
                        null, null, null, true, true, false, null, null, null, false, false, null, null, false,
                        false, false, false, null, null, false, null, null, false, null, 536870143);
                // The state is published before the two loads are launched, so observers see the
                // updated flags before either load runs.
                uiState.setValue(updated);
                // Both loads are launched in the receiver scope and may run at the same time.
                // Neither is awaited, and this body returns Unit right away.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new LiveTVLoadTask(model, null, 2));
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new LiveTVLoadTask(model, null, 3));
                return unit;
            }
            case 9: {
                AccountCredentials credentials = (AccountCredentials)captured;
                ResultKt.throwOnFailure(result);
                LoginViewModel model = (LoginViewModel)this.target;
                MutableStateFlow<LoginUiState> uiState = LoginViewModel.accessUiState(model);
                // Sets the loading state before the try block, so it stays in place if the switch
                // below fails, until the failure copy replaces it.
                LoginUiState loading = LoginUiState.copy(uiState.getValue(), null, null, false, null, null,
                        null, null, null, null, null, false, true, null, null, false, false, 260095);
                uiState.setValue(loading);
                try {
                    // Copies the captured credentials, server URL and account name into the form
                    // state before login starts, so startLogin reads the switched account.
                    LoginUiState switched = LoginUiState.copy(uiState.getValue(), credentials.username, credentials.password, false, null, null,
                            null, null, null, null, null, false, false, credentials.serverUrl, credentials.accountName, false, false, 200700);
                    uiState.setValue(switched);
                    // The literal tag is the only argument besides the model that startLogin gets
                    // here.
                    LoginViewModel.accessStartLogin(model, "account_switch");
                } catch (Exception e) {
                    LoginUiState current = uiState.getValue();
                    Context context = LoginViewModel.accessContext(model);
                    String message = e.getMessage();
                    // The failure copy starts from the current value, not from the loading copy,
                    // so any field set before the exception is kept. A null exception message
                    // fills the string resource with an empty string.
                    LoginUiState failed = LoginUiState.copy(current, null, null, false, null, null, null,
                            context.getString(R.string.error_switching_account_detail,
                            message != null ? message : ""), null, null, null, false, false, null, null, false,
                            false, 260031);
                    uiState.setValue(failed);
                }
                return unit;
            }
            case 10: {
                ResultKt.throwOnFailure(result);
                // The backend call runs on the current thread, and its result is returned
                // unchanged as this coroutine's value.
                return BackendRequests.INSTANCE.performDeviceProvisionReconcile((String)this.target, (String)captured);
            }
            case 11: {
                ResultKt.throwOnFailure(result);
                // The match below uses areEqual, so a null categoryId matches only movies whose
                // category is also null.
                Iterable movies = MoviesViewModel.accessAllMovies((MoviesViewModel)this.target);
                String categoryId = (String)captured;
                Collection matches = new ArrayList<>();
                for (Object movie : movies) {
                    if (Intrinsics.areEqual(((MovieItem)movie).getCategoryId(), categoryId)) {
                        matches.add(movie);
                    }
                }
                // Returns a new list in the source order, and an empty list when nothing matches.
                return matches;
            }
            case 12: {
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope)this.target;
                MoviesViewModel model = (MoviesViewModel)captured;
                MutableStateFlow<MoviesUiState> uiState = MoviesViewModel.accessUiState(model);
                // Published before either load is launched, so the loading flags are visible
                // before any data arrives.
                MoviesUiState updated = MoviesUiState.copy(uiState.getValue(), null, null, true, null, null,
                        null, null, false, false, 0, 0, null, null, false, false, false, null, null, false,
                        null, null, false, null, null, false, null, null, null, false, false, null, 2147483643);
                uiState.setValue(updated);
                // Both loads start in the receiver scope without being awaited, so their order of
                // finishing is not fixed.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new MoviesLoadTask(model, null, 2));
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new MoviesLoadTask(model, null, 3));
                return unit;
            }
            case 13: {
                ResultKt.throwOnFailure(result);
                State state = (State)captured;
                // The callback runs only when the string is exactly four characters long: "1234"
                // triggers it, while "123" and "12345" do not.
                if (((String)state.getValue()).length() == 4) {
                    ((Function1)this.target).invoke(state.getValue());
                }
                return unit;
            }
            case 14: {
                ResultKt.throwOnFailure(result);
                ((OsdViewModel)this.target).onAction((OsdAction)captured);
                return unit;
            }
            case 15: {
                // Probes a stream URL and logs what comes back; the Log.w return value is the
                // coroutine's result.
                PlayerViewModel model = (PlayerViewModel)captured;
                ResultKt.throwOnFailure(result);
                int logResult;
                try {
                    HttpURLConnection connection = (HttpURLConnection)new URL((String)this.target).openConnection();
                    // Redirects are not followed, so a 3xx reply is logged with its own code and
                    // headers.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("GET");
                    // Connect and read each time out after 8000 ms, and a timeout lands in the
                    // outer catch as a logged failure.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // A null custom user agent falls back to the fixed browser-like string below.
                    String userAgent = UserAgentConfig.customUserAgent;
                    connection.setRequestProperty("User-Agent",
                            userAgent == null
                            ? "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                            : userAgent);
                    try {
                        // getResponseCode sends the request, and an IOException here goes through
                        // the inner catch, which disconnects and rethrows to the outer log.
                        int responseCode = connection.getResponseCode();
                        String contentType = connection.getHeaderField("Content-Type");
                        InputStream inputStream;
                        try {
                            // HttpURLConnection throws here for error statuses, so the error
                            // stream is read instead, and it can be null.
                            inputStream = connection.getInputStream();
                        } catch (Exception e) {
                            inputStream = connection.getErrorStream();
                        }
                        byte[] firstBytes;
                        if (inputStream == null) {
                            firstBytes = new byte[0];
                        } else {
                            // only the first chunk of the body is inspected
                            try (InputStream stream = inputStream) {
                                byte[] buffer = new byte[256];
                                // A single read of up to 256 bytes, so a body sent in pieces may
                                // give fewer bytes than it has. For example, a read of 10 gives a
                                // 10-byte array, and a read of -1 on an empty body gives an empty
                                // array.
                                int read = stream.read(buffer);
                                firstBytes = read > 0 ? Arrays.copyOf(buffer, read) : new byte[0];
                            }
                        }
                        logResult = Log.w("PlayerViewModel",
                                "\ud83e\uddea Probe stream: code=" + responseCode + " contentType="
                                + contentType + " firstBytesHex=" + PlayerViewModel.accessToHex(model, firstBytes, 32)
                                + " firstBytesText='" + PlayerViewModel.accessToPrintableText(model, firstBytes, 80) + "'");
                    } catch (Throwable t) {
                        // Disconnects before rethrowing so the connection is released on the
                        // failure path too, and an exception from disconnect does not replace the
                        // original.
                        try {
                            connection.disconnect();
                        } catch (Exception ignored) {
                        }
                        // An Exception rethrown here is logged by the outer catch, but an Error is
                        // not caught there and propagates.
                        throw t;
                    }
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    // Failures are logged with only the exception message, which may be null.
                    logResult = Log.w("PlayerViewModel", "\ud83e\uddea Probe stream falhou: " + e.getMessage());
                }
                return Integer.valueOf(logResult);
            }
            case 16: {
                ResultKt.throwOnFailure(result);
                State state = (State)captured;
                // Fires only when the screen is ready and not yet handled, so a state with handled
                // already true does not fire again.
                if (((ScreenState)state.getValue()).ready && !((ScreenState)state.getValue()).handled) {
                    ((Function0)this.target).invoke();
                }
                return unit;
            }
            case 17: {
                ResultKt.throwOnFailure(result);
                PendingTask task = (PendingTask)captured;
                try {
                    // Any Throwable from the task, Errors included, is swallowed, so this
                    // coroutine always completes normally with Unit.
                    task.execute();
                } catch (Throwable ignored) {
                }
                return unit;
            }
            case 18: {
                ResultKt.throwOnFailure(result);
                // Uses the same exact-category rule as the movie filter: areEqual, with null
                // matching only null.
                Iterable series = SeriesViewModel.accessAllSeries((SeriesViewModel)this.target);
                String categoryId = (String)captured;
                Collection matches = new ArrayList<>();
                for (Object item : series) {
                    if (Intrinsics.areEqual(((SeriesItem)item).getCategoryId(), categoryId)) {
                        matches.add(item);
                    }
                }
                return matches;
            }
            case 19: {
                ResultKt.throwOnFailure(result);
                CoroutineScope scope = (CoroutineScope)this.target;
                SeriesViewModel model = (SeriesViewModel)captured;
                MutableStateFlow<SeriesUiState> uiState = SeriesViewModel.accessUiState(model);
                // Published before the two series loads are launched, so the loading flags are
                // visible first.
                SeriesUiState updated = SeriesUiState.copy(uiState.getValue(), null, null, true, null, null,
                        null, null, false, false, 0, 0, null, null, null, false, false, false, null, null,
                        false, null, null, false, null, null, false, null, null, null, false, false, null, -5);
                uiState.setValue(updated);
                // Both loads start in the receiver scope without being awaited, so this body
                // returns before either finishes.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new SeriesLoadTask(model, null, 2));
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new SeriesLoadTask(model, null, 3));
                return unit;
            }
            case 20: {
                ResultKt.throwOnFailure(result);
                State state = (State)captured;
                // Passes FALSE to the callback only when a dismiss was requested, and does nothing
                // otherwise.
                if (((SettingsUiState)state.getValue()).dialogDismissRequested) {
                    ((Function1)this.target).invoke(Boolean.FALSE);
                }
                return unit;
            }
            case 21: {
                ResultKt.throwOnFailure(result);
                State state = (State)captured;
                // Runs the callback only after the action has completed and nothing is still
                // pending, so a new pending action blocks it.
                if (((SettingsUiState)state.getValue()).actionCompleted && !((SettingsUiState)state.getValue()).actionPending) {
                    ((Function0)this.target).invoke();
                }
                return unit;
            }
            case 22: {
                ResultKt.throwOnFailure(result);
                State state = (State)captured;
                if (((SettingsUiState)state.getValue()).languageChanged) {
                    CBPlayerApplication application = null;
                    Context applicationContext = ((Context)this.target).getApplicationContext();
                    // Restarts only when the application context is this app's application class,
                    // and any other context type makes this a no-op.
                    if (applicationContext instanceof CBPlayerApplication) {
                        application = (CBPlayerApplication)applicationContext;
                    }
                    if (application != null) {
                        application.restartProcessForLocaleChange();
                    }
                }
                return unit;
            }
            case 23: {
                Account account = (Account)captured;
                ResultKt.throwOnFailure(result);
                try {
                    // The device id comes from the view model's device info, and the username and
                    // server URL come from the captured account.
                    String deviceId = SettingsViewModel.accessDeviceInfo((SettingsViewModel)this.target).getDeviceId();
                    ProvisionDeleteRequest request = new ProvisionDeleteRequest(deviceId, account.getUsername(), account.getServerUrl());
                    String requestJson = new Gson().toJson(request);
                    String responseJson = BackendRequests.INSTANCE.performDeviceProvisionDelete(requestJson);
                    // A response that holds the literal "error" key skips parsing, and one that
                    // fails to parse leaves response null.
                    if (!StringsKt.contains(responseJson, "\"error\"", false)) {
                        ProvisionDeleteResponse response = null;
                        try {
                            response = new Gson().fromJson(responseJson, ProvisionDeleteResponse.class);
                        } catch (Exception ignored) {
                        }
                        if ((response == null || !response.isSuccess()) && response != null) {
                            response.getError();
                        }
                    }
                } catch (Exception ignored) {
                }
                return unit;
            }
            default: {
                ResultKt.throwOnFailure(result);
                StateMarker current = (StateMarker)this.target;
                StateMarker expected = (StateMarker)captured;
                // True only for a real marker that is the same instance as target, compared with
                // ==. For example, current and expected being the same non-empty, non-error object
                // gives true, while an EmptyMarker or an equal but separate object gives false.
                return !(expected instanceof EmptyMarker) && !(expected instanceof ErrorMarker) && current == expected;
            }
        }
    }

    /**
     * Fixes label 13; the callback goes in target and the state in captured, the reverse of the
     * order in their parameters' names.
     */
    public SuspendActionTask(Function1 callback, MutableState mutableState, Continuation continuation) {
        super(2, continuation);
        this.label = 13;
        this.target = callback;
        this.captured = mutableState;
    }

    /**
     * Used by create for labels that carry target forward; label is stored as given and not
     * range-checked.
     */
    public SuspendActionTask(Object target, Object captured, Continuation continuation, int label) {
        super(2, continuation);
        this.label = label;
        this.target = target;
        this.captured = captured;
    }

    /**
     * target is left null here, and create sets it from the receiver right after, so an instance
     * built this way but never run through create has no target.
     */
    public SuspendActionTask(Object captured, Continuation continuation, int label) {
        super(2, continuation);
        this.label = label;
        this.captured = captured;
    }
}
