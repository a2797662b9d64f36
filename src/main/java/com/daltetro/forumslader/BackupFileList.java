/*
 * Builds a newest-first list of CounterFile entries from this bike's timestamped backup files, and
 * copies such files between the app folder and a folder the user picks. load clears the list,
 * lists and filters the folder, sorts the files by the timestamp inside each name, then links each
 * file to the next older file of the same type through setPreviousDate. exportFiles and
 * importFiles do nothing below Android Q, and both report their result in a Toast.
 */
package com.daltetro.forumslader;

import app.detail.CounterFile;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Holds CounterFile objects only; because the list is raw, callers cast on each get.
 */
public class BackupFileList extends ArrayList {

    private final Context context;

    public BackupFileList(Context ctx) {
        context = ctx;
    }

    /**
     * Rebuilds the list from scratch and always returns true. When the folder cannot be listed the
     * list stays empty, without the "---" placeholder added further down.
     */
    boolean load() {
        clear();

        File forumsladerDir;
        // From Android Q this is the app-specific documents folder FlCounter, the same folder that
        // export reads and import writes. Older versions read a Forumslader folder at the storage
        // root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            forumsladerDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter");
        } else {
            File f = Environment.getExternalStorageDirectory();
            forumsladerDir = new File(f.getAbsolutePath() + "/Forumslader" );
        }

