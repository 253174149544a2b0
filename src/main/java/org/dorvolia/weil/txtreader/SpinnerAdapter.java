/*
 * Builds Spinner rows from parallel arrays indexed by position. Each row shows an icon from the
 * first image array, plus a second icon from column 7 of the two-dimensional array when that array
 * is given. The collapsed view uses the caller's layout id, and the drop-down picks one of two
 * fixed layouts.
 */
package org.dorvolia.weil.txtreader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter<String>{
    LayoutInflater inflater;
    String mStr[];
    int mImg_id[];
    /**
     * Optional, and null means one icon per row. Each inner array needs at least eight entries
     * because index 7 is read.
     */
    int mImg_id2[][];
    int groupid;

    public SpinnerAdapter( Activity context,int groupid, int id, String[] textArray, int[] imageArray, int[][] imageArray2) {
        super(context, id, textArray);
        mStr=textArray;
        mImg_id=imageArray;
        mImg_id2=imageArray2;
        this.groupid = groupid;
        inflater=(LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){


        // convertView is not reused, so every call inflates a fresh row.
        View row=inflater.inflate(this.groupid, parent, false);

        ImageView img1=(ImageView) row.findViewById(R.id.img);
        img1.setImageResource(mImg_id[position]);

        if(mImg_id2 != null){
            ImageView img2=(ImageView) row.findViewById(R.id.img2);

            img2.setImageResource(mImg_id2[position][7]);
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        View row;

        // Without the second array the drop-down row shows label text; with it, two icons and no
        // text.
        if(mImg_id2 == null){
            row= inflater.inflate(R.layout.spinner_book_theme_layout, parent, false);


            ImageView img1=(ImageView) row.findViewById(R.id.img);
            TextView txt=(TextView) row.findViewById(R.id.txt);
            img1.setImageResource(mImg_id[position]);
            txt.setText(mStr[position]);
        }else {
            row=inflater.inflate(R.layout.spinner_book_dir_theme_layout, parent, false);


            ImageView img1=(ImageView) row.findViewById(R.id.img);
            ImageView img2=(ImageView) row.findViewById(R.id.img2);
            img1.setImageResource(mImg_id[position]);
            img2.setImageResource(mImg_id2[position][7]);
        }
        return row;
    }
}
