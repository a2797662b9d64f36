package app.detail;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.daltetro.forumslader.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One counter backup "Fl-<bike>-<type>-yyyyMMdd-HHmmss.xml" of the journal. Type 1 is a trip,
 * type 2 a navi backup; "---" is the placeholder of an empty journal.
 */
public class CounterFile {
    private final Context context;
    private String fileName = "";
    private Date previousDate = null;

    public CounterFile(Context context) {
        this.context = context;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    public void setPreviousDate(Date date) {
        previousDate = date;
    }

    public int getType() {
        String[] parts = fileName.split("-");
        try {
            return parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Date getDate() {
        String[] parts = fileName.split("-", 4);
        if (parts.length < 4 || parts[3].indexOf('.') < 0) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyyMMdd-HHmmss").parse(parts[3].substring(0, parts[3].indexOf('.')));
        } catch (ParseException e) {
            return null;
        }
    }

    public String getTitle() {
        if (getDate() == null) {
            return fileName;
        }
        String category = "";
        if (getType() == 1) {
            category = context.getString(R.string.titlecat1);
        } else if (getType() == 2) {
            category = context.getString(R.string.titlecat2);
        }
        return format(getDate()) + " " + category;
    }

    // from the previous backup of the same type to this one, or this date alone
    public String getPeriod() {
        if (previousDate == null) {
            return format(getDate());
        }
        return format(previousDate) + " - " + format(getDate());
    }

    // the backup folder that ValueList.exportToExternal writes to
    public File getFile() {
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter");
        } else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Forumslader");
        }
        return new File(dir, fileName);
    }

    private static String format(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }
}
