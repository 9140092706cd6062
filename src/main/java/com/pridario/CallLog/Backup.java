/*
 * Holds one backup entry through getters and setters. BackUpListAdapter reads the name and the
 * display time for each row, and reads the path both to open the file and to delete it.
 */
package com.pridario.CallLog;

/**
 * One contact backup file (.vcf). str_Time is time_stamp formatted for display, str_path the
 * file's absolute path and str_File_Name its name.
 */
public class Backup {

    /**
     * Shown as the row title; BackupTest expects the text Contacts_Backup.vcf there rather than
     * the file's own name.
     */
    private String str_Name;
    private String str_Time;
    /**
     * Used as a java.io.File path; opening only works when it lies under a root the FileProvider
     * serves, either external CallLogBackup or the app's files folder in the tests.
     */
    private String str_path;
    /**
     * Kept separately from str_Time so the raw value stays available after the display text is
     * built.
     */
    private long time_stamp;
    private String str_File_Name;
    private int isDeleted;
    private boolean inLocal;
    private String sync_Id;

    public String getStr_Name() {
        return str_Name;
    }

    public void setStr_Name(String str_Name) {
        this.str_Name = str_Name;
    }

    public String getStr_Time() {
        return str_Time;
    }

    public void setStr_Time(String str_Time) {
        this.str_Time = str_Time;
    }

    public String getStr_path() {
        return str_path;
    }

    public void setStr_path(String str_path) {
        this.str_path = str_path;
    }

    public long getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    public String getStr_File_Name() {
        return str_File_Name;
    }

    public void setStr_File_Name(String str_File_Name) {
        this.str_File_Name = str_File_Name;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setInLocal(boolean inLocal) {
        this.inLocal = inLocal;
    }

    public void setSync_Id(String sync_Id) {
        this.sync_Id = sync_Id;
    }
}
