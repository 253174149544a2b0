package org.dorvolia.weil.txtreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

    @Test
    public void explore() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append("Sentence number ").append(i).append(" is read aloud.\n");
        ActivityController<PlainTextViewActivity> c = Books.openTxt("tts.txt", b.toString());
        PlainTextViewActivity a = c.get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        System.out.println("progress=" + a.mBookProgress + " next=" + a.mBookProgress_next + " len=" + a.mBookTextLength);
        Intent book = new Intent(app, TTSService.class);
        book.putExtra("mBookFormat", a.mBookFormat);
        book.putExtra("mBookMd5", a.mBookMd5);
        book.putExtra("mTitle", a.mTitle);
        book.putExtra("mBookRealUri", a.mBookRealUri);
        book.putExtra("mBookTextLength", a.mBookTextLength);
        book.putExtra("init", true);
        ServiceController<TTSService> sc = Robolectric.buildService(TTSService.class, book).create().startCommand(0, 1);
        TTSService s = sc.get();
        shadowOf(s.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Intent note = new Intent(app, TTSService.class).putExtra("tts_action", 2).putExtra("tts_command", 2).putExtra("textMessage", "tts.txt");
        sc.withIntent(note).startCommand(0, 2);
        System.out.println("fg=" + s.foreground_notification + " started=" + s.tts_started + " running=" + s.tts_running);
        Intent start = new Intent(app, TTSService.class).putExtra("tts_action", 2).putExtra("tts_command", 0).putExtra("method", 1).putExtra("tts_current_index", 0);
        sc.withIntent(start).startCommand(0, 3);
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            System.out.println(i + " spoken=" + shadowOf(s.tts).getSpokenTextList() + " idx=" + s.tts_current_index + " prog=" + a.mBookProgress);
        }
        Books.settle(500);
        System.out.println("spoken=" + shadowOf(s.tts).getSpokenTextList() + " prefs=" + app.getSharedPreferences("book_progress", 0).getAll());
        System.out.println("progress=" + a.mBookProgress + " next=" + a.mBookProgress_next + " page=" + Books.page(a.current_WebView));
    }
}