        String bikeName = Forumslader.values.getText(501);
        // With colons removed, a bike name such as "A:B" matches files whose names start with
        // "Fl-AB".
        bikeName = bikeName.replace(":", "");
        // Copied into an effectively final local so that the anonymous filter and the loop below
        // can use it.
        String finalBikeName = bikeName;
        // Accept only files of this bike whose timestamp lies after 01/01/2000
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith("Fl-" + finalBikeName) ) {
                    // Names need four dash-separated fields, and the fourth must read
                    // yyyyMMdd-HHmmss before its first dot. A dash inside the bike name shifts the
                    // fields, so the parse fails and the file is skipped, as is a name with fewer
                    // fields or no dot.
                    String[] parts = name.split("-", 4);
                    DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    try {
                        Date d = df.parse(parts[3].substring(0, parts[3].indexOf(".")));
                        df = new SimpleDateFormat("dd/MM/yyyy");
                        // The check uses strictly greater milliseconds, so a file stamped exactly
                        // at the limit is rejected.
                        Date comp = df.parse("01/01/2000");
                        if(d.getTime()>comp.getTime())
                            return true;
                        else
                            return false;
                    } catch (ParseException | IndexOutOfBoundsException e) {
                        return false;
                    }
                } else
                    return false;
            }
        };
        // listFiles returns null when the folder is missing or cannot be read, and that skips
        // everything below.
        File[] _files = forumsladerDir.listFiles(filter);

        if(_files!=null) {
            // Sorts in ascending order of the timestamp in each name. The comparator parses the
            // names again and relies on the filter having passed only names whose timestamp
            // parses, since a null date would throw at compareTo.
            Arrays.sort( _files , new Comparator () {
                public int compare(Object o1, Object o2) {

                    return compareByDate((File) o1, (File) o2);
                }

                public int compareByDate (File file1, File file2)
                {
                    String[] parts = file1.getName().split("-", 4);
                    DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    Date d1 = null;
                    try {
                        d1 = df.parse(parts[3].substring(0, parts[3].indexOf(".")));
                    } catch (ParseException e) {
                    }
                    parts = file2.getName().split("-", 4);
                    df = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    Date d2 = null;
                    try {
                        d2 = df.parse(parts[3].substring(0, parts[3].indexOf(".")));
                    } catch (ParseException e) {
                    }

                    return d1.compareTo(d2);
                }
            });
            // Walking the sorted array backwards adds the newest file first, so index 0 of this
            // list is the latest backup.
            for(int i=_files.length-1; i>= 0; i--) {
                if(_files[i].getName().indexOf("Fl-" + finalBikeName, 0) == 0) {
                    // Each entry gets only its file name here; type and date are later read
                    // through getType and getDate.
                    CounterFile cf = new CounterFile(context);
                    cf.setFileName(_files[i].getName());
                    add(cf);
                }
            }

            // Walks from oldest to newest, giving each type-1 file the date of the previous type-1
            // file and each type-2 file the date of the previous type-2 file. The two chains are
            // separate, and the oldest file of each gets null. Example: newest first [A type 1, B
            // type 2, C type 1] gives C null, B null, and A the date of C.
            Date lastEntry = null;
            Date lastExit = null;
            for(int i=this.size()-1; i>=0;i--){
                if(((CounterFile)get(i)).getType()==1) {
                    ((CounterFile)get(i)).setPreviousDate(lastEntry);
                    lastEntry = ((CounterFile)get(i)).getDate();
                }
                if(((CounterFile)get(i)).getType()==2) {
                    ((CounterFile)get(i)).setPreviousDate(lastExit);
                    lastExit = ((CounterFile)get(i)).getDate();
                }
            }
            // A single "---" entry keeps one row in the list when no file matched.
            if(isEmpty()) {
                CounterFile cf = new CounterFile(context);
                cf.setFileName("---");
                add(cf);
            }
        }
        return true;
    }

    /**
     * Copies every file in the app's FlCounter folder into a new subfolder, named FlCounter- plus
     * the current time, inside the folder granted through the tree URI.
     */
    void exportFiles(Uri selectedFolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            DocumentFile targetFolder = DocumentFile.fromTreeUri(context, selectedFolder);
            if (targetFolder != null) {
                CharSequence currentDateTimeString = android.text.format.DateFormat.format("yyyyMMddkkmmss", new Date());
                DocumentFile newFileDir = targetFolder.createDirectory("FlCounter-" + currentDateTimeString);
                // A non-empty listing means the target already holds files, so nothing is copied
                // and only a message is shown.
                int oldLength = newFileDir.listFiles().length;
                if(oldLength==0) {
                    File backupFileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter");
                    int filesCopied = 0;
                    if (backupFileDir != null) {
                        // Each file is written with the text/xml type under its own name. The
                        // first IOException is rethrown unchecked and ends the whole export; files
                        // already copied stay in place and no Toast appears.
                        for (File backupFile : backupFileDir.listFiles()) {
                            try {
                                DocumentFile newFile = newFileDir.createFile("text/xml", backupFile.getName());
                                OutputStream outStream = context.getContentResolver().openOutputStream(newFile.getUri());
                                InputStream inStream = new FileInputStream(backupFile);
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inStream.read(buffer)) != -1) {
                                    outStream.write(buffer, 0, length);
                                }
                                inStream.close();
                                outStream.flush();
                                outStream.close();
                                filesCopied += 1;
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    // The skipped count is a fixed 0, because export has no path that skips a
                    // file.
                    Toast.makeText(context, String.valueOf(filesCopied) + " " + context.getString(R.string.lblSavFilesCopied) +
                            ", " + String.valueOf(0) + " " + context.getString(R.string.lblSavFilesSkipped), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.lblSavExportExists), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies each .xml file from the chosen folder into the app's FlCounter folder, the folder
     * load reads on Android Q and later.
     */
    void importFiles(Uri rootUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DocumentFile sourceFolder = DocumentFile.fromTreeUri(context, rootUri);
            if (sourceFolder != null) {
                int filesCopied = 0;
                int filesSkipped = 0;
                for (DocumentFile sourceFile : sourceFolder.listFiles()) {
                    try {
                        // Subfolders and files with other endings are ignored and are counted in
                        // neither total.
                        if (sourceFile.isFile() && sourceFile.getName().endsWith(".xml")) {
                            InputStream inStream = context.getContentResolver().openInputStream(sourceFile.getUri());
                            File outputDir = context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS + "/FlCounter");
                            // Creates the folder on the first import; mkdirs does nothing when it
                            // already exists.
                            outputDir.mkdirs();
                            String outputFile = outputDir + "/" + sourceFile.getName();
                            File testFile = new File(outputFile);
                            // Existing files are never overwritten. A name already present counts
                            // as skipped, so importing the same folder twice copies each file only
                            // once.
                            if (!testFile.exists()) {
                                OutputStream outStream = new FileOutputStream(outputFile, false);
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inStream.read(buffer)) != -1) {
                                    outStream.write(buffer, 0, length);
                                }
                                inStream.close();
                                outStream.flush();
                                outStream.close();
                                filesCopied += 1;
                            } else {
                                inStream.close();
                                filesSkipped += 1;
                            }
                        }
                    } catch (IOException e) {
                        // As in export, one IOException aborts the loop before the Toast is shown.
                        throw new RuntimeException(e);
                    }
                }
                Toast.makeText(context, String.valueOf(filesCopied) + " " + context.getString(R.string.lblSavFilesImported) + ", " + String.valueOf(filesSkipped) + " " + context.getString(R.string.lblSavFilesSkipped), Toast.LENGTH_LONG).show();
            }
        }
    }
}
