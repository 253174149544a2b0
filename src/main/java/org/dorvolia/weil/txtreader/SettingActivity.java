/*
 * Builds the reader's settings screen. It picks a theme from the shared TxtReader application
 * object, inflates the layout and places the preference fragment. It then binds a language
 * spinner, a book-cover spinner, three radio groups and twenty-four switches to the stored
 * settings. Each radio button and switch gets its starting state before its listener is attached,
 * so restoring the screen fires none of their listeners. After that, nearly every listener does
 * two writes: one to the stored config and one to the matching TxtReader field, which keeps the
 * running app and the saved values in step. The pagination and vertical-scroll switches drive each
 * other, and a changed language offers to relaunch the app.
 */
package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

/**
 * The unqualified helpers used here (init_all_setting, read_config_int, set_config_int,
 * set_config_str, int_to_bool, toast_long, default_alertDialog_theme) are inherited members. Note
 * the argument order: set_config_int takes the value first and the key second, while
 * read_config_int takes the key first and a default second.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every cast of getApplicationContext() to TxtReader below requires the application class
        // to be TxtReader; any other application object would make the first cast throw
        // ClassCastException.
        super.onCreate(savedInstanceState);

        //使每次讀取的設定為當前的設定
        init_all_setting((TxtReader)getApplicationContext());
        // The theme has to be chosen here, before setContentView, or the inflated views would not
        // pick it up. Values 0 and 2 through 7 map to the listed styles. A theme of 1, or any
        // value outside 0..7, matches no branch, so the activity keeps the theme it already had.
        if(((TxtReader) getApplicationContext()).theme==0) {
            setTheme(R.style.AppTheme2);
        }else if(((TxtReader) getApplicationContext()).theme==2) {
            setTheme(R.style.AppTheme3);
        }else if(((TxtReader) getApplicationContext()).theme==3) {
            setTheme(R.style.AppTheme4);
        }else if(((TxtReader) getApplicationContext()).theme==4) {
            setTheme(R.style.AppTheme5);
        }else if(((TxtReader) getApplicationContext()).theme==5) {
            setTheme(R.style.AppTheme6);
        }else if(((TxtReader) getApplicationContext()).theme==6) {
            setTheme(R.style.AppTheme7);
        }else if(((TxtReader) getApplicationContext()).theme==7) {
            setTheme(R.style.AppTheme8);
        }


        // Every findViewById lookup further down depends on this layout having been inflated
        // first.
        setContentView(R.layout.activity_setting);
        // The preference screens go below the switches; the library opens their sub-screens in the same container.
        if(savedInstanceState==null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment.RootSettingsFragment()).commit();
        }

        Spinner language_spinner =(Spinner)findViewById(R.id.language_spinner);
        // The order of this array is the stored value. Position 0 is the system default, then
        // traditional Chinese, simplified Chinese and English. The listener relies on this order
        // when it maps 0..3 to the localcode strings.
        String[] language_data={getString(R.string.str_system_default),"正體中文","简体中文","English"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingActivity.this,R.layout.spinner_layout_simple_str,language_data);
        adapter.setDropDownViewResource(R.layout.spinner_simple_str_dropdown);
        language_spinner.setAdapter(adapter);
        // Uses the stored index, defaulting to 0 (system default). It is applied before the
        // listener exists, but a Spinner can still report its current item once it is laid out,
        // which is why the listener compares against the stored value.
        language_spinner.setSelection(read_config_int("local",0));
        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The old index is read before it is overwritten, so the change test below still
                // has the previous value. Both the numeric index under "local" and the matching
                // code under "localcode" are saved on every callback, even when the index is
                // unchanged.
                int original_local_num = read_config_int("local",0);
                set_config_int(i,"local");
                // Maps the position to the code string. For example, choosing position 2 stores 2
                // under "local" and "cn" under "localcode". A position outside 0..3 would store
                // only the index.
                if(i==0) {
                    //system
                    set_config_str("system", "localcode");
                }else if(i==1) {
                    //tw
                    set_config_str("tw", "localcode");
                }else if(i==2) {
                    //cn
                    set_config_str("cn", "localcode");
                }else if(i==3) {
                    //en
                    set_config_str("en", "localcode");
                }

                // Only a real change shows the restart prompt. A callback for the index that is
                // already stored, such as the one delivered on first layout, writes the same
                // values again and returns quietly.
                if(original_local_num!=i) {
                    // default_alertDialog_theme is passed so the dialog matches the rest of the
                    // app's dialogs.
                    AlertDialog.Builder restartAlert = new AlertDialog.Builder(SettingActivity.this,default_alertDialog_theme);
                    restartAlert.setMessage(R.string.str_restart_app)
                            .setPositiveButton(getString(R.string.code_sure), new DialogInterface.OnClickListener() {
                                // The new language is already saved at this point, so this button
                                // only relaunches. It starts the package's launcher intent with
                                // FLAG_ACTIVITY_CLEAR_TOP.
                                public void onClick(DialogInterface dialog, int id) {
                                        // Any exception here is dropped, including the case where
                                        // getLaunchIntentForPackage returns null. The dialog still
                                        // closes and the app simply keeps running in the current
                                        // language.
                                        try {
                                            //清除所有背景activity
                                            Intent i = getBaseContext().getPackageManager()
                                                    .getLaunchIntentForPackage(getBaseContext().getPackageName() );
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        } catch (Exception e) {

                                        }
                                }
                            })
                            .setNegativeButton(getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling does not undo the saved choice. It only skips the
                                    // relaunch.
                                    dialog.cancel();
                                }
                            }).setCancelable(false);

                    // Create the AlertDialog
                    AlertDialog dialog = restartAlert.create();
                    dialog.show();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        Spinner book_spinner =(Spinner)findViewById(R.id.book_theme_spinner);

        // The number of cover choices comes from MainActivity's static book_img_id array. That
        // array needs at least one entry, because the next lines index labels.length-1.
        int[] cover_img_id=MainActivity.book_img_id;

        // Only the last label gets text, the default-cover string. The earlier entries stay null.
        // SpinnerAdapter also receives both the cover and bookshelf image id arrays.
        String[] labels=new String[cover_img_id.length];
        labels[labels.length-1]=getString(R.string.code_default_cover);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(SettingActivity.this, R.layout.spinner_book_dir_theme_layout_simple, R.id.txt, labels,cover_img_id,MainActivity.bookshelf_img_id);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);//讓spinner的寬和高自動適配裏面的寬高
        book_spinner.setLayoutParams(lp);

        book_spinner.setAdapter(spinnerAdapter);
        book_spinner.setPrompt(getString(R.string.code_setting_book_icon));
        // The stored book_theme index, default 0, is applied before the listener is attached.
        book_spinner.setSelection(read_config_int("book_theme",0));

        book_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // This is the same value as the position argument.
                int selected_num= book_spinner.getSelectedItemPosition();
                int  original_set=read_config_int("book_theme",0);
                // Writing only on a change turns the first-layout callback for the stored index
                // into a no-op. When the value does change, the TxtReader field is updated too, so
                // other screens see the new cover without reloading config.
                if(selected_num!= original_set) {
                    set_config_int(selected_num,"book_theme");
                    ((TxtReader)getApplicationContext()).book_theme=selected_num;
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });


        // The view ids are not in value order. radioButton..radioButton5 are animation values
        // 0..4, radioButton8 is 5, radioButton12 is 6 and radioButton13 is 7. radioButton6 and
        // radioButton7 belong to the direction group, and radioButton9..radioButton11 to the
        // status group.
        final RadioButton animNone =(RadioButton)findViewById(R.id.radioButton);
        final RadioButton animPage =(RadioButton)findViewById(R.id.radioButton2);
        final RadioButton animSlide =(RadioButton)findViewById(R.id.radioButton3);
        final RadioButton animCover =(RadioButton)findViewById(R.id.radioButton4);
        final RadioButton animCurl =(RadioButton)findViewById(R.id.radioButton5);
        final RadioButton displayVer0 =(RadioButton)findViewById(R.id.radioButton6);
        final RadioButton displayVer1 =(RadioButton)findViewById(R.id.radioButton7);
        final RadioButton animScroll =(RadioButton)findViewById(R.id.radioButton8);
        final RadioButton displayStatus0 =(RadioButton)findViewById(R.id.radioButton9);
        final RadioButton displayStatus1 =(RadioButton)findViewById(R.id.radioButton10);
        final RadioButton displayStatus2 =(RadioButton)findViewById(R.id.radioButton11);
        final RadioButton animNoneHorizon =(RadioButton)findViewById(R.id.radioButton12);
        final RadioButton animNoneHorizonCenter =(RadioButton)findViewById(R.id.radioButton13);

        // These checks run before the groups get listeners, so nothing is saved here. An unknown
        // anim_type falls to the scroll button (value 5) on screen only; the stored value stays as
        // it was until the user picks another button.
        switch(((TxtReader) getApplicationContext()).anim_type) {
            case 0:
                animNone.setChecked(true);
                break;

            case 1:
                animPage.setChecked(true);
                break;

            case 2:
                animSlide.setChecked(true);
                break;

            case 3:
                animCover.setChecked(true);
                break;

            case 4:
                animCurl.setChecked(true);
                break;


            case 5:
                animScroll.setChecked(true);
                break;

            case 6:
                animNoneHorizon.setChecked(true);
                break;

            case 7:
                animNoneHorizonCenter.setChecked(true);
                break;

            default:
                animScroll.setChecked(true);
                break;
        }

        // The mapping is inverted. A value of 0 checks radioButton7 and a value of 1 checks
        // radioButton6. Any other value is shown as if it were 1.
        switch(((TxtReader) getApplicationContext()).display_vertically_direct) {
            case 0:
                displayVer1.setChecked(true);
                break;

            case 1:
                displayVer0.setChecked(true);
                break;

            default:
                displayVer0.setChecked(true);
                break;
        }

        // An unknown display_status_method is shown as option 0 without being saved.
        switch(((TxtReader) getApplicationContext()).display_status_method) {
            case 0:
                displayStatus0.setChecked(true);
                break;

            case 1:
                displayStatus1.setChecked(true);
                break;

            case 2:
                displayStatus2.setChecked(true);
                break;

            default:
                displayStatus0.setChecked(true);
                break;
        }

        // Each branch saves the value and sets the TxtReader field. A checkedId that matches no
        // branch, such as -1 when the group is cleared, changes nothing.
        RadioGroup view_mode =(RadioGroup)findViewById(R.id.radioGroup);
        view_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                //查看是否有被選中
                if(checkedId==R.id.radioButton) {
                    set_config_int(0,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =0;
                }else if(checkedId==R.id.radioButton2) {
                    set_config_int(1,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =1;
                }else if(checkedId==R.id.radioButton3) {
                    set_config_int(2,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =2;
                }else if(checkedId==R.id.radioButton4) {
                    set_config_int(3,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =3;
                }else if(checkedId==R.id.radioButton5) {
                    set_config_int(4,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =4;
                }else if(checkedId==R.id.radioButton8) {
                    set_config_int(5,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =5;
                }else if(checkedId==R.id.radioButton12) {
                    set_config_int(6,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =6;
                }else if(checkedId==R.id.radioButton13) {
                    set_config_int(7,"anim_type");
                    ((TxtReader)getApplicationContext()).anim_type =7;
                }

            }
        });

        RadioGroup display_vertical =(RadioGroup)findViewById(R.id.radioGroup2);
        display_vertical.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                //查看是否有被選中   
                if(checkedId==R.id.radioButton6) {
                    set_config_int(1,"display_vertically_direct");
                    ((TxtReader)getApplicationContext()).display_vertically_direct =1;
                }else if(checkedId==R.id.radioButton7) {
                    set_config_int(0,"display_vertically_direct");
                    ((TxtReader)getApplicationContext()).display_vertically_direct =0;
                }

            }
        });

        RadioGroup display_status =(RadioGroup)findViewById(R.id.radioGroup3);
        display_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                //查看是否有被選中
                if(checkedId==R.id.radioButton9) {
                    set_config_int(0,"display_status_method");
                    ((TxtReader)getApplicationContext()).display_status_method =0;
                }else if(checkedId==R.id.radioButton10) {
                    set_config_int(1,"display_status_method");
                    ((TxtReader)getApplicationContext()).display_status_method =1;
                }else if(checkedId==R.id.radioButton11) {
                    set_config_int(2,"display_status_method");
                    ((TxtReader)getApplicationContext()).display_status_method =2;
                }

            }
        });


        // Each of these ids has to exist in activity_setting. The lookups are not null-checked, so
        // a missing id would throw at the setChecked calls that follow.
        final Switch  switch1_vol_button=(Switch)findViewById(R.id.switch1_vol_button);
        final Switch  switch2_fling_screen=(Switch)findViewById(R.id.switch2_fling_screen);
        final Switch  switch3_touch_screen=(Switch)findViewById(R.id.switch3_touch_screen);
        final Switch  switch4_full_screen=(Switch)findViewById(R.id.switch4_full_screen);
        final Switch  switch5_keep_screen_on=(Switch)findViewById(R.id.switch5_keep_screen_on);
        final Switch  switch6_tofulltext=(Switch)findViewById(R.id.switch6_tofulltext);
        final Switch  switch7_epub_css_enabled=(Switch)findViewById(R.id.switch7_epub_css_enabled);
        final Switch  switch8_epub_override_css=(Switch)findViewById(R.id.switch8_epub_override_css);
        final Switch  switch9_epub_pagination=(Switch)findViewById(R.id.switch9_epub_pagination);
        final Switch  switch10_epub_end_line=(Switch)findViewById(R.id.switch10_epub_end_line);
        final Switch  switch11_epub_end_horizon_scrollbar=(Switch)findViewById(R.id.switch11_epub_end_horizon_scrollbar);
        final Switch  switch12_confirm_del_bookmark=(Switch)findViewById(R.id.switch12_confirm_del_bookmark);
        final Switch  switch13_txt_vertical=(Switch)findViewById(R.id.switch13_txt_vertical);
        final Switch  switch14_vertical_replace=(Switch)findViewById(R.id.switch14_vertical_replace);
        final Switch  switch15_epub_vertical_scroll=(Switch)findViewById(R.id.switch15_epub_vertical_scroll);
        final Switch  switch16_auto_check_update=(Switch)findViewById(R.id.switch16_auto_check_update);
        final Switch  switch17_auto_add_chapter_number=(Switch)findViewById(R.id.switch17_auto_add_chapter_number);
        final Switch  switch18_freescroll=(Switch)findViewById(R.id.switch18_freescroll);
        final Switch  switch19_display_fastscroller=(Switch)findViewById(R.id.switch19_display_fastscroller);
        final Switch  switch20_confirm_rename_bookmark=(Switch)findViewById(R.id.switch20_confirm_rename_bookmark);
        final Switch  switch21_confirm_jump=(Switch)findViewById(R.id.switch21_confirm_jump);
        final Switch  switch22_status_bar=(Switch)findViewById(R.id.switch22_status_bar);
        final Switch  switch23_nav_bar=(Switch)findViewById(R.id.switch23_nav_bar);
        final Switch  switch24_confirm_exit=(Switch)findViewById(R.id.switch24_confirm_exit);

        switch1_vol_button.setChecked(int_to_bool(((TxtReader)getApplicationContext()).vol_flip));
        switch2_fling_screen.setChecked(int_to_bool(((TxtReader)getApplicationContext()).fling_flip));
        switch3_touch_screen.setChecked(int_to_bool(((TxtReader)getApplicationContext()).touch_flip));
        switch4_full_screen.setChecked(int_to_bool(((TxtReader)getApplicationContext()).full_screen_mode));
        switch5_keep_screen_on.setChecked(int_to_bool(((TxtReader)getApplicationContext()).keep_screen_on));
        switch6_tofulltext.setChecked(int_to_bool(((TxtReader)getApplicationContext()).display_tofulltext));
        switch7_epub_css_enabled.setChecked(int_to_bool(((TxtReader)getApplicationContext()).epub_css_enabled));
        switch8_epub_override_css.setChecked(int_to_bool(((TxtReader)getApplicationContext()).epub_override_css));
        // This is the one inverted switch: it is shown checked when epub_pagination is off. Its
        // listener writes the opposite value to match.
        switch9_epub_pagination.setChecked(!int_to_bool(((TxtReader)getApplicationContext()).epub_pagination));
        switch10_epub_end_line.setChecked(int_to_bool(((TxtReader)getApplicationContext()).epub_end_line));
        switch11_epub_end_horizon_scrollbar.setChecked(int_to_bool(((TxtReader)getApplicationContext()).epub_end_horizon_scrollbar));
        switch12_confirm_del_bookmark.setChecked(int_to_bool(((TxtReader)getApplicationContext()).confirm_del_bookmark));
        switch13_txt_vertical.setChecked(int_to_bool(((TxtReader)getApplicationContext()).display_vertically));
        switch14_vertical_replace.setChecked(int_to_bool(((TxtReader)getApplicationContext()).display_tovertical));
        switch15_epub_vertical_scroll.setChecked(int_to_bool(((TxtReader)getApplicationContext()).epub_vertical_scroll));
        switch16_auto_check_update.setChecked(int_to_bool(((TxtReader)getApplicationContext()).auto_check_update));
        switch17_auto_add_chapter_number.setChecked(int_to_bool(((TxtReader)getApplicationContext()).auto_add_chapter_number));
        switch18_freescroll.setChecked(int_to_bool(((TxtReader)getApplicationContext()).txt_freescroll));
        switch19_display_fastscroller.setChecked(int_to_bool(((TxtReader)getApplicationContext()).txt_display_fastscroller));
        switch20_confirm_rename_bookmark.setChecked(int_to_bool(((TxtReader)getApplicationContext()).confirm_rename_bookmark));
        switch21_confirm_jump.setChecked(int_to_bool(((TxtReader)getApplicationContext()).confirm_jump));
        switch22_status_bar.setChecked(int_to_bool(((TxtReader)getApplicationContext()).full_screen_status_bar));
        switch23_nav_bar.setChecked(int_to_bool(((TxtReader)getApplicationContext()).full_screen_nav_bar));
        switch24_confirm_exit.setChecked(int_to_bool(((TxtReader)getApplicationContext()).confirm_exit));

        // Only this branch touches the visibility of these two switches. Outside debug mode they
        // keep whatever visibility the layout gives them, while their values are still restored
        // and listened to.
        if(((TxtReader)getApplicationContext()).debug_mode) {
            switch11_epub_end_horizon_scrollbar.setVisibility(View.VISIBLE);
            switch15_epub_vertical_scroll.setVisibility(View.VISIBLE);
        }

        // This pattern repeats for the plain switches below. A checked state writes 1 and an
        // unchecked state writes 0, first to the stored config and then to the TxtReader field of
        // the same name.
        switch1_vol_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"vol_flip");
                    ((TxtReader)getApplicationContext()).vol_flip =1;
                }else {
                    set_config_int(0,"vol_flip");
                    ((TxtReader)getApplicationContext()).vol_flip =0;
                }
            }
        });

        switch2_fling_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"fling_flip");
                    ((TxtReader)getApplicationContext()).fling_flip =1;
                }else {
                    set_config_int(0,"fling_flip");
                    ((TxtReader)getApplicationContext()).fling_flip =0;
                }
            }
        });

        switch3_touch_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"touch_flip");
                    ((TxtReader)getApplicationContext()).touch_flip =1;
                }else {
                    set_config_int(0,"touch_flip");
                    ((TxtReader)getApplicationContext()).touch_flip =0;
                }
            }
        });

        // Switching full-screen mode here does not change the state of the separate status-bar and
        // nav-bar switches further down.
        switch4_full_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"full_screen_mode");
                    ((TxtReader)getApplicationContext()).full_screen_mode =1;
                }else {
                    set_config_int(0,"full_screen_mode");
                    ((TxtReader)getApplicationContext()).full_screen_mode =0;
                }
            }
        });

        switch5_keep_screen_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"keep_screen_on");
                    ((TxtReader)getApplicationContext()).keep_screen_on =1;
                }else {
                    set_config_int(0,"keep_screen_on");
                    ((TxtReader)getApplicationContext()).keep_screen_on =0;
                }
            }
        });

        switch6_tofulltext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"display_tofulltext");
                    ((TxtReader)getApplicationContext()).display_tofulltext =1;
                }else {
                    set_config_int(0,"display_tofulltext");
                    ((TxtReader)getApplicationContext()).display_tofulltext =0;
                }
            }
        });

        switch7_epub_css_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"epub_css_enabled");
                    ((TxtReader)getApplicationContext()).epub_css_enabled =1;
                }else {
                    set_config_int(0,"epub_css_enabled");
                    ((TxtReader)getApplicationContext()).epub_css_enabled =0;
                }
            }
        });

        switch8_epub_override_css.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"epub_override_css");
                    ((TxtReader)getApplicationContext()).epub_override_css =1;
                }else {
                    set_config_int(0,"epub_override_css");
                    ((TxtReader)getApplicationContext()).epub_override_css =0;
                }
            }
        });

        // This switch also sets the EPUB vertical-scroll value, always to the opposite of
        // epub_pagination, and moves switch15 to match.
        switch9_epub_pagination.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked means pagination off. Trace: epub_pagination becomes 0 and
                // epub_vertical_scroll becomes 1 in both the config and TxtReader.
                if(isChecked) {
                    set_config_int(0,"epub_pagination");
                    ((TxtReader)getApplicationContext()).epub_pagination =0;

                    set_config_int(1,"epub_vertical_scroll");
                    ((TxtReader)getApplicationContext()).epub_vertical_scroll =1;
                    // setChecked fires switch15's listener whenever its state actually changes.
                    // That listener is already attached by the time a user can toggle this switch,
                    // so it repeats the same write.
                    switch15_epub_vertical_scroll.setChecked(int_to_bool(((TxtReader)getApplicationContext()).epub_vertical_scroll));

                }else {
                    // Unchecked means pagination on. Trace: epub_pagination becomes 1 and
                    // epub_vertical_scroll becomes 0.
                    set_config_int(1,"epub_pagination");
                    ((TxtReader)getApplicationContext()).epub_pagination =1;

                    set_config_int(0,"epub_vertical_scroll");
                    ((TxtReader)getApplicationContext()).epub_vertical_scroll =0;
                    // The TxtReader pagination field is set to 1 before this call. That way
                    // switch15's listener sees pagination on and shows no warning when it is
                    // switched off here.
                    switch15_epub_vertical_scroll.setChecked(int_to_bool(((TxtReader)getApplicationContext()).epub_vertical_scroll));

                }
            }
        });

        switch10_epub_end_line.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"epub_end_line");
                    ((TxtReader)getApplicationContext()).epub_end_line =1;
                }else {
                    set_config_int(0,"epub_end_line");
                    ((TxtReader)getApplicationContext()).epub_end_line =0;
                }
            }
        });

        // Visible only in debug mode, but it is wired the same way as the other switches.
        switch11_epub_end_horizon_scrollbar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"epub_end_horizon_scrollbar");
                    ((TxtReader)getApplicationContext()).epub_end_horizon_scrollbar =1;
                }else {
                    set_config_int(0,"epub_end_horizon_scrollbar");
                    ((TxtReader)getApplicationContext()).epub_end_horizon_scrollbar =0;
                }
            }
        });

        switch12_confirm_del_bookmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"confirm_del_bookmark");
                    ((TxtReader)getApplicationContext()).confirm_del_bookmark =1;
                }else {
                    set_config_int(0,"confirm_del_bookmark");
                    ((TxtReader)getApplicationContext()).confirm_del_bookmark =0;
                }
            }
        });

        switch13_txt_vertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"display_vertically");
                    ((TxtReader)getApplicationContext()).display_vertically =1;
                }else {
                    set_config_int(0,"display_vertically");
                    ((TxtReader)getApplicationContext()).display_vertically =0;
                }
            }
        });

        switch14_vertical_replace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"display_tovertical");
                    ((TxtReader)getApplicationContext()).display_tovertical =1;
                }else {
                    set_config_int(0,"display_tovertical");
                    ((TxtReader)getApplicationContext()).display_tovertical =0;
                }
            }
        });

        // Turning vertical scroll off directly is allowed, but it warns when pagination is off.
        switch15_epub_vertical_scroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"epub_vertical_scroll");
                    ((TxtReader)getApplicationContext()).epub_vertical_scroll =1;
                }else {
                    // The long toast appears only when the user turns vertical scroll off while
                    // epub_pagination is 0. The new value is still saved right after, and turning
                    // it on never warns.
                    if(((TxtReader)getApplicationContext()).epub_pagination==0)toast_long("不建議在關閉分頁系統下鎖定滾動，可能無法查看完整畫面。");
                    set_config_int(0,"epub_vertical_scroll");
                    ((TxtReader)getApplicationContext()).epub_vertical_scroll =0;
                }
            }
        });

        // Same 1/0 write pattern. Only the stored flag changes here; this screen starts no update
        // check.
        switch16_auto_check_update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"auto_check_update");
                    ((TxtReader)getApplicationContext()).auto_check_update =1;
                }else {
                    set_config_int(0,"auto_check_update");
                    ((TxtReader)getApplicationContext()).auto_check_update =0;
                }
            }
        });

        switch17_auto_add_chapter_number.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"auto_add_chapter_number");
                    ((TxtReader)getApplicationContext()).auto_add_chapter_number =1;
                }else {
                    set_config_int(0,"auto_add_chapter_number");
                    ((TxtReader)getApplicationContext()).auto_add_chapter_number =0;
                }
            }
        });

        // Same pattern for the TXT free-scroll flag.
        switch18_freescroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"txt_freescroll");
                    ((TxtReader)getApplicationContext()).txt_freescroll =1;
                }else {
                    set_config_int(0,"txt_freescroll");
                    ((TxtReader)getApplicationContext()).txt_freescroll =0;
                }
            }
        });

        switch19_display_fastscroller.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"txt_display_fastscroller");
                    ((TxtReader)getApplicationContext()).txt_display_fastscroller =1;
                }else {
                    set_config_int(0,"txt_display_fastscroller");
                    ((TxtReader)getApplicationContext()).txt_display_fastscroller =0;
                }
            }
        });

        switch20_confirm_rename_bookmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"confirm_rename_bookmark");
                    ((TxtReader)getApplicationContext()).confirm_rename_bookmark =1;
                }else {
                    set_config_int(0,"confirm_rename_bookmark");
                    ((TxtReader)getApplicationContext()).confirm_rename_bookmark =0;
                }
            }
        });

        switch21_confirm_jump.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"confirm_jump");
                    ((TxtReader)getApplicationContext()).confirm_jump =1;
                }else {
                    set_config_int(0,"confirm_jump");
                    ((TxtReader)getApplicationContext()).confirm_jump =0;
                }
            }
        });

        // The status-bar and nav-bar switches are saved on their own. Nothing on this screen ties
        // them to the full-screen switch.
        switch22_status_bar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"full_screen_status_bar");
                    ((TxtReader)getApplicationContext()).full_screen_status_bar =1;
                }else {
                    set_config_int(0,"full_screen_status_bar");
                    ((TxtReader)getApplicationContext()).full_screen_status_bar =0;
                }
            }
        });


        switch23_nav_bar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"full_screen_nav_bar");
                    ((TxtReader)getApplicationContext()).full_screen_nav_bar =1;
                }else {
                    set_config_int(0,"full_screen_nav_bar");
                    ((TxtReader)getApplicationContext()).full_screen_nav_bar =0;
                }
            }
        });


        // This is the last switch, and it follows the same config-then-field order.
        switch24_confirm_exit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    set_config_int(1,"confirm_exit");
                    ((TxtReader)getApplicationContext()).confirm_exit =1;
                }else {
                    set_config_int(0,"confirm_exit");
                    ((TxtReader)getApplicationContext()).confirm_exit =0;
                }
            }
        });


        // All action-bar setup sits in one try, so if getSupportActionBar() returns null (a theme
        // without an action bar) the screen still opens, just without the up arrow, icon or title.
        try{getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            //给左上角图标的左边加上一个返回的图标
            getSupportActionBar().setIcon(R.drawable.txt_reader_logo_32x32);
            // The two leading spaces put a gap between the icon and the activity title.
            getSupportActionBar().setTitle("  "+getTitle());}catch (Exception e){}

    }

    /**
     * Stops the read-aloud service. It reads its settings (language, pitch, speed, volume) from
     * the stored config when it is created, so the next start picks up the changed values.
     */
    public void stopTtsService() {
        // stopService does nothing and returns false if the service is not running, so it can be
        // called without checking first.
        stopService(new Intent(getApplicationContext(), TTSService.class));
    }

    /**
     * Stops the web server service; its onDestroy closes the server. Port, login and IP rules are
     * read from TxtReader when it starts again.
     */
    public void stopWebServerService() {
        // As with the TTS service, this is harmless when the server is not running.
        stopService(new Intent(getApplicationContext(), WebServerService.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate. finish() returns to the previous
        // screen, and the event is still passed to the superclass, whose result is returned.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
