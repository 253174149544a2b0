/*
 * A preference row holding a Spinner that is bound by key: s1b1_lang picks the interface language
 * and any other key picks a book cover theme. Choices are read and stored through the hosting
 * SettingActivity's config helpers, so the preference can only live in a SettingActivity. A
 * language change asks to stop the TTS service and restart the app. A theme change is written to
 * config and to the application object.
 */
package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class CustomSpinnerPreference extends Preference {
    Context context;

    public CustomSpinnerPreference(Context context,
                                      AttributeSet attrs,
                                      int defStyleAttr,
                                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
        setLayoutResource(R.layout.custom_setting_layout);
    }

    public CustomSpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        setLayoutResource(R.layout.custom_setting_layout);
    }

    public CustomSpinnerPreference(Context context) {
        super(context);
        this.context=context;
        setLayoutResource(R.layout.custom_setting_layout);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Throws ClassCastException if the preference is shown by any other activity.
        SettingActivity context=(SettingActivity) this.context;

        // The row ignores clicks so that only the spinner inside it responds.
        holder.itemView.setClickable(false);
        if(this.getKey().equals("s1b1_lang")){
            Spinner spinner = (Spinner)holder.findViewById(R.id.spinner);

            // Positions map to stored codes: 0 system, 1 tw, 2 cn, 3 en. The index itself is also
            // stored under local so the selection can be restored.
            String[] languages = {context.getString(R.string.str_system_default),"正體中文","简体中文","English"};
            ArrayAdapter<String> adapter = new ArrayAdapter(context, R.layout.spinner_layout_simple_str, languages);
            adapter.setDropDownViewResource(R.layout.spinner_simple_str_dropdown);

            spinner.setAdapter(adapter);

            int spinnerValue=context.read_config_int("local",0);
            // The selection is restored before the listener is attached, but the Spinner still
            // reports it on first layout, which the comparison below absorbs.
            spinner.setSelection(spinnerValue);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The old index is read before it is overwritten, so the dialog appears only
                    // on a real change, while the startup callback just rewrites the same values.
                    int spinner_local_value=context.read_config_int("local",0);
                    context.set_config_int(position,"local");
                    if(position==0){
                        context.set_config_str("system","localcode");
                    }else if(position==1){
                        context.set_config_str("tw","localcode");
                    }else if(position==2){
                        context.set_config_str("cn","localcode");
                    }else if(position==3){
                        context.set_config_str("en","localcode");
                    }
                    if(spinner_local_value!=position) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, context.default_alertDialog_theme);
                        builder.setMessage(R.string.str_restart_app)
                                .setPositiveButton(CustomSpinnerPreference.this.context.getString(R.string.code_sure), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // If stopping the service or restarting throws, the error
                                        // is swallowed and the new language stays saved until the
                                        // next launch.
                                        try {
                                            context.stopTtsService();
                                            BaseActivity.restartApplication(context);
                                        }catch (Exception e){}
                                    }
                                })
                                .setNegativeButton(CustomSpinnerPreference.this.context.getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });
        }else{
            Spinner spinner = (Spinner)holder.findViewById(R.id.spinner);
            int[] cover_img_id = MainActivity.book_img_id;
            // There is one label per cover image, and only the last one is filled in; the others
            // stay null.
            String[] labels = new String[cover_img_id.length];
            labels[cover_img_id.length - 1] = context.getString(R.string.code_default_cover);

            ArrayAdapter<String> adapter = new SpinnerAdapter(context, R.layout.spinner_book_dir_theme_layout_simple, R.id.txt, labels, cover_img_id, MainActivity.bookshelf_img_id);
            adapter.setDropDownViewResource(R.layout.spinner_simple_str_dropdown);
            spinner.setAdapter(adapter);
            spinner.setPrompt(context.getString(R.string.code_setting_book_icon));
            // The stored theme index restores the selection, and the startup callback then matches
            // it and writes nothing.
            int spinnerValue=context.read_config_int("book_theme",0);
            spinner.setSelection(spinnerValue);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Saves only on change. The copy on the application object is updated too, so
                    // readers of book_theme see the new value without rereading config.
                    int position0=spinner.getSelectedItemPosition();
                    int spinner_value=context.read_config_int("book_theme",0);
                    if(position0!=spinner_value) {
                        context.set_config_int(position0, "book_theme");
                        ((TxtReader) context.getApplicationContext()).book_theme=position0;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });
        }
    }
}
