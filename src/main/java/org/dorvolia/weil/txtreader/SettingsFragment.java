/*
 * Builds the reader's settings screens as nested PreferenceFragmentCompat classes, each inflating
 * one XML screen and tying its controls to stored configuration. Most screens fill maps from
 * preference key to setting name in their constructor and pass them to handle_preferences. That
 * helper reads the current value from the TxtReader application object, shows it, and installs
 * change listeners that write through SettingActivity.set_config_int or set_config_str and back
 * into TxtReader. Every change listener applies the new value itself and returns false, so the
 * preference library never stores values on its own. The TTS screen keeps a TextToSpeech engine
 * that onResume and the language, pitch, speed and volume controls rebuild, and the web screen
 * drives WebServerService through intents and listens for its local broadcasts.
 */
package org.dorvolia.weil.txtreader;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The outer Fragment adds no screen of its own; it holds the static helpers handle_preferences and
 * boolean_reverse, and each settings screen is a public static nested class, so none of them needs
 * an outer instance to be created.
 */
public class SettingsFragment extends Fragment {

    /**
     * Overload for screens with no text fields: it forwards to the four-argument version with a
     * fresh empty edit map, so the edit loop there runs zero times.
     */
    public static void handle_preferences(PreferenceFragmentCompat preferenceFragmentCompat, HashMap<String,String> switch_map,HashMap<String,String> select_map){
        handle_preferences(preferenceFragmentCompat,switch_map, select_map, new HashMap<String, String>());
    }

