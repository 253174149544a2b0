package org.dorvolia.weil.txtreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Read aloud (J30/J31): no reader code here starts TTSService, so it is driven by the intents its starter and
 * its notification send; the reader follows it through its TTS_PAGE_FLIP receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

    Application app;
    TTSService s;

    static String text() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append("Sentence number ").append(i).append(" is read aloud.\n");
        return b.toString();
    }

    static String sentence(int i) {
        return "Sentence number " + i + " is read aloud.";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The notification loops R.raw.music; Robolectric's player needs to be told the file plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    void command(Intent intent) {
        s.onStartCommand(intent, 0, 1);
    }

    Intent tts(int action, int command) {
        return new Intent(app, TTSService.class).putExtra("tts_action", action).putExtra("tts_command", command);
    }

    /** As a reader starts it: the book extras, then the notification, then reading from the page start (paged TXT, method 1). */
    void start(PlainTextViewActivity a) {
        Intent book = new Intent(app, TTSService.class).putExtra("mBookFormat", a.mBookFormat).putExtra("mBookMd5", a.mBookMd5)
                .putExtra("mTitle", a.mTitle).putExtra("mBookRealUri", a.mBookRealUri).putExtra("mBookTextLength", a.mBookTextLength)
                .putExtra("init", true).putExtra("foreground", true);
        s = Robolectric.buildService(TTSService.class, book).create().startCommand(0, 1).get();
        command(tts(2, 2).putExtra("textMessage", a.mTitle));
        command(tts(2, 0).putExtra("method", 1).putExtra("tts_current_index", a.mBookProgress));
    }

    List<String> spoken() {
        return shadowOf(s.tts).getSpokenTextList();
    }

    /** Runs the engine's callbacks one at a time until this text is being spoken. */
    void until_spoken(String text) {
        while (!text.equals(shadowOf(s.tts).getLastSpokenText())) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(50000);
    }

    /** Taps a button of the notification's view; returns the intent it sends to the service. */
    Intent tap(int id) {
        View view = notification().contentView.apply(app, new FrameLayout(app));
        view.findViewById(id).performClick();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void reads_the_open_book_aloud_and_turns_its_pages() throws Exception {
        ActivityController<PlainTextViewActivity> c = Books.openTxt("tts.txt", text());
        PlainTextViewActivity a = c.get();
        assertTrue(a.mBookProgress_next < text().indexOf(sentence(5)));
        start(a);
        Books.settle(200);
        // A blank utterance first, then the book line by line from the page start.
        assertEquals(sentence(0), spoken().get(1));
        assertEquals(7, spoken().size());
        assertEquals(sentence(5), spoken().get(6));
        // The reader follows: its page now starts at the line read last.
        assertEquals(text().indexOf(sentence(5)), a.mBookProgress);
        // At the end the service stops and takes its notification away.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.code_tts_finish)));
        assertNull(notification());
        assertFalse(s.tts_running);
    }

    @Test
    public void notification_pauses_resumes_stops_and_returns() throws Exception {
        ActivityController<PlainTextViewActivity> c = Books.openTxt("tts.txt", text());
        PlainTextViewActivity a = c.get();
        start(a);
        until_spoken(sentence(0));
        // Pause: nothing more is spoken.
        Intent pause = tap(R.id.imageButton_pause);
        assertEquals(3, pause.getIntExtra("tts_action", -1));
        command(pause);
        Books.settle(100);
        assertEquals(2, spoken().size());
        assertFalse(s.tts_running);
        // Resume: the cut line again, then on.
        command(tap(R.id.imageButton_pause));
        until_spoken(sentence(1));
        assertEquals(sentence(0), spoken().get(2));
        // Return, with the reader in the background: it is brought back to the front.
        c.pause().stop();
        notification().contentIntent.send();
        Intent back = shadowOf(app).getNextStartedService();
        assertEquals(1, back.getIntExtra("tts_action", -1));
        command(back);
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(PlainTextViewActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue((reader.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // Stop: reading ends and the notification goes.
        Intent stop = tap(R.id.imageButton_exit);
        assertEquals(0, stop.getIntExtra("tts_action", -1));
        command(stop);
        Books.settle(100);
        assertEquals(sentence(1), spoken().get(spoken().size() - 1));
        assertNull(notification());
    }

    @Test
    public void saves_progress_without_the_reader_and_the_sleep_clock_stops_reading() throws Exception {
        ActivityController<PlainTextViewActivity> c = Books.openTxt("tts.txt", text());
        PlainTextViewActivity a = c.get();
        // The reader is closed; reading goes on and the service alone keeps the place.
        c.pause().stop().destroy();
        start(a);
        Books.settle(200);
        assertEquals(7, spoken().size());
        assertEquals(text().indexOf(sentence(5)), app.getSharedPreferences("book_progress", 0).getInt(a.mBookMd5, -1));
        assertEquals(text().indexOf(sentence(5)) + sentence(5).length(), app.getSharedPreferences("book_progress", 0).getInt(a.mBookMd5 + "end", -1));

        // Again from the start, with the sleep clock set to a time already past today: it is taken as tomorrow.
        command(tts(2, 2).putExtra("textMessage", a.mTitle));
        command(tts(2, 0).putExtra("method", 1).putExtra("tts_current_index", 0));
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        command(tts(2, 5).putExtra("sleep_clock_set", true).putExtra("sleep_hours", past.get(Calendar.HOUR_OF_DAY))
                .putExtra("sleep_minutes", past.get(Calendar.MINUTE)));
        long ahead = s.sleep_timestamp - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(ahead), ahead > 23 * 3600 && ahead <= 24 * 3600);
        until_spoken(sentence(1));
        // The time comes: the line being read is the last one.
        s.sleep_timestamp = System.currentTimeMillis() / 1000;
        Books.settle(200);
        assertEquals(sentence(1), spoken().get(spoken().size() - 1));
        assertFalse(s.tts_running);
        assertNull(notification());
    }

    /** J31: the TTS settings screen stops the service (its next start reads the new values) and speaks its test. */
    @Test
    public void tts_settings_stop_the_service_and_speak_the_test() {
        Robolectric.buildService(TTSService.class).create();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        Books.settle(100);
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        PreferenceScreen screen = root.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i).getFragment().endsWith("$SubTtsSettingsFragment")) root.onPreferenceTreeClick(screen.getPreference(i));
        }
        Books.settle(100);
        SettingsFragment.SubTtsSettingsFragment tts_screen = (SettingsFragment.SubTtsSettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertEquals(TTSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Preference test = tts_screen.findPreference("s5b3_test_tts");
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        Books.settle(100);
        assertEquals(Arrays.asList(BaseActivity.fast_split(app.getString(R.string.tts_test_msg), "\n")), shadowOf(tts_screen.tts).getSpokenTextList());
        // Leaving the screen lets the screen-dim wake lock go, though the test took it a second time.
        controller.pause();
        assertFalse(tts_screen.wakeLock.isHeld());
    }
}
