package com.drasarex.breakingbelizenews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a new process of the app (TanaGlobal and the manifest's providers) against the stub
 * server, so each one registers a new user there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TanaGlobal app;

    @Before
    public void startProcess() throws Exception {
        app = (TanaGlobal) RuntimeEnvironment.getApplication();
        AndroidHost.startProcess();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AndroidHost.waitFor(condition);
    }

    /** Lets the main looper's clock run on, as for the screens' own timeouts. */
    protected static void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the action, then waits, without running the main looper, until the worker threads that
     * it started have ended: what they hand to the main thread is still waiting there.
     */
    protected static void awaitWorkers(Runnable action) throws InterruptedException {
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(20000);
        }
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** A row of a screen's list, as the list's adapter makes and binds it. */
    protected static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Sends a call through the app's own request code, as the registered user. */
    protected TanaHTTPRequest send(String name, String failureText, String... keysAndValues) {
        app.checkInitVars();
        Uri.Builder parameters = new Uri.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) parameters.appendQueryParameter(keysAndValues[i], keysAndValues[i + 1]);
        return app.sendHTTPRequest(name, parameters, failureText);
    }

    protected TanaHTTPRequest call(String name, String... keysAndValues) {
        return send(name, "test the server", keysAndValues);
    }
}
