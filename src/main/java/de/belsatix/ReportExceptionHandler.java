/*
 * Catches uncaught exceptions to save a crash report for a later send. On a crash it asks the
 * playback service to stop, writes the optional version and device details, the stack trace and
 * its cause to a private file, then hands the exception to the handler that was the default when
 * it was built. A static helper saves service errors to a second file. Separate methods check for
 * a saved report and send both files through a chooser for a send action, then delete them.
 */
package de.belsatix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import de.belsatix.audiobookplayer.playback.PlaybackService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/***
 * Allow to send a report of an exception
 *
 */
public class ReportExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Context app = null;
    private String file;
    private boolean withInfo;

    public ReportExceptionHandler(Context app, String file, boolean withInfo)
    {
        // Captured at construction so the crash still reaches the prior handler afterwards.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
        this.file = file;
        this.withInfo = withInfo;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
        Log.e("MortPlayer Audio Books", "Unhandled Exception!", e);

        // Tell the playback service to stop
        Intent svc = new Intent(this.app, PlaybackService.class);
        svc.putExtra("widget", "stop");
        // Sent before any file work, so playback is told to stop even if writing the report fails.
        this.app.startService(svc);

        String stacktrace = "";
        if (withInfo) {
            try {
                String Version = this.app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                if (Version.indexOf('-') > -1)
                {
                    // Cuts off the dash and what follows, e.g. "1.2.3-beta" becomes "1.2.3".
                    Version = Version.substring(0,Version.indexOf('-'));
                }
                stacktrace += "Version: " + Version + "\n";
                // Asks the package manager a second time for the same package info to read the
                // build number.
                stacktrace += "Build: " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + "\n\n";
            } catch (PackageManager.NameNotFoundException e1) {}

            stacktrace += "--------- Device ---------\n\n";
            stacktrace += "Brand: " + Build.BRAND + "\n";
            stacktrace += "Device: " + Build.DEVICE + "\n";
            stacktrace += "Model: " + Build.MODEL + "\n";
            stacktrace += "Id: " + Build.ID + "\n";
            stacktrace += "Product: " + Build.PRODUCT + "\n";
            stacktrace += "\n";
            stacktrace += "--------- Firmware ---------\n\n";
            stacktrace += "SDK: " + Integer.toString(Build.VERSION.SDK_INT) + "\n";
            stacktrace += "Release: " + Build.VERSION.RELEASE + "\n";
            stacktrace += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
            stacktrace += "\n";
        }
        stacktrace += "--------- Stack trace ---------\n\n";
        stacktrace += this.writeStackTrace(e);
        if (e.getCause() != null) {
            stacktrace += "--------- Cause ---------\n\n";

            stacktrace += this.writeStackTrace(e.getCause());
        }
        try {
            // MODE_PRIVATE replaces any earlier report, so only the latest crash is kept.
            FileOutputStream fos = this.app.openFileOutput(this.file, Context.MODE_PRIVATE);
            fos.write(stacktrace.getBytes());
            fos.close();
        } catch (IOException ioe) {
        }
        // Always called, even when writing the file failed.
        defaultUEH.uncaughtException(t, e);
    }

    public static void writeServiceTrace(Context context, Throwable e)
    {
        try {
            String stacktrace = writeStackTrace(e);
            if (e.getCause() != null) {
                stacktrace += "--------- Cause ---------\n\n";
                stacktrace += writeStackTrace(e.getCause());
            }
            // Overwritten on each call, so it holds only the most recent service error.
            FileOutputStream fos = context.openFileOutput("service.trace", Context.MODE_PRIVATE);
            fos.write(stacktrace.getBytes());
            fos.close();
        } catch (Exception ioe) {
        }
    }

    private static String writeStackTrace(Throwable e)
    {
        StringBuilder sb = new StringBuilder();
        // Format: the exception's toString on one line, each frame indented by four spaces, then a
        // blank line.
        sb.append(e.toString());
        sb.append("\n");
        StackTraceElement frames[] = e.getStackTrace();
        for (int i = 0;i < frames.length;i++) {
            sb.append("    ");
            sb.append(frames[i].toString());
            sb.append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    public boolean errorReportExists()
    {
        boolean exists = true;
        try {
            // Presence is tested by opening the file; any exception counts as no report.
            FileInputStream fis = this.app.openFileInput("stack.trace");
            fis.close();
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * If stack.trace is missing, FileNotFoundException skips everything and nothing is sent;
     * service.trace is optional and added under its own heading.
     */
    public void mailErrorReport(String appname)
    {
        String trace = "";
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(this.app.openFileInput("stack.trace")));
            String line;
            while ((line = br.readLine()) != null) {
                trace += line + "\n";
            }
            br.close();
            try {
                br = new BufferedReader(new InputStreamReader(this.app.openFileInput("service.trace")));
                trace += "\n--------- Service ---------\n\n";
                while ((line = br.readLine()) != null) {
                    trace += line + "\n";
                }
                br.close();
            } catch (Exception e) {}
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String body = appname + " crashed";
            body = body + "\n\n";
            body += trace;
            body += "\n\n";

            try {
                String Version = this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0).versionName;
                if (Version.indexOf('-') > -1)
                {
                    Version = Version.substring(0,Version.indexOf('-'));
                }
                // Used only in the subject, which then reads like the name, the shortened version
                // and "- error report".
                appname += " " +  Version;
            } catch (PackageManager.NameNotFoundException e1) {}

            // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK, so
            // both intents carry it.
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            sendIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"crash-reports@mailer.example"});
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, appname + " - error report");
            sendIntent.setType("vnd.android.cursor.dir/email");
            Intent i = Intent.createChooser(sendIntent, "Send error report");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.app.startActivity(i);
            // Deleted as soon as the chooser is launched, so the same report is offered only once.
            this.app.deleteFile("stack.trace");
            this.app.deleteFile("service.trace");

        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        }
    }
}
