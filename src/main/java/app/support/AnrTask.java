/*
 * Looks in the system ANR traces file for stack dumps of this app's package that are newer than
 * the last one handled, and reports them. doInBackground runs loadAnrReport off the UI thread.
 * That method scans the file with a line-by-line state machine, copies the matching blocks into an
 * app-private file and returns an AnrReport. onPostExecute then writes the trace to ConfigSource's
 * log and, when the test flag is on, asks the user to send or delete the copy. The static
 * lastAnrTime links both steps: it is read from the "last_anr" preference, moved forward in the
 * background, and written back only when the user answers the dialog.
 */
package app.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelvevik.DinoApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnrTask extends AsyncTask {
    /**
     * Epoch millis of the newest ANR handled so far; blocks stamped earlier are skipped. It is
     * static so the dialog handlers see the value that loadAnrReport moved forward.
     */
    protected static long lastAnrTime;
    
    final Activity activity;
    
    /**
     * Logged after the trace lines so the ANR also appears as an exception entry carrying the
     * device header.
     */
    final class AnrException extends RuntimeException {

        public AnrException(String msg) {
            super(msg);
        }

    }  
    
    /**
     * Result of one scan: header names the device and report time, trace holds the collected text,
     * and file is the private copy, which stays null if writing it failed.
     */
    public final class AnrReport {
        public String header;
        public String trace;
        public File file;
        public AnrReport() {
            super();
        }
    }
    
    public AnrTask(Activity activity) {
        super();
        
        this.activity = activity;
    }
    
    @Override
    protected final void onPostExecute(final Object report) {
        // A null report means no newer trace was found, so nothing is logged or shown.
        AnrReport anrReport = (AnrReport) report;
        if (anrReport != null) {
            if (anrReport.trace != null) {
                ConfigSource.log("==== BEGIN OF ANR trace [" + anrReport.header + "] ====");
                // Each line is logged on its own; a carriage return followed by a newline would
                // give an extra empty entry, though the trace built here uses newlines only.
                for (String line: anrReport.trace.split("[\n\r]")) {
                    ConfigSource.log(line);
                }
                ConfigSource.log("==== END OF ANR TRACE [" + anrReport.header + "] ====");
                ConfigSource.log(new AnrException(anrReport.header + " (ANR included in logs)"));
            }
            // The prompt needs the private copy, which exists only when writing it succeeded.
            if ((Boolean) FeatureFlags.TEST_PROMPT_ANR_TRACES.resolve()
                    && anrReport.file != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                    .setTitle("Send ANR report?")
                    .setMessage("An Application Not Responding (ANR) report file was found. Would you like to send it?")
                    .setNegativeButton("Delete", new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Removes only the private copy; saving lastAnrTime makes the next
                            // scan ignore this trace.
                            anrReport.file.delete();
                            DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                                .edit()
                                .putLong("last_anr", lastAnrTime)
                                .commit();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Send", new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "anr@reports.example" });
                            intent.putExtra(Intent.EXTRA_SUBJECT, "ANR trace for " + DinoApp.class.getPackage().getName());
                            intent.putExtra(Intent.EXTRA_TEXT, "ANR trace for " + DinoApp.class.getPackage().getName());
                            // Points the receiving app at the private copy by file URI; the copy
                            // was created with MODE_WORLD_READABLE so that app can open it.
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + anrReport.file));
                            Intent chooserIntent = Intent.createChooser(intent, "Send ANR report");
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(chooserIntent);
                            // Persisted as in the Delete branch, so choosing Send also stops the
                            // same trace from being offered again.
                            DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                                .edit()
                                .putLong("last_anr", lastAnrTime)
                                .commit();
                            dialog.dismiss();
                        }
                    });
                builder.create().show();
            }
        }
    }
    
    @SuppressLint("WorldWriteableFiles")
    private final AnrReport loadAnrReport() {

        
        BufferedReader reader = null;
        BufferedOutputStream writer = null;
        BufferedReader bufferedReader = null;
        
        // Defaults to 0 when the preference was never written, so on a first run any trace file
        // counts as new.
        SharedPreferences prefs = DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        lastAnrTime = prefs.getLong("last_anr", 0);
        
        // The anr.traces system property can override the path; otherwise the standard location is
        // read.
        File anrFile = new File(System.getProperty("anr.traces", "/data/anr/traces.txt"));
        // Parses the stamp in the pid header lines; ENGLISH keeps parsing independent of the
        // device locale, and the default time zone is used both to parse and to reformat.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Starts as the file's modification time and is raised to the newest collected block's
        // stamp; it later becomes the new lastAnrTime and names the report.
        long lastAnrReportTime = anrFile.lastModified();
        // The whole file is skipped unless it changed after the last handled ANR.
        if (anrFile.isFile() && anrFile.canRead() && lastAnrReportTime > lastAnrTime) {
            
            StringBuilder sb = new StringBuilder();
            // step 0 waits for a pid header, step 1 expects that process's command line, and step
            // 2 copies lines until the block's end marker; collect is true only while copying a
            // block of this app.
            int step = 0;
            int currentPid = 0;
            long currentLogTime = 0;
            boolean collect = false;
            
            final Pattern pidPattern = Pattern.compile("----- pid ([0-9]+) at (.*) -----");
            // matches() needs the whole line to match, so a command line that only begins with the
            // package name is not taken.
            final Pattern cmdLinePattern = Pattern.compile("Cmd line: " + DinoApp.class.getPackage().getName());
            final Pattern endPattern = Pattern.compile("----- end ([0-9]+) -----");
            
            try {
                reader = new BufferedReader(new FileReader(anrFile));
                String line;
                
                while ((line = reader.readLine()) != null) {
                    
                    // Scan for timestamps
                    Matcher matcher;
                    switch (step) {
                        case 0:
                            if (line.length() != 0 && (matcher = pidPattern.matcher(line)).matches()) {
                                currentPid = Integer.parseInt(matcher.group(1));
                                try {
                                    // On a parse failure currentLogTime keeps the previous block's
                                    // value (0 before any), and the block is still examined.
                                    currentLogTime = formatter.parse(matcher.group(2)).getTime();
                                } catch (ParseException e) {
                                    ConfigSource.log("Failed parsing ANR date " + matcher.group(2));
                                }
                                step = 1;
                            }
                            break;
                        case 1:
                            if (cmdLinePattern.matcher(line).matches()) {
                                // Blocks stamped before lastAnrTime are skipped: with lastAnrTime
                                // 1000, a block at 900 stays uncollected, while one at 1200 is
                                // copied and lifts lastAnrReportTime to 1200 if the file time was
                                // lower.
                                if (currentLogTime >= lastAnrTime) {
                                    if (lastAnrReportTime < currentLogTime) {
                                        lastAnrReportTime = currentLogTime;
                                    }
                                    // The header is rebuilt from the parsed values, so a stamp
                                    // that failed to parse appears with the earlier time.
                                    sb.append("\n----- pid ");
                                    sb.append(currentPid);
                                    sb.append(" at ");
                                    sb.append(formatter.format(new Date(currentLogTime)));
                                    sb.append(" -----\n");
                                    sb.append(line + "\n");
                                    collect = true;
                                    step = 2;
                                }
                                // A matching but old block leaves step at 1; its later lines fall
                                // through to case 2 with collect false until the end marker resets
                                // the scan.
                                break;
                            }
                            // Not our process: still watch for the end of its trace
                        case 2:
                            // Inside a collected block every line, the end marker included, is
                            // kept.
                            if (collect) {
                                sb.append(line + "\n");
                            }
                            // Reset step on trace end
                            if (endPattern.matcher(line).matches()) {
                                // Any end marker returns the scan to looking for the next pid
                                // header, whichever process the block belonged to.
                                step = 0;
                                collect = false;
                                sb.append("\n");
                            }
                            break;
                    }
                    
                }
                
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Failed reading ANR trace file" != null ? "Failed reading ANR trace file" : "", e);
                
            } finally {
                
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // no-op
                    }
                }
                
            }
            
            // Nothing is returned when no block of this app was newer than lastAnrTime.
            if (sb.length() > 0) {
                
                // Only moved forward in memory here; the dialog in onPostExecute writes it to
                // preferences.
                lastAnrTime = lastAnrReportTime;
                
                AnrReport report = new AnrReport();
                
                // Write to file
                report.header = Build.MANUFACTURER + " " + Build.MODEL + " at " + lastAnrReportTime;
                // Naming by the report time gives each new ANR its own file; a report time of 1200
                // gives anr-1200.txt.
                String reportFilename = "anr-" + lastAnrReportTime + ".txt";
                
                try {
                    
                    report.trace = sb.toString();
                    
                    String line;
                    // The trace is read back line by line, so each line is written with a single
                    // newline ending, in the platform default charset.
                    bufferedReader = new BufferedReader(new StringReader(report.trace));
                    writer = new BufferedOutputStream(activity.openFileOutput(reportFilename, Context.MODE_WORLD_READABLE));
                    try {
                        while ((line = bufferedReader.readLine()) != null) {
                            writer.write(line.getBytes());
                            writer.write('\n');
                        }
                    } finally {
                        bufferedReader.close();
                        bufferedReader = null;
                    }
                    
                    sb.append(" -----\n");

                    // The source file is removed so it is not read again; when deletion fails only
                    // a log line is written, and the lastAnrTime check still filters out old
                    // blocks.
                    if (!anrFile.delete()) {
                        ConfigSource.log("ANR could not be deleted: " + anrFile.toString() + "; ");
                    }
                    
                    File outputFile = new File(activity.getFilesDir(), reportFilename);
                    // Set only after the write succeeded; an IOException leaves file null, so the
                    // report is logged but not offered for sending.
                    report.file = outputFile;
                    
                } catch (IOException e) {
                    ConfigSource.log(e);
                    
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                        }
                    }
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                        }
                    }
                }
                
                return report;
            }
            
        }
        
        return null;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        // Runs on a background thread; the returned report, possibly null, is handed to
        // onPostExecute on the UI thread.
        return loadAnrReport();
    }

}
