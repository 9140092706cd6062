/*
 * Shows each Backup of the caller's list as one row_backup row in a RecyclerView. The adapter
 * keeps the caller's own list, so a delete here also shrinks that list for the caller. A row tap
 * turns the backup's path into a FileProvider content URI and asks another app to view it as a
 * vCard. The delete icon removes the file, the list entry and the row, then passes the remaining
 * count to UpdateListener. Both listeners look up the row's position when tapped, so rows shifted
 * by earlier deletes still act on their own entry.
 */
package com.pridario.CallLog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the backup list: name and time of each backup. Tapping a row opens its vCard file for
 * restore; the delete icon removes the file and the row and reports the remaining count.
 */
public class BackUpListAdapter extends RecyclerView.Adapter<BackUpListAdapter.MyViewHolder> {

    /**
     * Called once after each row delete with the new size; for example, deleting one of 3 rows
     * gives onUpdateData(2).
     */
    public interface UpdateListener {
        void onUpdateData(int size);
    }

    private Context context;
    /**
     * The caller's list itself, indexed by adapter position; removals here are visible to whoever
     * passed it in.
     */
    private ArrayList<Backup> backupList;
    private UpdateListener updateListener;

    public BackUpListAdapter(Context context, ArrayList<Backup> backupList, UpdateListener updateListener) {
        this.context = context;
        this.backupList = backupList;
        this.updateListener = updateListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_backup_row;
        TextView txt_backup_name, txt_backup_time;
        ImageView img_backup_delete;

        public MyViewHolder(View view) {
            super(view);
            ll_backup_row = (LinearLayout) view.findViewById(R.id.ll_backup_row);
            txt_backup_name = (TextView) view.findViewById(R.id.txt_backup_name);
            txt_backup_time = (TextView) view.findViewById(R.id.txt_backup_time);
            img_backup_delete = (ImageView) view.findViewById(R.id.img_backup_delete);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_backup, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The bind position is used only to fill the texts; the listeners below read the holder's
        // position at tap time, because a delete above this row shifts it down by one.
        Backup backup = backupList.get(position);
        holder.txt_backup_name.setText(backup.getStr_Name());
        holder.txt_backup_time.setText(backup.getStr_Time());

        holder.ll_backup_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure is caught and logged, so a bad tap never stops the screen:
                    // getUriForFile throws IllegalArgumentException for a path outside the
                    // provider's configured roots, and startActivity throws when no app handles
                    // the intent.
                    File file = new File(backupList.get(holder.getAdapterPosition()).getStr_path());
                    Uri uri = FileProvider.getUriForFile(context, "com.pridario.CallLog.provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "text/x-vcard");
                    // The read grant lets the receiving app open this content URI without having
                    // storage permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e("open backup", "" + e.toString());
                }
            }
        });

        holder.img_backup_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION comes back while the row is being removed or before layout has
                // caught up, so a second tap during the removal does nothing.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                File file = new File(backupList.get(pos).getStr_path());
                // A file that is already gone is not an error; the row is removed all the same.
                if (file.exists()) {
                    file.delete();
                }
                // The entry is removed before notifyItemRemoved, so getItemCount already matches
                // what the notification reports.
                backupList.remove(pos);
                notifyItemRemoved(pos);
                updateListener.onUpdateData(backupList.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        return backupList.size();
    }
}
