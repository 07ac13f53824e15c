/*
 * Crash reporting in two phases that share the static reportFile: setup must run before
 * uncaughtException writes the file or bugreport reads it, since both use reportFile directly. A
 * crash overwrites the file with the latest report. The next bugreport call reads it and deletes
 * it whether or not the read succeeds. It then shows a dialog whose positive button opens a mail
 * app addressed to MAIL_TO, with the report as the body.
 */
package com.example.user.kendaigo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Saves the report of an uncaught exception (time and stack trace) in app storage and hands the
 * exception on to the previous default handler; on the next start bugreport offers the report
 * by mail and deletes it.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    private static final String MAIL_TO = "mailto:gamedev@university.example";
    private static File reportFile;
    private final Thread.UncaughtExceptionHandler previous;

    public ErrorReporter() {
        // each activity installs a new reporter: chain to the handler before the first one
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Taking the wrapped reporter's previous keeps the chain one level deep, so a crash is
        // written once and then handed to the original handler rather than passed through every
        // reporter installed since.
        previous = handler instanceof ErrorReporter ? ((ErrorReporter) handler).previous : handler;
    }

    public static void setup(Context context) {
        reportFile = new File(context.getFilesDir(), "bugreport.txt");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        try {
            // writeStringToFile replaces any earlier content, so only the latest crash report is
            // kept.
            FileUtils.writeStringToFile(reportFile, new Date() + "\n" + trace, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Handing on only after the write means the report is already on disk before the previous
        // handler runs.
        if (previous != null) previous.uncaughtException(thread, ex);
    }

    public static void bugreport(final Activity activity) {
        if (!reportFile.exists()) return;
        final String body;
        try {
            body = FileUtils.readFileToString(reportFile, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // The finally deletes the file even when reading fails, so each report is offered at
            // most once.
            reportFile.delete();
        }
        new AlertDialog.Builder(activity)
                .setTitle("エラーレポート")
                .setMessage("前回アプリが異常終了しました。" + MapsActivity.BR + "開発者にレポートを送りますか?")
                .setPositiveButton(R.string.bug_report_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(MAIL_TO))
                                .putExtra(Intent.EXTRA_SUBJECT, "Kendai GO bug report")
                                .putExtra(Intent.EXTRA_TEXT, body));
                    }
                })
                .setNegativeButton(R.string.bug_report_negative_button, null)
                .show();
    }
}
