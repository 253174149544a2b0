/*
 * Builds a titled, scrollable menu dialog from items registered with addMenu and reports taps to a
 * listener. Titles, request ids and positions go into parallel lists that share an index, and
 * create turns them into centred TextViews inside an AlertDialog that it builds once and caches.
 * The expected order is addMenu and setTitle, then create, optionally createCloseButton, then
 * show. clearMenu empties the lists and drops the cached dialog so the next create rebuilds, and
 * show applies the stored system UI visibility while the window is briefly unfocusable.
 */
package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomPopupWindow {

    Context context;
    /**
     * Index i in all three lists describes the same entry; menu_item holds the views create built
     * for them.
     */
    List<String> menu_item_title = new ArrayList<>();
    List<Integer> menu_item_id = new ArrayList<>();
    List<Integer> menu_item_position = new ArrayList<>();
    List<View> menu_item = new ArrayList<>();

    private String menu_title = "選單：";
    private AlertDialog dialog;
    private onItemSelectedListener listener = null;

    private int systemUiVisibility;

    public CustomPopupWindow(Context context,int systemUiVisibility) {
        this.context = context;
        this.systemUiVisibility = systemUiVisibility;
    }

    /**
     * Set as each item view's tag, so the click handler recovers the request code and position
     * from the view itself.
     */
    public class ItemValues {
        int request_code = -1;
        int position = -1;

        public ItemValues(int request_code,int position) {
            this.request_code = request_code;
            this.position = position;
        }

    }

    public void setTitle(String title) {
        this.menu_title = title;
    }

    public void clearMenu() {
        this.menu_item_title.clear();
        this.menu_item_id.clear();
        this.menu_item_position.clear();
        this.menu_item.clear();
        // Resets the title to the literal text "null", not the initial default, so setTitle is
        // needed before the next create to show a real title.
        this.menu_title = "null";
        this.dialog = null;

    }

    public void addMenu(String title, int id, int id_position) {
        this.menu_item_title.add(title);
        this.menu_item_id.add(id);
        this.menu_item_position.add(id_position);
    }

    public String findMenuTitle(int id) {
        int i;
        // indexOf finds the first entry with this id: with ids 3, 7, 3 a lookup of 3 returns the
        // first title, and an unknown id returns null.
        i = menu_item_id.indexOf(id);
        if (i >= 0) {
            return menu_item_title.get(i);
        }
        return null;
    }

    public void create() {

        // Once built, the dialog is reused; items added afterwards appear only after clearMenu and
        // a fresh create.
        if (dialog != null) return;


        int theme = R.style.AlertDialogThemeDark;
        // A context that is not a BaseActivity throws ClassCastException here, which is printed
        // and leaves the dark theme in place.
        try {
            theme = ((BaseActivity) context).default_alertDialog_theme;
        } catch (Exception e) {
            e.printStackTrace();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);

        ScrollView sv = new ScrollView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        sv.setLayoutParams(params);
        sv.setScrollbarFadingEnabled(false);
        sv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        menu_item.clear();

        // 5sp converted to pixels sets the padding; vertical margins use half of it with integer
        // division, so 15px gives margins of 15, 7, 15, 7.
        int padding = BaseActivity.convertSpToPixel(5, context);

        LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        item_params.setMargins(padding, padding / 2, padding, padding / 2);

        TypedValue outValue = new TypedValue();
        // The resolved resource id gives each item the theme's touch-feedback background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue,
                true);


        TypedValue value = new TypedValue();

        context.getTheme().resolveAttribute(R.attr.textColor, value, true);

        int i;
        for (i = 0; i < menu_item_title.size(); i++) {
            ItemValues item_values = new ItemValues(menu_item_id.get(i), menu_item_position.get(i));
            TextView mytext = new TextView(context);
            mytext.setText(menu_item_title.get(i));
            mytext.setTextSize(20);
            mytext.setTag(item_values);
            mytext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The listener is read at click time, so one set after create still receives
                    // the taps.
                    if (listener != null) {
                        TextView temp_textview = (TextView) view;
                        CustomPopupWindow.ItemValues item_value = (CustomPopupWindow.ItemValues)
                                temp_textview.getTag();
                        // Passes the shown title, the entry's request id and position, and the
                        // cached dialog so the handler can dismiss it.
                        listener.onClick(view, temp_textview.getText().toString(), item_value
                                .request_code, item_value.position, dialog);
                    }
                }
            });
            mytext.setTextColor(value.data);
            mytext.setBackgroundResource(outValue.resourceId);
            mytext.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            mytext.setLayoutParams(item_params);
            mytext.setPadding(0, padding, 0, padding);
            linearLayout.addView(mytext);
            menu_item.add(mytext);
        }

        sv.addView(linearLayout);
        builder.setTitle(this.menu_title);
        builder.setCancelable(true);
        builder.setView(sv);
        dialog = builder.create();
    }

    /**
     * Does nothing until create has built the dialog.
     */
    public void show() {
        if (dialog != null) {
            // keep the window unfocusable while showing so the system UI visibility is preserved
            dialog.getWindow().setFlags(WindowManager.LayoutParams
                            .FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams
                            .FLAG_NOT_FOCUSABLE);
            dialog.show();
            // The visibility is applied after show while the flag still holds, and the flag is
            // then cleared so the dialog can take focus and input.
            dialog.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Adds a button that closes the dialog. Call it after create and before show.
     */
    public void createCloseButton() {
        // Called before create, this does nothing and the dialog gets no close button.
        if (dialog != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    public void setOnItemSelectedListener(onItemSelectedListener listener) {
        this.listener = listener;
    }


    public interface onItemSelectedListener {

        void onClick(View v, String menu_title, int request_code, int id_position, Dialog
                dialog);

    }

}
