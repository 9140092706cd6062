package com.pridario.CallLog.Favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridario.CallLog.R;
import com.pridario.CallLog.data.DrawableManager;

import java.util.ArrayList;

/**
 * Cells of the favourites grid: the contact's photo, or the placeholder icon when its URI is null
 * or empty, above the contact's name. names and imageUris are parallel lists.
 */
public class CustomGrid extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> names;
    private ArrayList<String> imageUris;
    private DrawableManager drawableManager = new DrawableManager();

    public CustomGrid(Context context, ArrayList<String> names, ArrayList<String> imageUris) {
        this.mContext = context;
        this.names = names;
        this.imageUris = imageUris;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid = convertView;
        if (grid == null) {
            grid = LayoutInflater.from(mContext).inflate(R.layout.grid_single, parent, false);
        }
        TextView textView = (TextView) grid.findViewById(R.id.grid_text);
        RoundedImageView imageView = (RoundedImageView) grid.findViewById(R.id.grid_image);
        textView.setText(names.get(position));

        // A recycled cell still shows its old photo, so the placeholder is set first and a found
        // photo replaces it.
        imageView.setImageResource(R.drawable.icon_radar_person);
        String uri = position < imageUris.size() ? imageUris.get(position) : null;
        if (uri != null && uri.length() > 0) {
            drawableManager.fetchDrawablefromURI(mContext, uri, imageView, true);
        }
        return grid;
    }
}