    /**
     * Binds switches, lists and text fields to named settings held by TxtReader. Preconditions:
     * the fragment's context must be a SettingActivity and its application a TxtReader, or the
     * casts throw ClassCastException. Map keys are preference keys from the inflated XML, and a
     * key with no matching preference is skipped silently, so a misspelled key just leaves that
     * control unbound. Map values are the setting names passed to getGlobalVarByKey,
     * getGlobalStrByKey, set_config_int and set_config_str.
     */
    public static void handle_preferences(final PreferenceFragmentCompat preferenceFragmentCompat, HashMap<String,String> switch_map, HashMap<String,String> select_map, HashMap<String,String> edit_map){
        final SettingActivity activity = (SettingActivity)preferenceFragmentCompat.getContext();
        final TxtReader txtReader = (TxtReader) activity.getApplicationContext();

        // Switch entries: the stored int is turned into a boolean, optionally inverted, and shown;
        // on a toggle the same inversion turns the new checked state back into 1 or 0.
        for (Map.Entry<String,String> entry : switch_map.entrySet()) {

            String key = entry.getKey();
            String setting_name = entry.getValue();
            boolean reverse_value = false;

            // A leading '!' marks an inverted switch and is stripped before the lookup. Example:
            // '!s4b1_pagination' binds preference s4b1_pagination to epub_pagination, with the
            // switch checked when the stored flag is off.
            if(key.startsWith("!")){
                reverse_value = true;
                key = key.substring(1);
            }else{
                reverse_value = false;
            }

            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) preferenceFragmentCompat.findPreference(key);

            if (null != switchPreference) {
                // The stored value passes through boolean_reverse, so inverted keys display the
                // opposite state.
                switchPreference.setChecked(boolean_reverse(BaseActivity.int_to_bool(txtReader.getGlobalVarByKey(setting_name)), reverse_value));

                // Copied into a final local because the anonymous listener can capture only
                // effectively final variables, and reverse_value is reassigned above.
                final boolean finalReverse_value = reverse_value;
                switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean switch_value = (Boolean) newValue;
                        // The listener sets the checked state itself because returning false at
                        // the end tells the preference library neither to apply nor to persist the
                        // change.
                        switchPreference.setChecked(switch_value);
                        // Worked example for an inverted switch: the user checks it, switch_value
                        // is true, boolean_reverse(true, true) is false, so 0 is written to both
                        // the config and TxtReader.
                        if (boolean_reverse(switch_value, finalReverse_value)) {
                            // The stored config and TxtReader's in-memory value are always written
                            // together, keeping the two copies in step.
                            activity.set_config_int(1,setting_name);
                            txtReader.setGlobalVarByKey(setting_name,1);
                        } else {
                            activity.set_config_int(0,setting_name);
                            txtReader.setGlobalVarByKey(setting_name,0);
                        }
                        return false;
                    }
                });
            }
        }

        //  處理選單
        for (Map.Entry<String,String> entry : select_map.entrySet()) {

            String key = entry.getKey();
            String setting_name = entry.getValue();

            // List entries hold ints, but ListPreference works with strings, so the int is shown
            // through String.valueOf and parsed back with BaseActivity.str_to_int on change. The
            // XML entry values must be decimal strings of the stored ints for the current value to
            // match an entry.
            final ListPreference listPreference = (ListPreference) preferenceFragmentCompat.findPreference(key);
            if (null != listPreference) {
                listPreference.setValue(String.valueOf(txtReader.getGlobalVarByKey(setting_name)));
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The parsed value is written back with String.valueOf, so an entry such
                        // as "2" round-trips as 2 and is stored in TxtReader and in the config.
                        int select_value = BaseActivity.str_to_int((String) newValue);
                        System.out.println("select" + select_value);
                        listPreference.setValue(String.valueOf(select_value));
                        txtReader.setGlobalVarByKey(setting_name,select_value);
                        activity.set_config_int(select_value,setting_name);
                        return false;
                    }
                });
            }
        }

        // Text entries: the current text comes from getGlobalStrByKey, and a leading '0' on the
        // key marks a field whose config is saved as an int.
        for (Map.Entry<String,String> entry : edit_map.entrySet()) {

            String key = entry.getKey();
            String setting_name = entry.getValue();

            boolean is_int_value = false;

            // Example: '0s7b4_web_server_port' binds preference s7b4_web_server_port and saves the
            // typed text through str_to_int and set_config_int, while any other key saves the text
            // unchanged with set_config_str.
            if(key.startsWith("0")){
                is_int_value = true;
                key = key.substring(1);
            }else{
                is_int_value = false;
            }

            final EditTextPreference editTextPreference = (EditTextPreference) preferenceFragmentCompat.findPreference(key);
            if (null != editTextPreference) {
                // setText fills the field the edit dialog shows; the default value is set to the
                // same string.
                editTextPreference.setText(txtReader.getGlobalStrByKey(setting_name));
                editTextPreference.setDefaultValue(txtReader.getGlobalStrByKey(setting_name));

                final boolean finalIs_int_value = is_int_value;
                editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String edit_value = (String) newValue;
                        ((EditTextPreference) preference).setText(edit_value);
                        if(finalIs_int_value) {
                            activity.set_config_int(BaseActivity.str_to_int(edit_value), setting_name);
                        }else{
                            activity.set_config_str(edit_value, setting_name);
                        }
                        // TxtReader receives the raw string even for int-flagged keys, so its copy
                        // is the text as typed while the config holds the parsed number.
                        txtReader.setGlobalStrByKey(setting_name,edit_value);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Returns value unchanged, or its negation when reverse is true. Because inverting twice
     * restores the original, the same call serves both directions: show !stored, then store
     * !checked.
     */
    public static boolean boolean_reverse(boolean value, boolean reverse){
        if(reverse){
            return !value;
        }else{
            return value;
        }
    }

    /**
     * Top-level screen: inflates root_preferences and adds behaviour only for the debug entry.
     */
    public static class RootSettingsFragment extends PreferenceFragmentCompat {

        public RootSettingsFragment(){
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            //Inflate screen from Resource
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // The debug_setting entry is revealed in debug builds or when TxtReader.debug_mode is
            // set; otherwise it keeps the visibility the XML gives it.
            if(BuildConfig.DEBUG || ((TxtReader) getContext().getApplicationContext()).debug_mode) {
                Preference debug_setting = findPreference("debug_setting");
                if (null != debug_setting) {
                    debug_setting.setVisible(true);
                }
            }
        }
    }

    /**
     * Debug screen: both maps stay empty, so handle_preferences binds nothing and the clear-all
     * entry is its only behaviour.
     */
    public static class SubDebugSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_debug_file_preferences, rootKey);
            handle_preferences(this,switch_settings, list_settings);

            Preference clear_all_preference = findPreference("clear_all_preference");
            if (null != clear_all_preference) {
                clear_all_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // This wipes every key in the book_setting file at once, not only debug
                        // values, and apply() writes the result asynchronously.
                        getContext().getSharedPreferences("book_setting", Context.MODE_PRIVATE).edit().clear().apply();
                        // Returning false leaves the click unhandled, so the preference library
                        // goes on with its default click handling.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Screen display options: four switches and a display cutout mode list.
     */
    public static class SubScreenSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        public SubScreenSettingsFragment(){
            switch_settings.put("s1b3_fullscreen","full_screen_mode");
            switch_settings.put("s1b4_statusbar","full_screen_status_bar");
            switch_settings.put("s1b5_navbar","full_screen_nav_bar");
            switch_settings.put("s1b6_keepscreenon","keep_screen_on");
            list_settings.put("s1b23_statusbar_cutout","full_screen_status_bar_cutout");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_screen_preferences, rootKey);
            // The cutout list is bound by handle_preferences on every API level; the version check
            // below only decides whether it is shown.
            handle_preferences(this,switch_settings, list_settings);

            // The display cutout platform API starts at API 28, so the list is made visible only
            // there; on older versions it keeps the XML visibility.
            if (Build.VERSION.SDK_INT >= 28) {
                ListPreference s1b23_statusbar_cutout = (ListPreference)findPreference("s1b23_statusbar_cutout");
                if(null != s1b23_statusbar_cutout) {
                    s1b23_statusbar_cutout.setVisible(true);
                }
            }
        }
    }

    /**
     * General behaviour: confirmation prompts, update checks, brightness display, encoding
     * detection, the status display method and the default encoding, all bound through the shared
     * maps with no extra wiring.
     */
    public static class SubGeneralSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        public SubGeneralSettingsFragment(){
            switch_settings.put("s1b7_exit_confirm","confirm_exit");
            switch_settings.put("s1b8_jump_confirm","confirm_jump");
            switch_settings.put("s1b9_book_confirm","confirm_rename_bookmark");
            switch_settings.put("s1b10_book_del_confirm","confirm_del_bookmark");
            switch_settings.put("s1b11_check_update","auto_check_update");

            switch_settings.put("s1b14_display_brightness","display_brightness");
            switch_settings.put("s1b16_auto_detect_encode","auto_detect_encode");

            list_settings.put("s1b12_display_percent_status","display_status_method");
            list_settings.put("s1b15_default_encode","default_encode");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_general_preferences, rootKey);
            handle_preferences(this,switch_settings, list_settings);
        }
    }

    /**
     * Page flipping: which inputs turn pages, and the animation type.
     */
    public static class SubFlipSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        public SubFlipSettingsFragment(){
            switch_settings.put("s2b1_vol_button","vol_flip");
            switch_settings.put("s2b2_fling_screen","fling_flip");
            switch_settings.put("s2b3_tap_screen","touch_flip");
            switch_settings.put("s2b5_key_button","key_flip");
            list_settings.put("s2b4_flip_anim","anim_type");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_flip_page_preferences, rootKey);
            handle_preferences(this,switch_settings, list_settings);
        }
    }

    /**
     * Plain text display options. Besides the shared binding, some switches exclude each other,
     * enforced by click listeners added after handle_preferences.
     */
    public static class SubTxtSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        public SubTxtSettingsFragment(){
            switch_settings.put("s3b1_free_scroll","txt_freescroll");
            switch_settings.put("s3b2_fastscroller","txt_display_fastscroller");
            switch_settings.put("s3b3_tofulltext","display_tofulltext");
            switch_settings.put("s3b4_auto_add_chapter_number","auto_add_chapter_number");
            switch_settings.put("s3b5_txt_vertical","display_vertically");
            switch_settings.put("s3b7_vertical_replace","display_tovertical");
            switch_settings.put("s3b8_txt_jump_chap_button","txt_jump_chap_button");
            switch_settings.put("s3b9_breakLine","display_breakLine");
            switch_settings.put("s3b10_customRender","txt_custom_render");
            switch_settings.put("s3b11_removeLine","display_removeLine");
            list_settings.put("s3b6_txt_vertical_direction","display_vertically_direct");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_txt_file_preferences, rootKey);
            handle_preferences(this,switch_settings, list_settings);
            // These click listeners are separate from the change listeners handle_preferences
            // installed, so both run: on a tap the switch's change listener sets the new checked
            // state first, then the click listener reads it through isChecked().
            final SwitchPreferenceCompat s3b1_free_scroll = (SwitchPreferenceCompat) findPreference("s3b1_free_scroll");
            final SwitchPreferenceCompat s3b5_txt_vertical = (SwitchPreferenceCompat) findPreference("s3b5_txt_vertical");
            final SwitchPreferenceCompat s3b10_customRender = (SwitchPreferenceCompat) findPreference("s3b10_customRender");
            // Requires the fragment to be attached to a SettingActivity when its preferences are
            // created; the activity and TxtReader are captured by the listeners below.
            SettingActivity activity = (SettingActivity) getActivity();
            final TxtReader txtReader = (TxtReader) activity.getApplicationContext();

            if (null != s3b1_free_scroll) {
                s3b1_free_scroll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat)preference;
                        // Free scroll and vertical text exclude each other: turning free scroll on
                        // forces vertical display off in the switch, the config and TxtReader.
                        // Turning it off changes nothing else.
                        if(switchPreference.isChecked()){
                            if(null != s3b5_txt_vertical) {
                                s3b5_txt_vertical.setChecked(false);
                                activity.set_config_int(0, "display_vertically");
                                txtReader.setGlobalVarByKey("display_vertically",0);
                            }
                        }
                        return false;
                    }
                });
            }

            if (null != s3b5_txt_vertical) {
                s3b5_txt_vertical.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat)preference;
                        // Turning vertical text on forces free scroll and custom rendering off,
                        // each written to the switch, the config and TxtReader in the same way
                        // handle_preferences would write them.
                        if(switchPreference.isChecked()){
                            if(null != s3b1_free_scroll) {
                                s3b1_free_scroll.setChecked(false);
                                activity.set_config_int(0, "txt_freescroll");
                                txtReader.setGlobalVarByKey("txt_freescroll", 0);
                            }
                            if(null != s3b10_customRender) {
                                s3b10_customRender.setChecked(false);
                                activity.set_config_int(0, "txt_custom_render");
                                txtReader.setGlobalVarByKey("txt_custom_render", 0);
                            }
                        }
                        return false;
                    }
                });
            }

            if (null != s3b10_customRender) {
                s3b10_customRender.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SettingActivity settingActivity = (SettingActivity)getActivity();
                        // reset_auto_screen is set to 1 on every tap of custom rendering, whether
                        // the switch went on or off.
                        settingActivity.set_config_int(1,"reset_auto_screen");
                        SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat)preference;
                        // Custom rendering and vertical text exclude each other, so switching
                        // custom rendering on turns vertical text off; switching it off leaves
                        // vertical text alone.
                        if(switchPreference.isChecked()){
                            if(null != s3b5_txt_vertical) {
                                s3b5_txt_vertical.setChecked(false);
                                activity.set_config_int(0, "display_vertically");
                                txtReader.setGlobalVarByKey("display_vertically",0);
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * EPUB options. s4b1_pagination is the one inverted switch here: it shows checked when
     * epub_pagination is stored as 0.
     */
    public static class SubEpubSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        public SubEpubSettingsFragment(){
            switch_settings.put("!s4b1_pagination","epub_pagination");
            switch_settings.put("s4b2_apply_system_style","epub_css_enabled");
            switch_settings.put("s4b3_apply_user_style","epub_override_css");
            switch_settings.put("s4b4_end_line","epub_end_line");
            switch_settings.put("s4b5_horizon_scrollbar","epub_end_horizon_scrollbar");
            switch_settings.put("s4b6_enabled_vertically_scroll","epub_vertical_scroll");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_epub_file_preferences, rootKey);

            // The two scroll options are shown only in debug builds or debug mode.
            // handle_preferences binds them either way, so hidden ones still carry and save the
            // stored values.
            if(BuildConfig.DEBUG || ((TxtReader) getContext().getApplicationContext()).debug_mode){
                SwitchPreferenceCompat s4b5_horizon_scrollbar = (SwitchPreferenceCompat)findPreference("s4b5_horizon_scrollbar");
                SwitchPreferenceCompat s4b6_enabled_vertically_scroll = (SwitchPreferenceCompat)findPreference("s4b6_enabled_vertically_scroll");
                if(null != s4b5_horizon_scrollbar) {
                    s4b5_horizon_scrollbar.setVisible(true);
                }
                if(null != s4b6_enabled_vertically_scroll) {
                    s4b6_enabled_vertically_scroll.setVisible(true);
                }
            }

            handle_preferences(this,switch_settings, list_settings);
        }
    }

    /**
     * TTS screen: picks and tests the speech engine, its language, pitch, speed and volume, and
     * the sleep timer. A TextToSpeech instance is rebuilt by refresh_tts and set up asynchronously
     * in tts_initListener. Test playback toggles on tts_running, which the utterance callbacks
     * keep in step on the main thread. A screen-dim wake lock is taken in onResume and released in
     * onPause and onDestroy.
     */
    public static class SubTtsSettingsFragment extends PreferenceFragmentCompat {

        /**
         * Both maps stay empty; handle_preferences is still called but binds nothing, and every
         * control on this screen is wired by hand below.
         */
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();
        HashMap<String, String> tts_map = new HashMap<>();

        /**
         * Current engine; null until the first refresh_tts, and replaced on each refresh after the
         * previous one is shut down.
         */
        public TextToSpeech tts;
        /**
         * True while this screen believes the test lines are playing; the test click uses it to
         * choose between stopping and starting.
         */
        public boolean tts_running = false;
        /**
         * Built in onCreatePreferences only when the test entry exists, and attached to each new
         * engine by refresh_tts.
         */
        public UtteranceProgressListener utteranceProgressListener;
        /**
         * Created anew in each onResume; the test click reacquires it, and onPause and onDestroy
         * release it if held.
         */
        PowerManager.WakeLock wakeLock;
        /**
         * Labels and values for the language list, filled in onInit from the engine's available
         * languages; labels read "display name / code", and values are Locale.toString() codes
         * such as en_US.
         */
        String[] lang_entries;
        String[] lang_entries_value;
        /**
         * Code of the locale the engine's voice reports after init; the language list is set to
         * it.
         */
        String lang_selected_value;
        /**
         * Package name matched against the installed engines to decide whether the install link is
         * shown, and used to build the store links.
         */
        public static final String google_tts_packName = "com.google.android.tts";

        public SubTtsSettingsFragment() {
            tts_map.put("utteranceId","test_msg");
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Several listeners below cast this context to SettingActivity, so the screen must be
            // hosted by one.
            final Context context = getContext();

            // Inflate screen from Resource
            setPreferencesFromResource(R.xml.sub_tts_preferences, rootKey);

            handle_preferences(this, switch_settings, list_settings);

            Preference preference_s5b1_select_tts = findPreference("s5b1_select_tts");
            if (null != preference_s5b1_select_tts) {
                preference_s5b1_select_tts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the system TTS settings through its action string, started as a
                        // new task.
                        Intent intent = new Intent();
                        intent.setAction("com.android.settings.TTS_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return false;
                    }
                });
            }

            // Background restriction can only be queried from API 28, so the entry that opens the
            // app's system details page is wired only there and shown only while the app is
            // restricted.
            if (Build.VERSION.SDK_INT >= 28) {
                final ActivityManager activityManager;
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                Preference preference_s5b6_tts_background_enabled = findPreference("s5b6_tts_background_enabled");
                if(null != preference_s5b6_tts_background_enabled){
                    preference_s5b6_tts_background_enabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Builds a package: URI from this app's package name so the details
                            // page of this app opens.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return false;
                        }
                    });
                    if(activityManager.isBackgroundRestricted()){
                        preference_s5b6_tts_background_enabled.setVisible(true);
                    }
                }
            }

            // POST_NOTIFICATIONS is a runtime permission from API 33. The request entry gets its
            // listener and becomes visible only when the permission is missing at creation;
            // onResume hides it again once it is granted.
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    Preference preference_s5b9_tts_notify_foreground = findPreference("s5b9_tts_notify_foreground");
                    if(null != preference_s5b9_tts_notify_foreground){
                        preference_s5b9_tts_notify_foreground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                FragmentActivity fragmentActivity = getActivity();
                                if(null != fragmentActivity){ // Check if this Fragment is associated with an Activity
                                    // The activity-level request sends the result to the
                                    // activity's onRequestPermissionsResult rather than to this
                                    // fragment.
                                    ActivityCompat.requestPermissions(
                                            fragmentActivity,
                                            new String[]{POST_NOTIFICATIONS},
                                            10060
                                    );
                                }
                                return false;
                            }
                        });
                        preference_s5b9_tts_notify_foreground.setVisible(true);
                    }
                }
            }

            // The progress listener and the test action are set up only if the test entry exists;
            // otherwise utteranceProgressListener stays null and refresh_tts attaches nothing.
            final Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");

            if (null != preference_s5b3_test_tts) {
                // TTS callbacks do not run on the main thread, so each posts its work to the main
                // looper, then looks the test entry up again and changes only its title prefix.
                // They fire once per utterance, and every test line uses the same id, so with
                // several lines the title switches between the start and done prefixes until the
                // last line ends.
                utteranceProgressListener = new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // Code here will be executed when the TTS starts speaking
                        // Switch to the main thread to safely update the UI
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Perform UI updates here
                                tts_running = true;
                                // Looked up again inside the Runnable rather than captured.
                                // getContext() can return null once the fragment is detached, and
                                // the try block catches the resulting exception.
                                Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");
                                if (null != preference_s5b3_test_tts) {

                                    try {
                                        preference_s5b3_test_tts.setTitle("◻️ " + getContext().getString(R.string.activity_settings_tts_test_title));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Code here will be executed when the TTS finishes speaking
                        // Switch to the main thread to safely update the UI
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Perform UI updates here
                                tts_running = false;
                                Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");
                                if (null != preference_s5b3_test_tts) {

                                    try {
                                        preference_s5b3_test_tts.setTitle("☑️ " + getContext().getString(R.string.activity_settings_tts_test_title));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // Code here will be executed when a TTS error occurs
                        // Switch to the main thread to safely update the UI
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Perform UI updates here
                                tts_running = false;
                                Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");
                                if (null != preference_s5b3_test_tts) {
                                    try {
                                        // The error prefix is built from two code points through
                                        // ProcessText.getEmojiByUnicode rather than written as a
                                        // literal.
                                        preference_s5b3_test_tts.setTitle(ProcessText.getEmojiByUnicode(9888) + ProcessText.getEmojiByUnicode(65039) + " " + getContext().getString(R.string.activity_settings_tts_test_title));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                             }
                        });
                    }
                };

                // Registered only together with the progress listener above, so the title changes
                // made by the callbacks and by this click always target the same entry.
                preference_s5b3_test_tts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Does nothing until refresh_tts has created an engine. Otherwise it
                        // toggles: a tap while tts_running stops playback and resets the title,
                        // and a tap while idle starts the test lines.
                        if (null != tts) {
                            if (tts_running) {
                                System.out.println("tts is speaking." );
                                // stop() is called only if the engine reports speech in progress;
                                // the title and the flag are reset either way.
                                if(tts.isSpeaking()) {
                                    tts.stop();
                                }
                                preference_s5b3_test_tts.setTitle("▶️ " + getContext().getString(R.string.activity_settings_tts_test_title));
                                tts_running = false;
                            } else {
                                tts_running = true;
                                if (null != wakeLock) {
                                    // The lock from onResume is not reference counted, so
                                    // acquiring it again here restarts its ten-minute timeout
                                    // instead of adding a second hold.
                                    wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                                }
                                Bundle bundle = new Bundle();
                                // Scales the volume slider, whose max is 30, to the 0–1 range the
                                // engine takes: the default 25 gives 25/30 ≈ 0.83, and 30 gives
                                // 1.0. If the volume slider is missing, global_volume stays 5,
                                // giving about 0.17.
                                float volume = global_volume/30f;
                                bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

                                // Each line of the tts_test_msg string becomes its own utterance,
                                // all sharing one params bundle and the id test_msg.
                                String[] tts_msg = BaseActivity.fast_split(context.getString(R.string.tts_test_msg),"\n");

                                int i = 0;
                                for(String msg:tts_msg){
                                    // The first line replaces anything already queued, and the
                                    // remaining lines are appended in order.
                                    int queue_mode = TextToSpeech.QUEUE_FLUSH;
                                    if(i > 0){
                                        queue_mode = TextToSpeech.QUEUE_ADD;
                                    }
                                    tts.speak(msg, queue_mode, bundle, "test_msg");
                                    i++;
                                }
                            }
                        }
                        return false;
                    }
                });
            }

            // The chosen language is stored as a locale code such as en_US under tts_localcode,
            // and the engine is then rebuilt so onInit can select the matching available locale.
            final ListPreference listPreference = (ListPreference) findPreference("s5b2_select_lang");
            if (null != listPreference) {
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String select_value = (String) newValue;
                        listPreference.setValue(select_value);
                        // select value like "en_US"
                        final SettingActivity activity = (SettingActivity) context;

                        activity.set_config_str(select_value, "tts_localcode");
                        // Any running test is stopped and its title reset before the rebuild,
                        // since refresh_tts shuts the old engine down.
                        if(null != tts) {
                            if (tts.isSpeaking()) {
                                tts.stop();
                                preference_s5b3_test_tts.setTitle("▶️ " + getContext().getString(R.string.activity_settings_tts_test_title));
                            }
                        }
                        refresh_tts(context);
                        return false;
                    }
                });
            }

            // Pitch is stored as an int with a slider max of 20 and default 10, and onInit divides
            // it by 10: 10 gives normal pitch 1.0, 15 gives 1.5, 20 gives 2.0.
            final SeekBarPreference seekBarPreference_pitch = (SeekBarPreference) findPreference("s5b4_tts_pitch");
            if (null != seekBarPreference_pitch) {
                SettingActivity activity = (SettingActivity) context;
                int tts_pitch = activity.read_config_int("tts_pitch", 10);
                seekBarPreference_pitch.setMax(20);
                seekBarPreference_pitch.setValue(tts_pitch);
                seekBarPreference_pitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int select_value = (int) newValue;
                        seekBarPreference_pitch.setValue(select_value);
                        final SettingActivity activity = (SettingActivity) context;
                        activity.set_config_int(select_value, "tts_pitch");
                        if(null != tts) {
                            if (tts.isSpeaking()) {
                                tts.stop();
                                preference_s5b3_test_tts.setTitle("▶️ " + getContext().getString(R.string.activity_settings_tts_test_title));
                            }
                        }
                        // Rebuilding the engine is how the new pitch takes effect: refresh_tts
                        // creates a fresh TextToSpeech whose onInit reads tts_pitch from the
                        // book_setting preferences again.
                        refresh_tts(context);
                        return false;
                    }
                });
            }
            // Speech rate uses the same scheme as pitch: an int up to 20, default 10, divided by
            // 10 in onInit, so 5 plays at half speed and 20 at double speed.
            SeekBarPreference seekBarPreference_speed = (SeekBarPreference) findPreference("s5b5_tts_speed");
            if (null != seekBarPreference_speed) {
                SettingActivity activity = (SettingActivity) context;
                int tts_speed = activity.read_config_int("tts_speed", 10);
                seekBarPreference_speed.setMax(20);
                seekBarPreference_speed.setValue(tts_speed);
                seekBarPreference_speed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int select_value = (int) newValue;
                        seekBarPreference_speed.setValue(select_value);
                        final SettingActivity activity = (SettingActivity) context;
                        activity.set_config_int(select_value, "tts_speed");
                        if(null != tts) {
                            if (tts.isSpeaking()) {
                                tts.stop();
                                preference_s5b3_test_tts.setTitle("▶️ " + getContext().getString(R.string.activity_settings_tts_test_title));
                            }
                        }
                        refresh_tts(context);
                        return false;
                    }
                });
            }

            // Volume is not applied in onInit; it is kept in global_volume and read at the next
            // test click. The stored value defaults to 25 of a maximum of 30.
            SeekBarPreference seekBarPreference_volume = (SeekBarPreference) findPreference("s5b7_tts_volume");
            if (null != seekBarPreference_volume) {
                SettingActivity activity = (SettingActivity) context;
                global_volume = activity.read_config_int("tts_volume", 25);
                seekBarPreference_volume.setMax(30);
                seekBarPreference_volume.setValue(global_volume);
                seekBarPreference_volume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int select_value = (int) newValue;
                        seekBarPreference_volume.setValue(select_value);
                        // Updating global_volume here lets the next test use the new level without
                        // reading the config again.
                        global_volume = select_value;
                        final SettingActivity activity = (SettingActivity) context;
                        activity.set_config_int(select_value, "tts_volume");
                        if(null != tts) {
                            if (tts.isSpeaking()) {
                                tts.stop();
                                preference_s5b3_test_tts.setTitle("▶️ " + getContext().getString(R.string.activity_settings_tts_test_title));
                            }
                        }
                        refresh_tts(context);
                        return false;
                    }
                });
            }

            // Sleep timer minutes, up to 60 with default 10. Unlike the voice controls it leaves
            // the engine alone; it is written to the config and to TxtReader's
            // tts_sleep_timer_minutes.
            SeekBarPreference seekBarPreference_sleep_timer = (SeekBarPreference) findPreference("s5b8_tts_sleep_timer_minutes");
            if (null != seekBarPreference_sleep_timer) {
                SettingActivity activity = (SettingActivity) context;
                int tts_sleep_timer_minutes = activity.read_config_int("tts_sleep_timer_minutes", 10);
                seekBarPreference_sleep_timer.setMax(60);
                seekBarPreference_sleep_timer.setValue(tts_sleep_timer_minutes);
                seekBarPreference_sleep_timer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int select_value = (int) newValue;
                        seekBarPreference_sleep_timer.setValue(select_value);
                        final SettingActivity activity = (SettingActivity) context;
                        activity.set_config_int(select_value, "tts_sleep_timer_minutes");

                        final TxtReader txtReader = (TxtReader) context.getApplicationContext();
                        txtReader.setGlobalVarByKey("tts_sleep_timer_minutes", select_value);

                        return false;
                    }
                });
            }
        }

        /**
         * Fallback volume used when the volume slider is absent; otherwise onCreatePreferences
         * overwrites it with the stored tts_volume.
         */
        int global_volume = 5;

        /**
         * Runs when each engine created by refresh_tts finishes initialising. It reads the UI
         * language code, the preferred TTS locale, pitch and speed from book_setting, sets a
         * starting language, rebuilds the language list from the engine and writes the outcome
         * into the test entry's summary. It does nothing unless both the language list and the
         * test entry exist, and it acts on whatever engine the tts field holds when it runs.
         */
        public TextToSpeech.OnInitListener tts_initListener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                final ListPreference listPreference = (ListPreference) findPreference("s5b2_select_lang");
                Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");
                if (null != listPreference && null != preference_s5b3_test_tts) {
                    Context context = getContext();
                    SharedPreferences setting = context.getSharedPreferences("book_setting", Context.MODE_PRIVATE);
                    String uilocal_code = setting.getString("localcode", "system");
                    String tts_localcode = setting.getString("tts_localcode", "system");
                    // Pitch and speed are stored as ints and divided by 10 into floats: the
                    // default 10 becomes 1.0, the normal pitch and speed.
                    float tts_pitch = setting.getInt("tts_pitch", 10);
                    tts_pitch = tts_pitch / 10;
                    float tts_speech = setting.getInt("tts_speed", 10);
                    tts_speech = tts_speech / 10;
                    // The starting locale follows the app's UI language code: tw, cn and en map to
                    // fixed locales, and any other value, including the default system, keeps the
                    // device default.
                    Locale locale = Locale.getDefault();
                    if (uilocal_code.equals("tw")) {
                        locale = Locale.TRADITIONAL_CHINESE;
                    } else if (uilocal_code.equals("cn")) {
                        locale = Locale.SIMPLIFIED_CHINESE;
                    } else if (uilocal_code.equals("en")) {
                        locale = Locale.ENGLISH;
                    }
                    if (status == TextToSpeech.SUCCESS) {
                        // result holds the outcome of the last setLanguage call, which decides
                        // which summary is shown below.
                        int result = tts.setLanguage(locale);

                        Set<Locale> localeSet = null;
                        if (null != tts) {
                            try {
                                localeSet = tts.getAvailableLanguages();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // If getAvailableLanguages throws or returns null, the language list keeps
                        // its previous entries and only the engine check, pitch, speed and summary
                        // steps run.
                        if (null != localeSet) {
                            Object[] array = localeSet.toArray();

                            lang_entries = new String[array.length];
                            lang_entries_value = new String[array.length];
                            // Builds parallel label and value arrays: a locale en_US gives the
                            // value en_US and a label of its display name followed by " / en_US".
                            // When a value equals the stored tts_localcode, that locale replaces
                            // the UI-based one as the engine's language.
                            for (int i = 0; i < array.length; i++) {
                                Locale tts_locale = (Locale) array[i];
                                String locale_str = tts_locale.toString();
                                lang_entries[i] = tts_locale.getDisplayName() + " / " + locale_str;
                                lang_entries_value[i] = locale_str;
                                if (tts_localcode.equals(locale_str)) {
                                    //  set promote language as user set default.
                                    result = tts.setLanguage(tts_locale);
                                }
                            }
                            try {
                                // The voice's locale can differ from the one requested, so the
                                // list selection and the summary use what getVoice reports; if
                                // that call fails, the requested locale is kept.
                                locale = tts.getVoice().getLocale();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            lang_selected_value = locale.toString();

                            if (null != lang_entries && null != lang_entries_value) {
                                // The value is cleared before the entries are swapped, then set to
                                // the voice's locale code; if that code is not among the new entry
                                // values, no entry appears selected.
                                listPreference.setValue("");
                                listPreference.setEntries(lang_entries);
                                listPreference.setEntryValues(lang_entries_value);
                            }
                            if (null != lang_selected_value) {
                                listPreference.setDefaultValue(lang_selected_value);
                                listPreference.setValue(lang_selected_value);
                            }
                        }
                        // If no installed engine has the Google TTS package name, the install link
                        // is shown; otherwise it is hidden.
                        if(null != tts.getEngines()) {
                            boolean google_tts_enable = false;
                            for (TextToSpeech.EngineInfo engineInfo : tts.getEngines()) {
                                String packName = engineInfo.name.toString();
                                if (packName.equals(google_tts_packName)) {
                                    google_tts_enable = true;
                                }
                                Log.d("Engine Info ", packName);
                            }
                            if(!google_tts_enable){
                                showGoogleTTSPlayLink();
                            }else{
                                hideGoogleTTSPlayLink();
                            }
                        }
                        tts.setPitch(tts_pitch);
                        tts.setSpeechRate(tts_speech);

                        // Only LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE from the last setLanguage
                        // call produce the start-test summary; any other result produces the
                        // please-select-another-engine message. Both end with the locale and the
                        // default engine's package name.
                        if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_AVAILABLE) {
                            preference_s5b3_test_tts.setSummary(getString(R.string.code_please_select_other_engine_tts_unsupport_lang) + locale.getDisplayName() + "/" + locale.toLanguageTag() + getString(R.string.code_newline_tts_engine) + tts.getDefaultEngine());
                        } else {
                            preference_s5b3_test_tts.setSummary(getString(R.string.code_click_here_start_tts_test) + locale.getDisplayName() + "/" + locale.toLanguageTag() + getString(R.string.code_newline_tts_engine) + tts.getDefaultEngine());
                        }
                    }else if(status == TextToSpeech.ERROR){
                        // Initialisation failure leaves the language list untouched, reports the
                        // failure in the summary and offers the install link.
                        preference_s5b3_test_tts.setSummary(getString(R.string.code_tts_init_failed));
                        showGoogleTTSPlayLink();
                    }
                }
            }
        };

        /**
         * Shuts the engine down and releases the wake lock if still held, before the fragment
         * itself is destroyed.
         */
        @Override
        public void onDestroy() {
            if (null != tts) {
                tts.shutdown();
            }
            if (null != wakeLock && wakeLock.isHeld()) {
                wakeLock.release();
                System.out.println("WakeLockRelease");
            }
            super.onDestroy();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        /**
         * Asks the activity to stop its TTS service each time this screen starts; any exception
         * from that call is printed and otherwise ignored.
         */
        @Override
        public void onStart() {
            super.onStart();
            //  stop background event
            SettingActivity settingActivity = (SettingActivity)getActivity();
            if(null != settingActivity){
                try {
                    settingActivity.stopTtsService();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * Hides the install link; the link gets its click listener only when showGoogleTTSPlayLink
         * runs.
         */
        public void hideGoogleTTSPlayLink(){
            Preference s5b0_tts_install = findPreference("s5b0_tts_install");
            if(null != s5b0_tts_install) {
                s5b0_tts_install.setVisible(false);
            }
        }
        /**
         * Shows the install link and sets its click listener, which first tries the store app
         * through a market: link and falls back to the web store page when no activity handles
         * that intent.
         */
        public void showGoogleTTSPlayLink(){
            Preference s5b0_tts_install = findPreference("s5b0_tts_install");
            if(null != s5b0_tts_install) {
                s5b0_tts_install.setVisible(true);
                s5b0_tts_install.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Try to open Play Store app
                        Intent appIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + google_tts_packName));
                        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            startActivity(appIntent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // If Play Store app is not available,
                            // open a browser to the Play Store website
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + google_tts_packName));
                            startActivity(intent);
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * Rebuilds the engine on every resume, so returning from the system TTS or app settings
         * picks up a changed engine or language. It also refreshes the visibility of the
         * background and notification entries, then creates and acquires a fresh wake lock.
         */
        @Override
        public void onResume() {
            System.out.println("================resume============");
            super.onResume();
            Context context = getContext();
            Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");

            if (null != preference_s5b3_test_tts) {
                refresh_tts(context);
            }
            if (Build.VERSION.SDK_INT >= 28) {
                Preference preference_s5b6_tts_background_enabled = findPreference("s5b6_tts_background_enabled");
                if (null != preference_s5b6_tts_background_enabled) {
                    ActivityManager activityManager;
                    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // Unlike onCreatePreferences, this also hides the entry again once the
                    // restriction is lifted.
                    if (activityManager.isBackgroundRestricted()) {
                        preference_s5b6_tts_background_enabled.setVisible(true);
                    }else{
                        preference_s5b6_tts_background_enabled.setVisible(false);
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= 33) {
                Preference preference_s5b9_tts_notify_foreground = findPreference("s5b9_tts_notify_foreground");
                if (null != preference_s5b9_tts_notify_foreground) {
                    if (ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        preference_s5b9_tts_notify_foreground.setVisible(true);
                    }else{
                        preference_s5b9_tts_notify_foreground.setVisible(false);
                    }
                }
            }

            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // A new lock is created on every resume, and onPause releases it. SCREEN_DIM_WAKE_LOCK
            // keeps the screen on, dimmed, for up to 10 minutes while tests run. It is not
            // reference counted, so the test click's acquire adds no hold that onPause leaves.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WBReader::TTS_test_lockTag");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            System.out.println("WakeLockAcquire");

        }

        /**
         * Stops speech and resets the test title, then releases the wake lock taken in onResume.
         */
        @Override
        public void onPause() {
            if (null != tts) {
                tts.stop();
                Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");
                if (null != preference_s5b3_test_tts) {
                    preference_s5b3_test_tts.setTitle("▶️ " + getString(R.string.activity_settings_tts_test_title));
                }
            }
            if (null != wakeLock && wakeLock.isHeld()) {
                wakeLock.release();
                System.out.println("WakeLockRelease");
            }

            super.onPause();
        }

        /**
         * Replaces the engine: shuts down the old one, creates a new TextToSpeech whose
         * initialisation ends in tts_initListener, attaches the progress listener if it was built,
         * and clears tts_running. The summary shows the description text until onInit writes the
         * result. The context argument is used only to create the engine.
         */
        public void refresh_tts(Context context) {
            Preference preference_s5b3_test_tts = findPreference("s5b3_test_tts");
            if(null != preference_s5b3_test_tts){
                preference_s5b3_test_tts.setSummary(getString(R.string.activity_settings_tts_test_title_description));
            }
            if (null != tts) {
                tts.shutdown();
            }
            tts = new TextToSpeech(context, tts_initListener);
            if(null != utteranceProgressListener){
                tts.setOnUtteranceProgressListener(utteranceProgressListener);
            }
            if (null != tts) {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
            }
            tts_running = false;
        }
    }

    /**
     * Status bar layout screen: top and bottom layout lists and the status font size, all wired by
     * hand, with each change redrawing the CustomStatusLayoutPreference previews.
     */
    public static class SubReadingScreenSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_reading_screen_preferences, rootKey);
            final SettingActivity activity = (SettingActivity) getActivity();
            final TxtReader txtReader = (TxtReader) activity.getApplicationContext();

            final ListPreference s6b1_top_status_layout = (ListPreference) findPreference("s6b1_top_status_layout");
            if (null != s6b1_top_status_layout) {
                s6b1_top_status_layout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The layout is stored as a string under screen_layout_top, also put into
                        // TxtReader.display_screen_config, and then the top preview is redrawn.
                        String layout_value = (String) newValue;
                        s6b1_top_status_layout.setValue(layout_value);
                        activity.set_config_str(layout_value, "screen_layout_top");
                        txtReader.display_screen_config.put("screen_layout_top", layout_value);
                        CustomStatusLayoutPreference s6b2_top_status_setting = (CustomStatusLayoutPreference) findPreference("s6b2_top_status_setting");
                        if (null != s6b2_top_status_setting) {
                            s6b2_top_status_setting.refresh_view("s6b2_top_status_setting");
                        }
                        return false;
                    }
                });
            }

            final ListPreference s6b3_bottom_status_layout = (ListPreference) findPreference("s6b3_bottom_status_layout");
            if (null != s6b3_bottom_status_layout) {
                s6b3_bottom_status_layout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String layout_value = (String) newValue;
                        s6b3_bottom_status_layout.setValue(layout_value);
                        activity.set_config_str(layout_value, "screen_layout_bottom");
                        txtReader.display_screen_config.put("screen_layout_bottom", layout_value);
                        CustomStatusLayoutPreference s6b4_bottom_status_setting = (CustomStatusLayoutPreference) findPreference("s6b4_bottom_status_setting");
                        if (null != s6b4_bottom_status_setting) {
                            s6b4_bottom_status_setting.refresh_view("s6b4_bottom_status_setting");
                        }
                        return false;
                    }
                });
            }

            final ListPreference s6b5_status_font_size = (ListPreference) findPreference("s6b5_status_font_size");
            if (null != s6b5_status_font_size) {
                s6b5_status_font_size.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Font size is parsed to an int like the shared list binding, but it
                        // redraws both previews because the size applies to the top and the bottom
                        // bar.
                        int select_value = BaseActivity.str_to_int((String) newValue);
                        System.out.println("select" + select_value);
                        s6b5_status_font_size.setValue(String.valueOf(select_value));
                        txtReader.setGlobalVarByKey("display_status_font_size", select_value);
                        activity.set_config_int(select_value, "display_status_font_size");
                        CustomStatusLayoutPreference s6b4_bottom_status_setting = (CustomStatusLayoutPreference) findPreference("s6b4_bottom_status_setting");
                        if (null != s6b4_bottom_status_setting) {
                            s6b4_bottom_status_setting.refresh_view("s6b4_bottom_status_setting");
                        }
                        CustomStatusLayoutPreference s6b2_top_status_setting = (CustomStatusLayoutPreference) findPreference("s6b2_top_status_setting");
                        if (null != s6b2_top_status_setting) {
                            s6b2_top_status_setting.refresh_view("s6b2_top_status_setting");
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Book list options: pin and rating switches, the default rating, and column counts for
     * portrait and landscape.
     */
    public static class SubBooklistSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();

        public SubBooklistSettingsFragment(){
            switch_settings.put("s1b13_display_pin","display_pin");
            switch_settings.put("s1b17_display_rating","display_rating");
            switch_settings.put("s1b18_display_rating_book","display_rating_book");
            switch_settings.put("s1b19_display_rating_dir","display_rating_dir");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_book_list_preferences, rootKey);
            handle_preferences(this,switch_settings, list_settings);
            TxtReader txtReader = (TxtReader) getContext().getApplicationContext();
            // Marks the configuration as changed as soon as this screen's preferences are created,
            // whether or not anything is edited.
            txtReader.config_changed = 1;

            final Context context = getContext();
            final SeekBarPreference seekBarPreference_rating = (SeekBarPreference) findPreference("s1b20_default_rating");
            if (null != seekBarPreference_rating) {
                SettingActivity activity = (SettingActivity) context;
                // Ratings are stored negated: the slider shows -default_rating and saves -value,
                // so a stored -3 appears as 3, and moving the slider to 4 stores -4. The slider
                // max is 10.
                int default_rating = activity.read_config_int("default_rating", 0);
                seekBarPreference_rating.setMax(10);
                seekBarPreference_rating.setValue(default_rating * -1);
                seekBarPreference_rating.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int select_value = (int) newValue;
                        seekBarPreference_rating.setValue(select_value);
                        final SettingActivity activity = (SettingActivity) context;
                        activity.set_config_int(select_value * -1, "default_rating");
                        return false;
                    }
                });
            }
            // Column limits come from the screen size in dp: each max is floor(size / 105), so a
            // size of 840 allows 8 columns and 411 allows 3. Portrait uses get_min_max with flag
            // 0, landscape with flag 1.
            int device_window_width = BaseActivity.getScreenWidthInDPs(context);
            int device_window_height = BaseActivity.getScreenHeightInDPs(context);

            int min_cols_size = ProcessText.get_min_max(device_window_width,device_window_height,1);
            int max_cols_size_portrait = (int)Math.floor(ProcessText.get_min_max(device_window_width,device_window_height,0)/105.0);
            int max_cols_size_landscape = (int)Math.floor(min_cols_size/105.0);

            final SeekBarPreference s1b21_display_column_portrait = (SeekBarPreference) findPreference("s1b21_display_column_portrait");

            if (null != s1b21_display_column_portrait) {
                SettingActivity activity = (SettingActivity) context;
                int display_column_portrait = activity.read_config_int("display_column_portrait", 2);
                s1b21_display_column_portrait.setValue(display_column_portrait);
                s1b21_display_column_portrait.setMax(max_cols_size_portrait);
                s1b21_display_column_portrait.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int select_value = (int) newValue;
                        s1b21_display_column_portrait.setValue(select_value);
                        final SettingActivity activity = (SettingActivity) context;
                        activity.set_config_int(select_value, "display_column_portrait");
                        return false;
                    }
                });
            }

            final SeekBarPreference s1b22_display_column_landscape = (SeekBarPreference) findPreference("s1b22_display_column_landscape");

            if (null != s1b22_display_column_landscape) {
                SettingActivity activity = (SettingActivity) context;
                int s1b22_display_column_landscape_int = activity.read_config_int("display_column_landscape", 5);
                s1b22_display_column_landscape.setValue(s1b22_display_column_landscape_int);
                s1b22_display_column_landscape.setMax(max_cols_size_landscape);
                s1b22_display_column_landscape.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int select_value = (int) newValue;
                        s1b22_display_column_landscape.setValue(select_value);
                        final SettingActivity activity = (SettingActivity) context;
                        activity.set_config_int(select_value, "display_column_landscape");
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Web server screen: the enable switch, port, login, an IP filter with white and black lists,
     * an IP tester and a rules viewer. It drives WebServerService with action codes in intents and
     * listens for its HTTP_BROADCAST replies while resumed.
     */
    public static class SubWebSettingsFragment extends PreferenceFragmentCompat {
        HashMap<String, String> switch_settings = new HashMap<>();
        HashMap<String, String> list_settings = new HashMap<>();
        HashMap<String, String> edit_settings = new HashMap<>();

        public SubWebSettingsFragment(){
            switch_settings.put("s7b1_web_server_enabled","web_server_enabled");
            switch_settings.put("s7b2_web_server_for_upload","web_server_for_upload");
            switch_settings.put("s7b3_web_server_for_read","web_server_for_read");
            switch_settings.put("s7b5_web_need_login","web_need_login");
            // The '0' prefix marks the port as an int setting for handle_preferences.
            edit_settings.put("0s7b4_web_server_port","web_server_port");
            edit_settings.put("s7b6_web_auth_username","web_auth_username");
            edit_settings.put("s7b7_web_auth_password","web_auth_password");
            edit_settings.put("s7b9_web_white_list","web_white_list");
            edit_settings.put("s7b10_web_black_list","web_black_list");
        }

        /**
         * With the filter on, the white list is disabled and the black list enabled; with it off,
         * the reverse. A null preference is skipped.
         */
        public void setEnabledListState(boolean switch_value,EditTextPreference white_list_preference,EditTextPreference black_list_preference){
            if(null != white_list_preference){
                if(switch_value){
                    white_list_preference.setEnabled(false);
                }else {
                    white_list_preference.setEnabled(true);
                }
            }
            if(null != black_list_preference){
                if(switch_value){
                    black_list_preference.setEnabled(true);
                }else {
                    black_list_preference.setEnabled(false);
                }
            }
        }

        public void refresh_allow_ip_range(EditTextPreference edit_preference, int edit_type, List<WebServerService.IPRange> ipRangeList){
        }

        /**
         * Sends an action code to WebServerService through startService, and nothing if the
         * fragment has no context. Codes used on this screen: 1 when enabling, 3 after a port
         * change, 4 to query status.
         */
        public void startWebService(int action){
            Context context = getContext();

            if(null != context){
                Intent intent = new Intent(context, WebServerService.class);
                Bundle bundle = new Bundle();
                bundle.putInt("action", action);
                intent.putExtras(bundle);
                context.startService(intent);
            }
        }

        /**
         * Reads actionCode and extra_int, both -1 when absent; for action 4, extra_int carries the
         * server running flag, which is only printed.
         */
        public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int msg_int = intent.getIntExtra("actionCode", -1); // 獲取資料
                int extra_int = intent.getIntExtra("extra_int", -1); // 獲取資料
                if(msg_int == 4){ //判斷伺服器狀態
                    boolean server_running = BaseActivity.int_to_bool(extra_int);
                    System.out.println("server_running:" + server_running);
                }
            }
        };

        /**
         * The receiver is registered before the status request with action 4 is sent, and onPause
         * unregisters it.
         */
        @Override
        public void onResume() {
            super.onResume();
            final SettingActivity activity = (SettingActivity)getContext();

            if(null != activity) {
                LocalBroadcastManager.getInstance(activity).registerReceiver(messageReceiver, new IntentFilter("HTTP_BROADCAST"));
                // runOnUiThread runs the request at once when already on the main thread, as
                // onResume is.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startWebService(4); // 查詢 web server 狀態
                    }
                });
            }
        }

        /**
         * Unregisters the receiver registered in onResume, keeping the two calls paired.
         */
        @Override
        public void onPause() {
            super.onPause();
            // 取消廣播訊息監聽器
            final SettingActivity activity = (SettingActivity)getContext();
            if(null != activity) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sub_web_preferences, rootKey);
            // The edit map is bound here, but the port, list and enable listeners set below
            // replace the ones handle_preferences attached, since each preference keeps one change
            // listener. For those preferences only the initial values come from the shared
            // binding; the username and password fields keep the shared listeners.
            handle_preferences(this,switch_settings, list_settings, edit_settings);
            final SwitchPreferenceCompat s7b1_web_server_enabled = (SwitchPreferenceCompat) findPreference("s7b1_web_server_enabled");
            final SwitchPreferenceCompat s7b8_web_ip_filter = (SwitchPreferenceCompat) findPreference("s7b8_web_ip_filter");
            final EditTextPreference s7b4_web_server_port = (EditTextPreference) findPreference("s7b4_web_server_port");
            final EditTextPreference s7b9_web_white_list = (EditTextPreference) findPreference("s7b9_web_white_list");
            final EditTextPreference s7b10_web_black_list = (EditTextPreference) findPreference("s7b10_web_black_list");
            final Preference s7b11_web_ip_test = (EditTextPreference) findPreference("s7b11_web_ip_test");
            final Preference s7b12_web_ip_verbose = findPreference("s7b12_web_ip_verbose");
            SettingActivity activity = (SettingActivity) getContext();
            final TxtReader txtReader = (TxtReader) activity.getApplicationContext();

            // This switch is also in switch_settings; its listener here replaces the shared one so
            // that a change also starts or stops the server.
            if (null != s7b1_web_server_enabled) {
                s7b1_web_server_enabled.setChecked(BaseActivity.int_to_bool(txtReader.getGlobalVarByKey("web_server_enabled")));
                s7b1_web_server_enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean switch_value = (Boolean) newValue;
                        s7b1_web_server_enabled.setChecked(switch_value);
                        // Turning the server on sends action 1, and turning it off goes through
                        // stopWebServerService. Failures are only logged; the new setting
                        // stays stored either way.
                        if (switch_value) {
                            activity.set_config_int(1, "web_server_enabled");
                            txtReader.setGlobalVarByKey("web_server_enabled",1);
                            try{
                                startWebService(1);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            activity.set_config_int(0, "web_server_enabled");
                            txtReader.setGlobalVarByKey("web_server_enabled",0);
                            try{
                                activity.stopWebServerService();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                });
            }

            // The IP filter switch is not in switch_settings, so it is bound here, and its state
            // also decides which list is editable.
            if (null != s7b8_web_ip_filter) {
                boolean web_ip_filter = BaseActivity.int_to_bool(txtReader.getGlobalVarByKey("web_ip_filter"));
                s7b8_web_ip_filter.setChecked(web_ip_filter);
                setEnabledListState(web_ip_filter,s7b9_web_white_list,s7b10_web_black_list);
                s7b8_web_ip_filter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean switch_value = (Boolean) newValue;
                        s7b8_web_ip_filter.setChecked(switch_value);
                        setEnabledListState(switch_value,s7b9_web_white_list,s7b10_web_black_list);
                        if (switch_value) {
                            activity.set_config_int(1, "web_ip_filter");
                            txtReader.setGlobalVarByKey("web_ip_filter",1);
                        } else {
                            activity.set_config_int(0, "web_ip_filter");
                            txtReader.setGlobalVarByKey("web_ip_filter",0);
                        }
                        // WebServerService.create_ip_rule is called with TxtReader after every
                        // filter change, as the list listeners also do.
                        WebServerService.create_ip_rule(txtReader);
                        return false;
                    }
                });
            }

            if (null != s7b4_web_server_port) {
                s7b4_web_server_port.setText(txtReader.getGlobalStrByKey("web_server_port"));
                s7b4_web_server_port.setDefaultValue(txtReader.getGlobalStrByKey("web_server_port"));
                s7b4_web_server_port.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The typed port goes through str_to_int and then getSafePortInt; that
                        // result, not the raw text, is shown and stored as an int in the config
                        // and TxtReader, and action 3 is then sent to the service.
                        int serverPort = WebServerService.getSafePortInt(BaseActivity.str_to_int((String) newValue));
                        String serverPortString = String.valueOf(serverPort);
                        ((EditTextPreference) preference).setText(serverPortString);
                        activity.set_config_int(serverPort, "web_server_port");
                        txtReader.setGlobalVarByKey("web_server_port",serverPort);
                        startWebService(3);
                        return false;
                    }
                });
            }

            // Shared by both lists: the preference key is looked up in edit_settings to find the
            // setting name, so s7b9_web_white_list gives web_white_list. Only keys present in that
            // map resolve to a name.
            Preference.OnPreferenceChangeListener ipListChangeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(@NonNull Preference preference, @Nullable Object newValue) {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    String key = editTextPreference.getKey();
                    String prefName = edit_settings.get(key);
                    String list_value = (String)newValue;
                    activity.set_config_str(list_value, prefName);
                    txtReader.setGlobalStrByKey(prefName,list_value);
                    editTextPreference.setText(list_value);
                    WebServerService.create_ip_rule(txtReader); // 設定 ip 白名單
                    return false;
                }
            };

            if (null != s7b9_web_white_list) {
                s7b9_web_white_list.setOnPreferenceChangeListener(ipListChangeListener);
            }
            if (null != s7b10_web_black_list) {
                s7b10_web_black_list.setOnPreferenceChangeListener(ipListChangeListener);
            }

            if (null != s7b11_web_ip_test) {
                // A test-only field: the typed address is checked for format, and the allow or
                // deny result is shown in a toast. isIPAllowed uses TxtReader's current filter
                // flag and range list.
                s7b11_web_ip_test.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String ip = (String) newValue;
                        TxtReader txtReader = (TxtReader) activity.getApplicationContext();
                        try {
                            if(WebServerService.isValidIP(ip)) {
                                boolean is_allowed = WebServerService.isIPAllowed(txtReader.web_ip_filter, txtReader.ipRangeList, ip);
                                activity.toast_short(WebServerService.getAllowString(is_allowed) + " " + ip);
                            }else{
                                activity.toast_long("IP 格式有誤！");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.toast_long("錯誤！");
                        }
                        // 返回 false 表示不让系统处理更改
                        return false;
                    }
                });
            }

            if (null != s7b12_web_ip_verbose) {
                s7b12_web_ip_verbose.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        TxtReader txtReader = (TxtReader) activity.getApplicationContext();
                        // The rules are rebuilt first, and verbose_ip_rule describes the list that
                        // call returns, so the dialog matches the current lists.
                        List<WebServerService.IPRange> ipRangeList = WebServerService.create_ip_rule(txtReader);    // 設定 ip 白名單

                        String rules_string = WebServerService.verbose_ip_rule(txtReader.web_ip_filter,ipRangeList);
                        List<List<String>> networkList = WebServerService.getIPAddress(false);
                        List<String> server_ips = networkList.get(1);
                        StringBuilder server_urls = new StringBuilder();
                        for(int i=0;i < server_ips.size() ; i++){
                            String server_ip = server_ips.get(i);
                            // Newlines separate the URLs, with none before the first.
                            if(i != 0) {
                                server_urls.append("\n");
                            }
                            if(WebServerService.isValidIPv4(server_ip)) {
                                server_urls.append("http://" + server_ip + ":" + txtReader.web_server_port + "/");
                            }else{
                                server_urls.append("http://[" + server_ip + "]:" + txtReader.web_server_port + "/");
                            }
                        }

                        // The text is selectable and sits in a ScrollView whose scrollbars do not
                        // fade, so long rule lists can be scrolled and copied.
                        AlertDialog.Builder ad = new AlertDialog.Builder(activity,activity.default_alertDialog_theme);
                        ad.setTitle("IP 規則");
                        // Create a new TextView
                        final TextView textView = new TextView(activity);

                        // Convert sp to pixel
                        int paddingSp = 15;
                        // A padding of 15 sp is converted to pixels for the current display.
                        int paddingInPixels = BaseActivity.convertSpToPixel(paddingSp, activity);

                        // Set padding
                        textView.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);

                        textView.setTextIsSelectable(true);
                        ScrollView scrollview = new ScrollView(activity);
                        ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        scrollview.setLayoutParams(scrollViewParams);
                        scrollview.setScrollbarFadingEnabled(false);
                        scrollview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
                        textView.setText("伺服器網址：" + "\n\n" + server_urls + "\n\n" + "允許/不允許 IP 段：" + "\n\n" + rules_string);
                        scrollview.addView(textView);

                        // Set the TextView as the content of the AlertDialog
                        ad.setView(scrollview);
                        ad.setPositiveButton(getString(R.string.code_sure), null);
                        final AlertDialog alertDialog = ad.create();
                        alertDialog.show();
                        // The button's listener is set after show() because getButton returns null
                        // before the dialog is created; the listener only dismisses the dialog.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                alertDialog.dismiss();

                            }
                        });
                        return false;
                    }
                });
            }
        }
    }
}
