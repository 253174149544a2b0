/*
 * Shows a spinner of colour swatches: each position is a text view painted with the matching
 * entries of two parallel colour arrays. The closed spinner uses the layout passed in, and the
 * open list uses a fixed layout.
 */
package org.dorvolia.weil.txtreader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapterTheme extends ArrayAdapter<String>  {
    int[] bg_color;
    int[] fg_color;
    private LayoutInflater inflater;
    private int groupid;
    int type = 0;

    public SpinnerAdapterTheme(Activity context, int groupid, int id, int[] bg_color, int[] fg_color, int type)   {
        // The item count comes from fg_color.length, and the String entries are all null and serve
        // only as that count. bg_color must be at least as long as fg_color, or the last positions
        // throw an index error.
        super(context,id,new String[fg_color.length]);
        this.bg_color = bg_color;
        this.fg_color = fg_color;
        this.groupid = groupid;
        this.type = type;
        inflater = (LayoutInflater)context. getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is ignored. The layout given as
        // groupid must contain text_view_theme_style, or findViewById returns null and
        // setTextColor throws.
        View itemView = inflater.inflate(groupid,parent,false);
        TextView txtview = (TextView) itemView.findViewById(R.id.text_view_theme_style);
        txtview.setTextColor(fg_color[position]);
        txtview.setBackgroundColor(bg_color[position]);
        return itemView;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down list always uses this fixed layout, whatever groupid was passed. It needs
        // the same text_view_theme_style id so both views are coloured the same way.
        View itemView = inflater.inflate(R.layout.spinner_color_style_theme_item, parent, false);
        TextView txtview = (TextView) itemView.findViewById(R.id.text_view_theme_style);
        txtview.setTextColor(fg_color[position]);
        txtview.setBackgroundColor(bg_color[position]);
        return itemView;
    }

}
