/*
 * Two availability checks, both returning false as written, plus a helper that builds file names
 * from the current local time and a fixed suffix.
 */
package ru.valvaria.a2fa.backup.tools;

import android.text.format.DateFormat;

import java.util.Date;

public class BackupMediaStore {
    public static boolean isStorageAvailable() {
        return false;
    }

    public boolean isBackupExist() {
        return false;
    }

    public String getBackupName() {
        // Produces the timestamp, an underscore and BACKUP_NAME, so names sort by creation time as
        // plain text.
        return DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date()) + "_" + BACKUP_NAME;
    }

    public static final String BACKUP_NAME = "AladdinA2FABkp.jpeg";
}
