/*
 * A runnable entry point around one Robolectric test. main runs it through JUnitCore, prints any
 * failure traces to standard error and exits with 0 on success or 1 otherwise. The test prepares
 * the process with AndroidHost.startProcess, drives MainNews to its resumed state, and runs the
 * main looper until the story list or the message view is visible. It then prints the title, the
 * message if it is visible, and one indented line per list row with that row's visible texts
 * joined by " | ".
 */
package com.drasarex.breakingbelizenews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, with Robolectric as the host: TanaGlobal, the content providers,
 * then the launcher MainNews against the server the serverIp setting names. Prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // Running through JUnitCore lets the RunWith annotation apply, so the test body runs
        // inside Robolectric's Android environment rather than on a plain JVM.
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidHost.startProcess();
        MainNews mainNews = Robolectric.buildActivity(MainNews.class).setup().get();
        RecyclerView list = mainNews.findViewById(R.id.rView);
        TextView message = mainNews.findViewById(R.id.tMessage);
        AndroidHost.waitFor(() -> list.getVisibility() == View.VISIBLE || message.getVisibility() == View.VISIBLE);

        System.out.println(mainNews.getTitle());
        if (message.getVisibility() == View.VISIBLE) System.out.println(message.getText());
        // Rows are created and bound straight from the adapter for every position, so the output
        // does not depend on which rows the RecyclerView itself has laid out.
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(row, position);
            List<String> texts = new ArrayList<>();
            collectTexts(row.itemView, texts);
            System.out.println("  " + String.join(" | ", texts));
        }
    }

    /**
     * Walks the view tree depth first, in child order. A view that is not VISIBLE skips itself and
     * all its children, a ProgressBar adds "(loading)", and an empty TextView adds nothing. For
     * example, a row holding a visible ProgressBar followed by a TextView reading "End of news"
     * prints "(loading) | End of news".
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ProgressBar) texts.add("(loading)");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
