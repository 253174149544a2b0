/*
 * Reads a book aloud as an Android service. The onDone of each TextToSpeech utterance, in the
 * listener for the current method (0 free-scroll text, 1 paged text, 2 EPUB scroll, 3 EPUB page),
 * picks and queues the next segment, and TTS_PAGE_FLIP local broadcasts let the reader screen
 * follow. Commands arrive in onStartCommand as "tts_action" from the notification buttons and as
 * "tts_command" for start, stop, running state, shutdown, engine re-init and the sleep clock. The
 * chain shares tts_current_index, the book fields and currentSpeakingTag, whose false entries end
 * the chain for utterances cut off by stopSpeaking. Each onStart writes progress to the
 * "book_progress" preferences.
 */
package org.dorvolia.weil.txtreader;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TTSService extends Service {

    /**
     * Looping player built in createMediaSession; the media session callbacks start, pause and
     * stop it, and command 0 starts it before the first utterance.
     */
    MediaPlayer mediaPlayer;
    private MediaSessionCompat mMediaSession;
    /**
     * Time in milliseconds of the last engine speak call, used for the 500 ms spacing; it is -1
     * before the first call, so that call never waits.
     */
    private long last_time_speak = -1;
    public NotificationCompat.Builder notification_builder = null;
    public NotificationManagerCompat notificationManager;
    public RemoteViews remoteViews;
    public RemoteViews expand_remoteViews;
    public ArrayList mTxtLineIndexArray = new ArrayList();
    public TextToSpeech tts = null;
    /**
     * Text sent with tts_ready_code in every status broadcast; onInit fills it with the language
     * message or the failure message.
     */
    public String tts_message = "";
    /**
     * Stays 0 until onInit runs, then becomes 1 when the language is supported, 2 when it is not,
     * or TextToSpeech.ERROR (-1) when the engine failed to start.
     */
    public int tts_ready_code = 0;
    /**
     * Position of the reading chain, in a unit that depends on the method: a line number in
     * txtLineIndexArray for method 0, a character offset into data_for_preview for method 1, and
     * an index into tts_values for methods 2 and 3.
     */
    public int tts_current_index = 0;
    /** Paged text: where the segment being spoken starts; tts_current_index is already past it. */
    public int tts_speaking_index = 0;
    /**
     * While this is true, the onDone of methods 0 to 2 queue the next segment; the pause action
     * flips it and stop, finish and shutdown clear it.
     */
    public boolean tts_running = false;
    /**
     * Set by initNotification and cleared by cancelNotification; the pause action changes nothing
     * while it is false.
     */
    public boolean tts_started = false;
    /**
     * Reset to false by initNotification and sent in every status broadcast.
     */
    public boolean tts_not_sync_hint = false;
    /**
     * Last string handed to the engine; the resume branch of the pause action speaks it again from
     * its beginning.
     */
    public String temp_current_speak_string = "";
    /**
     * Volume setting from "tts_volume", divided by 30 for both the media player and each
     * utterance, so 30 gives 1.0 and 25 about 0.83.
     */
    public int global_volume = 25;
    public String mTitle = "null";
    public String mBookRealUri = "null";
    public String mBookMd5 = "null";
    public int mBookFormat = 0;
    /**
     * Length of the book text from the start intent; the paged listener stops at it, and saved end
     * offsets past the preview text are replaced by it.
     */
    public int mBookTextLength = 1;
    /**
     * Method of the last tts_speak(int, ...) call; resume and engine re-creation reuse it to
     * choose the listener.
     */
    public int current_method = 0;
    /**
     * Application object, first assigned in initTextToSpeech (so from onCreate on); it holds the
     * text, the line offsets and the activity references that the listeners and the open action
     * read.
     */
    public TxtReader txtReader;
    /**
     * EPUB position fields: command 0 resets them to -1 and fills them only when its bundle has
     * "current_accumulation_byte"; the EPUB onStart handlers save progress only when all five are
     * non-negative.
     */
    int epub_chapter_progress = -1;
    int current_accumulation_byte = -1;
    int epub_current_chapter_size = -1;
    double epub_max_page_or_height = -1.0;
    double epub_webview_height = -1.0;
    /**
     * True while a notification keeps the service in the foreground; a "foreground" start request
     * runs initForegroundNotification only when it is false.
     */
    boolean foreground_notification = false;
    /**
     * Utterance tag to Boolean: onStart puts true, setDeadTag turns every entry false, and onDone
     * removes its tag and returns early if it was false. A tag absent from the map does not stop
     * onDone.
     */
    public Map currentSpeakingTag = new ConcurrentHashMap<>();
    public boolean sleep_clock_set = false;
    /**
     * Sleep time in epoch seconds, set by command 5; Long.MAX_VALUE before any setting.
     */
    public long sleep_timestamp = Long.MAX_VALUE;
    private IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("WBReaderTTSService", "onBind");
        return mBinder;
    }

    /**
     * Binder returned by onBind; it declares no methods, so binding gives clients nothing to call
     * through it.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Random float in [0, 1) as text, such as "0.25"; it makes tags created in the same
     * millisecond differ.
     */
    public static String get_rand_str(){
        SecureRandom srand = new SecureRandom();
        return String.valueOf(srand.nextFloat());
    }

    /**
     * Methods 1, 2 and 3 have their own prefix; 0 and any other value fall back to
     * "txt_free_scroll".
     */
    public String get_tts_tag_by_method(int method){
        String temp_tag = "txt_free_scroll";
        if(method == 1)
            temp_tag = "txt_page";
        else if(method == 2)
            temp_tag = "epub_scroll";
        else if(method == 3)
            temp_tag = "epub_page";

        return temp_tag;
    }

    /**
     * Prefix, random float and current milliseconds joined, e.g. method 1 gives "txt_page" +
     * "0.25" + "123456"; every utterance gets a fresh tag, so its currentSpeakingTag entry is its
     * own.
     */
    public String getunique_tag(int method){
        return get_tts_tag_by_method(method) + get_rand_str() + String.valueOf(System.currentTimeMillis());
    }

    public void insertTag(String tag, boolean value){
        currentSpeakingTag.put(tag, value);
    }

    /**
     * Marks every tag now in the map as stale without removing it; the matching onDone removes the
     * entry and stops there. Tags whose onStart has not yet run are not in the map, so they are
     * not marked.
     */
    public void setDeadTag(){
        if(currentSpeakingTag != null)
            for (Object key : currentSpeakingTag.keySet())
                currentSpeakingTag.put(key, false);
    }

    /**
     * Transport controls from the media session act only on the looping media player, not on the
     * speech engine.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback(){
        @Override
        public void onPlay() {
            super.onPlay();

            mMediaSession.setActive(true);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            mediaPlayer.start();
        }

        @Override
        public void onPause() {
            super.onPause();
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
        }

        // Advertised actions follow the state: playing offers pause, paused offers play, and any
        // other state offers stop, with play/pause offered in all three. The position is reported
        // as unknown.
        private void setMediaPlaybackState(int state) {
            PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
            if( state == PlaybackStateCompat.STATE_PLAYING ) {
                playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
            } else if (state == PlaybackStateCompat.STATE_PAUSED){
                playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
            } else  {
                playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP);
            }

            playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
            mMediaSession.setPlaybackState(playbackstateBuilder.build());
        }
    };

    /**
     * Reads "tts_volume" again (storing the default 25 if it is absent) and scales it by 1/30 for
     * the player, e.g. 25 gives about 0.83.
     */
    private void createMediaSession(){
        global_volume = read_config_int("tts_volume", 25);
        float volume = (float) global_volume / 30;

        //create new media player
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Any earlier player is stopped and released above before being replaced here.
        mediaPlayer = MediaPlayer.create(this, R.raw.music);
        // The partial wake lock keeps the CPU awake while the player is playing.
        mediaPlayer.setLooping(true);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setVolume(volume, volume);

        //create media session
        mMediaSession = new MediaSessionCompat(TTSService.this, "MusicPlayer");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).build());
        mMediaSession.setActive(true);

        //attach callback
        mMediaSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Builds the playing notification whose stop, pause and open actions come back to this service
     * as "tts_action" 0, 3 and 1, posts it as id 50000, enters the foreground and then creates the
     * media session. notification_builder keeps the builder so later text and icon updates can
     * rebuild it.
     */
    public void init_notification(String notification_info_text){
        // Intents sent back to this service by the notification
        Intent openIntent = new Intent(this, TTSService.class);
        openIntent.putExtra("tts_action", 1);
        // Each PendingIntent has its own request code, 50001 to 50003, because Intents that differ
        // only in extras count as equal for PendingIntent matching, and FLAG_UPDATE_CURRENT would
        // otherwise merge them into one.
        PendingIntent openPendingIntent = PendingIntent.getService(this, 50002, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, TTSService.class);
        stopIntent.putExtra("tts_action", 0);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 50001, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseIntent = new Intent(this, TTSService.class);
        pauseIntent.putExtra("tts_action", 3);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 50003, pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the layout for the custom notification view.
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_tts_layout);
        remoteViews.setImageViewResource(R.id.imageButton_exit, R.drawable.outline_stop_24);
        remoteViews.setOnClickPendingIntent(R.id.imageButton_exit, stopPendingIntent);
        remoteViews.setImageViewResource(R.id.imageButton_pause, R.drawable.outline_pause_24);
        remoteViews.setOnClickPendingIntent(R.id.imageButton_pause, pausePendingIntent);
        // textView2 carries the info text; textView3 stays hidden until setNotificationText gives
        // it non-empty text.
        remoteViews.setTextViewText(R.id.textView2, notification_info_text);
        remoteViews.setViewVisibility(R.id.textView3, View.GONE);

        expand_remoteViews = new RemoteViews(getPackageName(), R.layout.notification_tts_layout_expand);
        expand_remoteViews.setImageViewResource(R.id.imageButton_exit, R.drawable.outline_stop_24);
        // In the expanded layout the clicks go on the linearLayout_exit and linearLayout_pause
        // containers instead of on the image buttons.
        expand_remoteViews.setOnClickPendingIntent(R.id.linearLayout_exit, stopPendingIntent);
        expand_remoteViews.setImageViewResource(R.id.imageButton_pause, R.drawable.outline_pause_24);
        expand_remoteViews.setOnClickPendingIntent(R.id.linearLayout_pause, pausePendingIntent);
        expand_remoteViews.setTextViewText(R.id.textView2, notification_info_text);
        expand_remoteViews.setViewVisibility(R.id.textView3, View.GONE);

        // Build notification
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the notification needs a channel; this one is high importance with
            // lights, vibration, sound and badge turned off. Below Android 8, priority MAX is set
            // on the builder instead.
            String CHANNEL_ID = "NOTIFICATION_TTS_CHANNEL";
            String CHANNEL_NAME = "WBReader TTS Service";
            int IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
            notificationChannel.setDescription("keep TTS working.");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);

            notification_builder = new NotificationCompat.Builder(this, CHANNEL_ID).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(R.drawable.txt_reader_logo_24x24).
                    setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.txt_reader_logo)).
                    setContentTitle(getString(R.string.app_name) + " TTS").
                    setContentText("TTS service.").
                    setOngoing(true).
                    setStyle(new NotificationCompat.DecoratedCustomViewStyle()).
                    setCustomContentView(remoteViews).
                    setCustomBigContentView(expand_remoteViews).
                    setContentIntent(openPendingIntent);

        }else {
            notification_builder = new NotificationCompat.Builder(this, "NOTIFICATION_TTS_CHANNEL").
                    setSmallIcon(R.drawable.txt_reader_logo_24x24).
                    setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.txt_reader_logo)).
                    setContentTitle(getString(R.string.app_name)+ " TTS").
                    setContentText("TTS service.").
                    setOngoing(true).
                    setStyle(new NotificationCompat.DecoratedCustomViewStyle()).
                    setPriority(NotificationCompat.PRIORITY_MAX).
                    setCustomContentView(remoteViews).
                    setCustomBigContentView(expand_remoteViews).
                    setContentIntent(openPendingIntent);
        }

        // Colors are set on the RemoteViews that the builder already references, so they appear
        // from the first build: dark gray, switched to light gray in night mode on Android 10 and
        // later.
        remoteViews.setTextColor(R.id.textView2, 0xFF404040);
        remoteViews.setTextColor(R.id.textView3, 0xFF404040);
        expand_remoteViews.setTextColor(R.id.textView2, 0xFF404040);
        expand_remoteViews.setTextColor(R.id.textView3, 0xFF404040);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                remoteViews.setTextColor(R.id.textView2, 0xFFCCCCCC);
                remoteViews.setTextColor(R.id.textView3, 0xFFCCCCCC);
                expand_remoteViews.setTextColor(R.id.textView2, 0xFFCCCCCC);
                expand_remoteViews.setTextColor(R.id.textView3, 0xFFCCCCCC);
            }
        }

        Notification notification = notification_builder.build();

        // Without the POST_NOTIFICATIONS permission this returns here, so the service does not
        // enter the foreground, foreground_notification stays false and no media session is
        // created, while notification_builder is already set.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        notificationManager.notify(50000, notification);

        startForeground(50000, notification);
        foreground_notification = true;
        // The media session and player are created only after the foreground start.
        createMediaSession();
    }

    /**
     * Sets the second line, used for the sleep clock text, in both layouts and hides it when
     * empty, then rebuilds and reposts id 50000 from the kept builder. After cancelNotification
     * the builder is null, so only the views change.
     */
    public void setNotificationText(String notification_info_text){
        if(remoteViews != null){
            remoteViews.setTextViewText(R.id.textView3, notification_info_text);

            if(!notification_info_text.equals("") )
                remoteViews.setViewVisibility(R.id.textView3, View.VISIBLE);
            else
                remoteViews.setViewVisibility(R.id.textView3, View.GONE);

        }

        if(expand_remoteViews != null){
            expand_remoteViews.setTextViewText(R.id.textView3, notification_info_text);

            if(!notification_info_text.equals("") )
                expand_remoteViews.setViewVisibility(R.id.textView3, View.VISIBLE);
            else
                expand_remoteViews.setViewVisibility(R.id.textView3, View.GONE);
        }

        if(notification_builder != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return;
            notificationManager.notify(50000, notification_builder.build());
        }
    }

    /**
     * true shows the play icon (reading paused), false the pause icon; the notification is
     * reposted in the same way as in setNotificationText.
     */
    public void setNotificationPauseButtonIcon(boolean pause){
        if(remoteViews != null){
            if(pause)
                remoteViews.setImageViewResource(R.id.imageButton_pause, R.drawable.outline_play_arrow_24);
            else
                remoteViews.setImageViewResource(R.id.imageButton_pause, R.drawable.outline_pause_24);
        }

        if(expand_remoteViews != null){
            if(pause)
                expand_remoteViews.setImageViewResource(R.id.imageButton_pause, R.drawable.outline_play_arrow_24);
            else
                expand_remoteViews.setImageViewResource(R.id.imageButton_pause, R.drawable.outline_pause_24);
        }

        if(notification_builder != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return;
            notificationManager.notify(50000, notification_builder.build());
        }
    }

    /**
     * With tts_started false and the builder null, the pause action is ignored and the next
     * initNotification builds a new notification.
     */
    public void cancelNotification(){

        tts_started = false;
        notification_builder = null;

        // Leaves the foreground state and removes its notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            this.stopForeground(STOP_FOREGROUND_REMOVE);
        else
            this.stopForeground(true);

        foreground_notification = false;

        //remove notification channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is recreated by the next init_notification.
            try{
                notificationManager.deleteNotificationChannel("NOTIFICATION_TTS_CHANNEL");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try{
            notificationManager.cancel(50000);
        }catch (Exception e){
            e.printStackTrace();
        }

        // cancelAll also removes init notification 500000 and any other notification from this
        // app.
        notificationManager.cancelAll();

        // The player is stopped but kept, and onDestroy releases it; the session is released here,
        // and createMediaSession makes a new one next time.
        if(mediaPlayer != null)
            mediaPlayer.stop();
        if(mMediaSession != null)
            mMediaSession.release();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("WBReaderTTSService", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Broadcasts action 4 after a status broadcast, marks queued tags dead and removes the
     * notification. Called by stop action 0 and when a chain runs out of text or passes the sleep
     * time.
     */
    public void speechEndOrFinish(){
        toast_short(getString(R.string.code_tts_finish));
        tts_running = false;
        sleep_clock_set =false;
        sendMessage(4, -1, -1);
        stopSpeaking();
        cancelNotification();
    }

    /**
     * Compares in epoch seconds and is true only when the clock is set and now is at or past the
     * target, e.g. target 1000 and now 1000 gives true. With the clock off it is always false.
     */
    public static boolean isTimeUP(boolean sleep_clock_set, long sleep_time_set){
        boolean isUP = false;
        long time_now_seconds = System.currentTimeMillis() / 1000;
        if(sleep_clock_set) {
            if (time_now_seconds >= sleep_time_set) {
                isUP = true;
                Log.i("WBReaderTTSService", "sleep time up~~!");
            }
        }
        return isUP;
    }

    /**
     * EPUB segments for methods 2 and 3, taken from the reader activity by command 0; each entry
     * is split on "!WBF_TTS_DIV!" and needs at least five fields, with field 4 being the text
     * spoken.
     */
    public String[] tts_values = new String[0];

    /**
     * Handles one intent in two passes, book fields first when "mBookFormat" is present and then
     * "tts_action"; both can run for the same intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("WBReaderTTSService", "onStartCommand");

        if(intent != null){
            if(intent.getExtras() != null){
                Bundle bundle = intent.getExtras();
                if(bundle.containsKey("mBookFormat")){
                    // A different md5 while a book is already loaded stops the old reading before
                    // the fields are replaced; the first book, while mBookMd5 is still "null",
                    // never triggers this.
                    String new_Md5 = bundle.getString("mBookMd5", "null");
                    if(!mBookMd5.equals(new_Md5) & !mBookMd5.equals("null")){
                        stopSpeaking();
                        cancelNotification();
                        tts_running = false;
                    }

                    mBookFormat = bundle.getInt("mBookFormat", 0);
                    mBookTextLength = bundle.getInt("mBookTextLength", 1);
                    mBookRealUri = bundle.getString("mBookRealUri", "null");
                    mBookMd5 = bundle.getString("mBookMd5", "null");
                    mTitle = bundle.getString("mTitle", "null");

                    // "init" asks for the current status to be broadcast at once.
                    if(bundle.containsKey("init"))
                        sendTTSStatus();

                    if(bundle.containsKey("foreground") )
                        if(!foreground_notification)
                            initForegroundNotification();
                }
            }

            if(intent.getExtras() != null && intent.getExtras().containsKey("tts_action")){
                Bundle bundle = intent.getExtras();

                // Action codes: 0 stop, 1 open the reader, 2 run the "tts_command" in the same
                // bundle, 3 pause or resume.
                int actionCode = bundle.getInt("tts_action", -1);
                System.out.println("actionCode:" + actionCode);
                switch(actionCode){
                    case 0:
                        speechEndOrFinish();
                        break;
                    case 1:
                        // Three cases: the reader activity exists, is hidden and is not waiting
                        // for a result, so the image grid and font activities are finished and it
                        // is brought to front; it is visible, so nothing happens; otherwise (no
                        // activity, or one waiting for a result) it is finished and the book is
                        // reopened through the main activity.
                        PlainTextViewActivity plainTextViewActivity = txtReader.plainTextViewActivity;
                        if(plainTextViewActivity != null && !txtReader.plainTextViewActivityVisible && !txtReader.plainTextViewActivityWaitForResult) {
                            if(txtReader.imageGridViewerActivity != null) {
                                txtReader.imageGridViewerActivity.finish();
                            }

                            if(txtReader.fontActivity != null) {
                                txtReader.fontActivity.finish();
                            }

                            Intent this_intent = new Intent(this, PlainTextViewActivity.class);
                            this_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            this_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(this_intent);
                        }else if(plainTextViewActivity != null && txtReader.plainTextViewActivityVisible){
                            System.out.println("PlainTextViewActivity alive and visible.");
                        }else{
                            if(plainTextViewActivity != null)
                                plainTextViewActivity.finish();
                            System.out.println("PlainTextViewActivity recreate.");

                            // The book is reopened only when a real URI is known. A created main
                            // activity is asked to add the book; otherwise it is finished and a
                            // new MainActivity task starts with "add_book", the URI and a hash
                            // from OpenWithFile.
                            if(!mBookRealUri.equals("") && !mBookRealUri.equals("null")){
                                txtReader.plainTextViewActivity = null;
                                if(txtReader.isMainActivityCreated && txtReader.mainActivity != null) {
                                    System.out.println("Recall mainActivity!");
                                    txtReader.mainActivity.add_book_via_call(mBookRealUri);
                                }else{
                                    System.out.println("Destroy mainActivity && restart open action!!!");
                                    if(txtReader.mainActivity != null)
                                        txtReader.mainActivity.finish();
                                    txtReader.mainActivity = null;

                                    txtReader.isMainActivityCreated = false;
                                    Intent new_intent = new Intent(this, MainActivity.class);
                                    new_intent.putExtra("add_book", true);
                                    new_intent.putExtra("file_uri", mBookRealUri);
                                    new_intent.putExtra("exec_hash", OpenWithFile.get_unique_hash(txtReader, mBookRealUri));

                                    new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(new_intent);
                                }
                            }
                        }
                        break;

                    case 2:
                        // Commands: 0 start, 1 stop, 2 mark running and show the notification, 3
                        // shut down, 4 re-create the engine, 5 sleep clock. Without "tts_command"
                        // this action does nothing.
                        if (intent.getExtras().containsKey("tts_command")) {
                            bundle = intent.getExtras();
                            int actionOrder = bundle.getInt("tts_command");
                            System.out.println("tts_command:" + actionOrder);
                            switch (actionOrder) {
                                case 0:
                                    // Clears the EPUB position and the sleep clock so values from
                                    // an earlier start do not carry over; EPUB progress is saved
                                    // only if this bundle supplies the fields again.
                                    epub_chapter_progress = -1;
                                    current_accumulation_byte = -1;
                                    epub_current_chapter_size = -1;
                                    epub_max_page_or_height = -1;
                                    epub_webview_height = -1;
                                    sleep_clock_set = false;

                                    boolean passive_tts_values = bundle.getBoolean("passive_tts_values", false);
                                    int method = bundle.getInt("method");
                                    int tts_current_index_now = bundle.getInt("tts_current_index");

                                    // With passive_tts_values the activity's array reference is
                                    // taken instead of text sent in the intent; without a reader
                                    // activity the previous tts_values stay.
                                    if(passive_tts_values){
                                        PlainTextViewActivity plainTextViewActivity2 = txtReader.plainTextViewActivity;
                                        if(plainTextViewActivity2 != null) {
                                            tts_values = txtReader.plainTextViewActivity.tts_values;
                                            System.out.println("loaded TTS values! length=" + tts_values.length);
                                        }
                                    }

                                    if(bundle.containsKey("current_accumulation_byte")){
                                        epub_chapter_progress = bundle.getInt("epub_chapter_progress");
                                        current_accumulation_byte = bundle.getInt("current_accumulation_byte");
                                        epub_current_chapter_size = bundle.getInt("epub_current_chapte_size");
                                        epub_max_page_or_height = bundle.getDouble("epub_max_page_or_height");
                                        epub_webview_height = bundle.getDouble("epub_webview_height");
                                    }

                                    //make start from zero-length utterance before tts, and force volume, make sure activate media session
                                    if(mediaPlayer != null)
                                        mediaPlayer.start();
                                    // From Android 9, a background-restricted app gets action 6
                                    // broadcast; reading starts either way.
                                    if(Build.VERSION.SDK_INT >= 28) {
                                        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                                        boolean isRestricted = mActivityManager.isBackgroundRestricted();
                                        if(isRestricted)
                                            sendMessage(6, -1, -1);
                                    }

                                    // The onDone of this single-space utterance starts the real
                                    // reading. The free-scroll and EPUB listeners increment the
                                    // index before reading, so the first segment spoken is the one
                                    // after tts_current_index_now. The paged plain-text listener
                                    // starts at that index itself. The index is set before the
                                    // utterance, whose onDone may come on the engine's thread at once.
                                    tts_current_index = tts_current_index_now;
                                    tts_speaking_index = tts_current_index_now;
                                    // Speaks one space under a fresh tag with the method's
                                    // listener; this call also sets current_method.
                                    tts_speak(method, getunique_tag(method), " ");
                                    setNotificationPauseButtonIcon(false);

                                    break;
                                case 1:
                                    // Stop: marks tags dead, removes the notification and clears
                                    // the running flag and sleep clock; the engine stays alive for
                                    // the next start.
                                    stopSpeaking();
                                    cancelNotification();
                                    tts_running = false;
                                    sleep_clock_set = false;
                                    break;
                                case 2:
                                    // Marks running and builds the notification only if none
                                    // exists; for methods 0 to 2 this must have run by the time
                                    // the first onDone fires, since their onDone do nothing while
                                    // tts_running is false.
                                    tts_running = true;
                                    initNotification(bundle.getString("textMessage"));
                                    break;
                                case 3:
                                    // Full shutdown: the engine is shut down and dropped, the
                                    // player stopped, the notification removed, and the service
                                    // asks to stop itself.
                                    tts_running = false;
                                    sleep_clock_set = false;

                                    if (tts != null) {
                                        tts.shutdown();
                                        tts = null;
                                    }
                                    if(mediaPlayer != null)
                                        mediaPlayer.stop();

                                    cancelNotification();
                                    stopSelf();
                                    break;
                                case 4:
                                    // Re-creates the engine; the old one is shut down, and onInit
                                    // broadcasts the status again.
                                    initTextToSpeech();
                                    break;
                                case 5:
                                    sleep_clock_set = bundle.getBoolean("sleep_clock_set", false);
                                    int hour = bundle.getInt("sleep_hours", 0);
                                    int minute = bundle.getInt("sleep_minutes", 0);

                                    // The target is today at the given hour and minute with the
                                    // seconds kept from now, moved 24 hours ahead if that is in
                                    // the past or is the current minute. At 23:10, a setting of
                                    // 07:00 gives tomorrow 07:00, and 23:10 gives tomorrow 23:10,
                                    // caught by the minute test because the kept seconds make it
                                    // equal to now, not earlier.
                                    if(sleep_clock_set) {
                                        Date today = new Date();
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(today);

                                        int hour_now = calendar.get(Calendar.HOUR_OF_DAY);
                                        int minute_now = calendar.get(Calendar.MINUTE);
                                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                                        calendar.set(Calendar.MINUTE, minute);

                                        long millisecond = calendar.getTimeInMillis();
                                        long sleep_time_set = millisecond / 1000;
                                        if (sleep_time_set < System.currentTimeMillis() / 1000 || (hour_now == hour && minute_now == minute)) {
                                            calendar.add(Calendar.HOUR_OF_DAY, 24);
                                            millisecond = calendar.getTimeInMillis();
                                            sleep_time_set = millisecond / 1000;
                                        }
                                        // Each onDone checks this through isTimeUP, so reading
                                        // ends at the first onDone after the target.
                                        sleep_timestamp = sleep_time_set;

                                        System.out.println("sleep_time_set:" + sleep_time_set);
                                        System.out.println("sleep_time_set:" + getDate(sleep_time_set));

                                        // Hours and minutes are zero-padded to two digits, e.g. 7
                                        // and 5 give "07:05".
                                        toast_short(getString(R.string.code_sleep_clock_str) + " " +
                                                BaseActivity.str_pad_left_zero(String.valueOf(hour), 2) + ":" +
                                                BaseActivity.str_pad_left_zero(String.valueOf(minute), 2) + " " + getString(R.string.code_sleep_clock_set));

                                        setNotificationText(getString(R.string.code_sleep_clock_str) + ": " +
                                                BaseActivity.str_pad_left_zero(String.valueOf(hour), 2) + ":" +
                                                BaseActivity.str_pad_left_zero(String.valueOf(minute), 2));
                                    }else {
                                        // Turning the clock off clears the notification's second
                                        // line.
                                        toast_short(getString(R.string.code_sleep_clock_disabled));
                                        setNotificationText("");
                                    }

                                    break;

                            }
                        }

                        break;

                    case 3:

                        // Pause: stopSpeaking marks the current tag dead, so its onDone, if it
                        // comes, does not chain. Resume: replays temp_current_speak_string whole
                        // under a new tag with current_method's listener; the index is left alone,
                        // so the replayed segment's onDone goes on with the one after it.
                        if(tts_started){
                            if(tts_running){
                                stopSpeaking();
                                setNotificationPauseButtonIcon(true);
                                tts_running = false;
                            }else {
                                tts_speak(current_method, getunique_tag(current_method), temp_current_speak_string);
                                setNotificationPauseButtonIcon(false);
                                tts_running = true;
                            }
                        }
                        // Status is broadcast whether or not anything changed.
                        sendTTSStatus();
                        break;
                }
            }
        }

        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Takes epoch seconds and multiplies them by 1000.
     */
    public static String getDate(long seconds)
    {
        String str_time = "";

        // Formats with the default locale and time zone at MEDIUM date and time; on any exception
        // a fixed error text is returned.
        try{
            Date lastDate = new Date(seconds * 1000);
            DateFormat formatter  = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            str_time = formatter.format(lastDate);
        }catch (Exception e){
            e.printStackTrace();
            str_time = "<錯誤！>";
        }
        return str_time;
    }

    @Override
    public void onCreate() {
        // The language is applied before any getString call, and the engine is created here, so by
        // the first onStartCommand tts and txtReader are set, though onInit may not have run yet.
        super.onCreate();

        Log.v("WBReaderTTSService", "onCreate()");

        updateLanguage(this);
        notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        initTextToSpeech();
    }

    /**
     * Overrides the resource locale of ctx from the "localcode" setting: "tw", "cn" or "en", and
     * the device default for any other value such as "system".
     */
    public static void updateLanguage(Context ctx) {
        SharedPreferences setting_sharedPreferences = ctx.getSharedPreferences("book_setting", Context.MODE_PRIVATE);
        String localcode = setting_sharedPreferences.getString("localcode", "system");
        Locale locale = Locale.getDefault();

        if(localcode.equals("tw"))
            locale = Locale.TRADITIONAL_CHINESE;
        else if(localcode.equals("cn"))
            locale = Locale.SIMPLIFIED_CHINESE;
        else if(localcode.equals("en"))
            locale = Locale.ENGLISH;

        Configuration cfg = new Configuration();

        cfg.locale = locale;

        ctx.getResources().updateConfiguration(cfg, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Posts low-importance notification 500000, enters the foreground with it and leaves at once,
     * removing it, so foreground_notification is false again on return and every later
     * "foreground" request repeats this. Without the notification permission it returns before
     * entering the foreground.
     */
    public void initForegroundNotification(){
        Notification notification;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "NOTIFICATION_TTS_INIT_CHANNEL";
            String CHANNEL_NAME = "WBReader TTS Service";
            int IMPORTANCE = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
            notificationChannel.setDescription("keep TTS working.");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(R.drawable.txt_reader_logo_24x24).
                    setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.txt_reader_logo)).
                    setContentTitle(getString(R.string.app_name) + " TTS init").
                    setContentText("TTS init.").
                    setPriority(NotificationCompat.PRIORITY_MIN).
                    setTicker(null).
                    setOngoing(true).
                    build();
        } else {
            notification = new NotificationCompat.Builder(this, "NOTIFICATION_TTS_INIT_CHANNEL").
                    setSmallIcon(R.drawable.txt_reader_logo_24x24).
                    setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.txt_reader_logo)).
                    setContentTitle(getString(R.string.app_name) + " TTS init").
                    setContentText("TTS init.").
                    setOngoing(true).
                    setTicker(null).
                    setPriority(NotificationCompat.PRIORITY_MIN).
                    build();
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        notificationManager.notify(500000, notification);
        startForeground(500000, notification);
        foreground_notification = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            this.stopForeground(STOP_FOREGROUND_REMOVE);
        else
            this.stopForeground(true);

        foreground_notification = false;
    }

    /**
     * Engine creation is asynchronous: tts is non-null at once but usable only after
     * tts_initListener runs. An engine already there is shut down first, as command 3 does.
     */
    public void initTextToSpeech(){
        notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        // txtReader is first assigned here, and every listener reads it.
        txtReader = (TxtReader)this.getApplicationContext();
        if (tts != null)
            tts.shutdown();
        tts = new TextToSpeech(this, tts_initListener);

    }

    public TextToSpeech.OnInitListener tts_initListener = new TextToSpeech.OnInitListener(){

        @Override
        public void onInit(int status) {
            // Each setting is stored with its default if absent; pitch and speed are kept in
            // tenths, so 10 gives 1.0 and 15 gives 1.5.
            global_volume = read_config_int("tts_volume", 25);

            // "localcode" chooses the app language locale tried first; "tts_localcode" is then
            // matched exactly against each available language's Locale.toString(), such as
            // "en_US", and the last match wins.
            String localcode = read_config_str("localcode", "system");
            String tts_localcode = read_config_str("tts_localcode", "system");
            float pitch_v = (float)read_config_int("tts_pitch", 10) / (float)10;
            float speed_v = (float)read_config_int("tts_speed", 10) / (float)10;

            // For a new engine, tags from the previous one are forgotten.
            currentSpeakingTag.clear();
            Locale locale = Locale.getDefault();
            if(localcode.equals("tw"))
                locale = Locale.TRADITIONAL_CHINESE;
            else if(localcode.equals("cn"))
                locale = Locale.SIMPLIFIED_CHINESE;
            else if(localcode.equals("en"))
                locale = Locale.ENGLISH;

            if(status == TextToSpeech.SUCCESS){
                // If tts is null or setLanguage throws, result keeps 0, which equals
                // TextToSpeech.LANG_AVAILABLE, so the check below reports the language as
                // supported.
                int result = 0;
                Set<Locale> local_lang =null;
                if(tts != null) {
                    try {
                        result = tts.setLanguage(locale);
                        local_lang = tts.getAvailableLanguages();
                    }catch ( NullPointerException e ) {
                        Log.e("WBReaderTTSService", "getAvailableLanguages NullPointerException");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                if (local_lang != null) {

                    Object[] lang = local_lang.toArray();

                    for (int co = 0; co < lang.length; ++co) {
                        Locale lang_for_test = (Locale)lang[co];

                        if (tts_localcode.equals(lang_for_test.toString())){
                            result = tts.setLanguage(lang_for_test);
                        }

                    }
                }

                // The reported locale is the current voice's; if getVoice() is null or throws, the
                // app language locale is shown.
                Locale temp_locale = locale;
                String tts_engine = "No Engine";

                if(tts != null) {
                    try {
                        temp_locale = tts.getVoice().getLocale();
                    }catch ( NullPointerException e ) {
                        Log.e("WBReaderTTSService", "getVoice().getLocale() NullPointerException");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        tts_engine = tts.getDefaultEngine();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    tts.setPitch(pitch_v);
                    tts.setSpeechRate(speed_v);
                }

                // Only language and language-with-country matches count as supported
                if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
                        && result != TextToSpeech.LANG_AVAILABLE) {
                    tts_ready_code = 2;
                    tts_message = getString(R.string.code_please_select_other_engine_tts_unsupport_lang) + temp_locale.getDisplayName() + "/" + temp_locale.toLanguageTag() +
                            getString(R.string.code_newline_tts_engine) + tts_engine;
                }else{
                    tts_ready_code = 1;
                    tts_message = getString(R.string.tts_started_tts_support_lang) + temp_locale.getDisplayName() + "/" + temp_locale.toLanguageTag() +
                            getString(R.string.code_newline_tts_engine) + tts_engine;
                }
            }else if (status == TextToSpeech.ERROR) {
                // A status other than SUCCESS and ERROR leaves tts_ready_code and tts_message
                // unchanged.
                tts_ready_code = TextToSpeech.ERROR;
                tts_message = getString(R.string.code_tts_init_fail);
            }

            // Status is broadcast after every init outcome.
            sendTTSStatus();
        }
    };

    public void initNotification(String notification_info_text){

        // Reached from command 2. The notification is built only when none exists, so a repeated
        // command keeps the first info text.
        tts_started = true;
        tts_not_sync_hint = false;
        currentSpeakingTag.clear();

        notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        if(notification_builder == null)
            init_notification(notification_info_text);
    }

    @Override
    public void onDestroy() {
        // The engine is shut down first and set to null, so later status broadcasts report
        // tts_init false.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }

        if(mMediaSession != null)
            mMediaSession.release();
        if(mediaPlayer != null)
            mediaPlayer.stop();

        cancelNotification();
        // Released after cancelNotification, which stops the player too.
        if(mediaPlayer != null)
            mediaPlayer.release();
        tts_started = false;
        tts_running = false;
        sleep_clock_set = false;
        currentSpeakingTag.clear();
        super.onDestroy();
        Log.v("WBReaderTTSService", "onDestroy");
    }

    /**
     * Every action broadcast comes after a full status broadcast; both use the "TTS_PAGE_FLIP"
     * action and differ by "actionCode". Codes sent here: 0 free-scroll line, 1 paged-text offset,
     * 2 EPUB scroll y and chapter, 3 EPUB page and chapter, 4 finished, 6 background restricted;
     * unused extras are -1.
     */
    public void sendMessage(int actionCode, int extra_int, int extra_int2){
        sendTTSStatus();

        Intent tts_progress = new Intent("TTS_PAGE_FLIP");
        tts_progress.putExtra("actionCode", actionCode);
        tts_progress.putExtra("extra_int", extra_int);
        tts_progress.putExtra("extra_int2", extra_int2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(tts_progress);

        System.out.println("SendMessageToWBReader/actionCode=" + actionCode + ",extra_int=" + extra_int);
    }

    /**
     * Status uses actionCode 5; "tts_init" is true whenever an engine object exists, even before
     * onInit.
     */
    public void sendTTSStatus(){
        Intent tts_progress = new Intent("TTS_PAGE_FLIP");
        tts_progress.putExtra("actionCode", 5);
        tts_progress.putExtra("tts_running", tts_running);
        tts_progress.putExtra("tts_not_sync_hint", tts_not_sync_hint);
        tts_progress.putExtra("tts_current_index", tts_current_index);
        tts_progress.putExtra("tts_ready_code", tts_ready_code);
        tts_progress.putExtra("tts_message", tts_message);
        tts_progress.putExtra("tts_init", tts != null);
        tts_progress.putExtra("sleep_clock_set", sleep_clock_set);

        LocalBroadcastManager.getInstance(this).sendBroadcast(tts_progress);
        System.out.println("sendTTSStatus()");
    }

    public void stopSpeaking(){
        // stop() drops the current and queued utterances; marking tags dead keeps their onDone, if
        // delivered, from queuing more. Without an engine nothing happens.
        if(tts != null) {
            tts.stop();
            setDeadTag();
        }
    }

    public void tts_speak(int method, String tag, String speak_string){
        // A method outside 0 to 3 keeps the previous listener but still becomes current_method.
        // tts must be non-null here.
        current_method = method;

        if(method == 0)
            tts.setOnUtteranceProgressListener(utteranceProgressListener_txt_free_scroll);
        else if(method == 1)
            tts.setOnUtteranceProgressListener(utteranceProgressListener_txt_page);
        else if(method == 2)
            tts.setOnUtteranceProgressListener(utteranceProgressListener_epub_scroll);
        else if(method == 3)
            tts.setOnUtteranceProgressListener(utteranceProgressListener_epub_page);

        tts_speak(speak_string, tag);
        sendTTSStatus();
    }

    public void tts_speak(String speak_string, String tag){
        if(tts != null) {
            // Example: last speak at 1000 ms and now 1200 ms, so it sleeps 300 ms and
            // last_time_speak becomes 1200, the time before sleeping. The sleep blocks the calling
            // thread, which may be the engine's callback thread or the main thread.
            long now = System.currentTimeMillis();
            long span = now - last_time_speak;

            //控制 tts_speak 執行間隔最少 500ms 執行一次
            if (span < 500) {
                long tts_sleep_time = 500 - span;
                try {
                    System.out.println("tts_sleep_time:" + tts_sleep_time);
                    Thread.sleep(tts_sleep_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            last_time_speak = now;
            temp_current_speak_string = speak_string;

            // Each utterance carries the volume as global_volume / 30, and QUEUE_ADD appends
            // behind anything still queued.
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (float)global_volume /30);
            tts.speak(speak_string, TextToSpeech.QUEUE_ADD, params, tag);
        }
    }

    public void tts_speak_with_text(String tts_string, String tag){
        // With no engine it is re-created and current_method's listener is attached again, because
        // a new engine has none.
        if( tts != null ){
            tts_speak(tts_string, tag);
        }else {
            initTextToSpeech();
            tts_speak(current_method, tag, tts_string);
        }
    }


    public String read_config_str(String key, String default_str){
        // Returns default_str when the preferences are missing or the stored string is null;
        // getString already returns the default for an absent key. Unlike read_config_int it
        // writes nothing.
        String read_result = default_str;

        SharedPreferences setting_sharedPreferences = this.getSharedPreferences("book_setting", this.MODE_PRIVATE);
        if ((setting_sharedPreferences == null) || (setting_sharedPreferences.getString(key, default_str) == null)){
            //first run service
        } else {

            read_result = setting_sharedPreferences.getString(key, default_str);
        }

        return read_result;
    }

    public int read_config_int(String key, int default_int){

        // getInt returns its default only for an absent key, so defaults 1 and 2 differ only then.
        // Absent: default_int is stored and returned. Stored 7: both calls give 7, and 7 is
        // returned.
        int read_int = default_int;
        SharedPreferences setting_sharedPreferences = this.getSharedPreferences("book_setting", this.MODE_PRIVATE);
        if (setting_sharedPreferences.getInt(key, 1) != setting_sharedPreferences.getInt(key, 2)){
            //first run service
            set_config_int(default_int, key);
        } else{
            read_int = setting_sharedPreferences.getInt(key, default_int);
        }

        return read_int;
    }

    public void set_config_int(int value, String key){
        // apply() writes to disk asynchronously, while reads from the same preferences see the
        // value at once.
        SharedPreferences setting_sharedPreferences = this.getSharedPreferences("book_setting", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting_sharedPreferences.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    // Post on UI Thread.
    public void toast_short(final String msg){
        // Keeps one toast at a time app-wide: the previous one held by TxtReader is cancelled
        // before the new one shows. Posting lets the listener threads call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TxtReader txtReader = (TxtReader)getApplicationContext();

                if(txtReader.myShortToast != null)
                    txtReader.myShortToast.cancel();
                txtReader.myShortToast = null;

                txtReader.myShortToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                txtReader.myShortToast.show();
            }
        });
    }

    public boolean set_progress_int(int start_index, int end_index, String md5){
        // Key md5 holds the start offset and md5 + "end" the end offset; commit() writes
        // synchronously and returns whether it succeeded.
        SharedPreferences read_progress_Preferences = getSharedPreferences("book_progress", this.MODE_PRIVATE);
        SharedPreferences.Editor progress_Editor = read_progress_Preferences.edit();

        progress_Editor.putInt(md5, start_index);
        progress_Editor.putInt(md5 + "end", end_index);
        return progress_Editor.commit();
    }

    public boolean set_progress_int(int start_index, int page, float percentage, String md5){
        // Key md5 holds start_index (the chapter, in both EPUB listeners), md5 + "page" the y
        // position or page, and md5 + "end" the float position.
        SharedPreferences read_progress_Preferences = getSharedPreferences("book_progress", this.MODE_PRIVATE);
        SharedPreferences.Editor progress_Editor = read_progress_Preferences.edit();

        progress_Editor.putInt(md5, start_index);
        progress_Editor.putInt(md5 + "page", page);
        progress_Editor.putFloat(md5 + "end", percentage);
        return progress_Editor.commit();
    }


    /**
     * txtReader.txtLineIndexArray holds line start offsets into data_for_preview; textLine is the
     * last line queued and gives the length for the saved end offset.
     */
    UtteranceProgressListener utteranceProgressListener_txt_free_scroll= new UtteranceProgressListener() {
        Handler ui_handler = new Handler(Looper.getMainLooper());
        // Only its length is used, as the end offset span until onDone queues the first real line,
        // e.g. for the opening single-space utterance.
        String textLine = "Error! Please close app and restart!";

        @Override
        public void onStart(String tag) {
            // The index already points at the line this utterance speaks, since onDone advances it
            // before queuing. With offsets [0, 12, 30], index 1 and an 18-character textLine, it
            // saves 12 and 30.
            insertTag(tag, true);
            if( tts_current_index < txtReader.txtLineIndexArray.size() ) {
                int start_progress = (int) txtReader.txtLineIndexArray.get(tts_current_index);
                int end_progress = (int) txtReader.txtLineIndexArray.get(tts_current_index) + textLine.length();

                if(end_progress > txtReader.data_for_preview.length())
                    end_progress = mBookTextLength;

                set_progress_int(start_progress, end_progress, mBookMd5);
            }
        }

        @Override
        public void onDone(String tag) {
            // false means the utterance was cut off by stopSpeaking; the entry is removed either
            // way.
            if(currentSpeakingTag.containsKey(tag)) {
                boolean current = (boolean) currentSpeakingTag.get(tag);
                currentSpeakingTag.remove(tag);
                if(!current) {
                    return;
                }
            }

            if(tts_running){

                boolean time_up = isTimeUP(sleep_clock_set, sleep_timestamp);
                String temp_str = "";
                // Advances only while a next line exists: with offsets [0, 12, 30] and index 1,
                // the index becomes 2, the last line, which is read to the end of the text; from
                // index 2 reading ends.
                if( tts_current_index < txtReader.txtLineIndexArray.size() - 1 && !time_up ) {
                    tts_current_index += 1;
                    if (tts_current_index + 1 >= txtReader.txtLineIndexArray.size())
                        temp_str = txtReader.data_for_preview.substring((int) txtReader.txtLineIndexArray.get(tts_current_index));
                    else
                        temp_str = txtReader.data_for_preview.substring((int) txtReader.txtLineIndexArray.get(tts_current_index)
                                , (int) txtReader.txtLineIndexArray.get(tts_current_index + 1));

                    System.out.println("tts_current_index=" + tts_current_index);

                    // Newlines are removed before speaking; blank lines are still queued, but only
                    // non-blank ones send action 0.
                    temp_str = temp_str.replace("\n", "");
                    textLine = temp_str;
                    tts_speak_with_text(temp_str, getunique_tag(0));

                    if (!ProcessText.trim_space(temp_str).equals("") )
                        sendMessage(0, -1, -1);
                }else{
                    // Reached at the end of the text or after the sleep time.
                    speechEndOrFinish();
                }
            }
        }

        @Override
        public void onError(String tag) {
            // Only a toast; no next segment is queued from here.
            toast_short(getString(R.string.code_tts_error));
        }
    };

    /**
     * Reads the text by character offset, one line or up to 500 characters at a time;
     * tts_current_index is the offset of the next segment and tts_speaking_index the start of the
     * one just queued.
     */
    UtteranceProgressListener utteranceProgressListener_txt_page = new UtteranceProgressListener() {
        String textLine = "Error! Please close app and restart!";

        @Override
        public void onStart(String tag) {
            insertTag(tag, true);
            // The end is the start plus the queued text's length, e.g. start 100 and 60 characters
            // give 160.
            if( tts_speaking_index < mBookTextLength ) {
                int end_progress = tts_speaking_index + textLine.length();

                if(end_progress > txtReader.data_for_preview.length())
                    end_progress = mBookTextLength;

                set_progress_int(tts_speaking_index, end_progress, mBookMd5);
            }
        }

        @Override
        public void onDone(String tag) {
            if(currentSpeakingTag.containsKey(tag)) {
                boolean current = (boolean) currentSpeakingTag.get(tag);
                currentSpeakingTag.remove(tag);
                if(!current) {
                    return;
                }
            }

            if(tts_running){
                // A negative offset restarts at 0.
                if(tts_current_index < 0)
                    tts_current_index = 0;

                String temp_str = "";
                boolean time_up = isTimeUP(sleep_clock_set, sleep_timestamp);

                if( tts_current_index < mBookTextLength && !time_up ) {
                    int old_tts_current_index = tts_current_index;
                    tts_speaking_index = old_tts_current_index;
                    // The segment ends at the next newline, which is skipped, or after 500
                    // characters. From offset 100: newline at 160 gives [100, 160) and next 161;
                    // newline at 900 gives [100, 600) and next 600; no newline with 300 left gives
                    // the rest and next mBookTextLength, which ends reading at the following
                    // onDone.
                    int next_tts_index = txtReader.data_for_preview.indexOf('\n', tts_current_index);

                    if (next_tts_index < 0) {
                        if (mBookTextLength - tts_current_index > 500) {
                            temp_str = txtReader.data_for_preview.substring(tts_current_index, tts_current_index + 500);
                            tts_current_index += 500;
                        } else {
                            temp_str = txtReader.data_for_preview.substring(tts_current_index);
                            tts_current_index = mBookTextLength;
                        }
                    } else {
                        if (next_tts_index - tts_current_index > 500) {
                            temp_str = txtReader.data_for_preview.substring(tts_current_index, tts_current_index + 500);
                            tts_current_index += 500;
                        } else {
                            temp_str = txtReader.data_for_preview.substring(tts_current_index, next_tts_index);
                            tts_current_index = next_tts_index + 1;
                        }
                    }

                    System.out.println("tts_current_index=" + tts_current_index);

                    temp_str = temp_str.replace("\n", "");
                    textLine = temp_str;
                    tts_speak_with_text(temp_str, getunique_tag(1));

                    // The screen gets the start offset of the segment just queued.
                    if (!ProcessText.trim_space(temp_str).equals("") )
                        sendMessage(1, old_tts_current_index, -1);

                }else
                    speechEndOrFinish();
            }
        }

        @Override
        public void onError(String tag) {
            // Only a toast; no next segment is queued from here.
            toast_short(getString(R.string.code_tts_error));
        }
    };

    UtteranceProgressListener utteranceProgressListener_epub_scroll = new UtteranceProgressListener() {
        // Vertical position of the segment queued last, set in onDone before speaking so the next
        // onStart saves it.
        int y_start = 0;

        @Override
        public void onStart(String tag) {
            insertTag(tag, true);

            System.out.println("y_start=" + y_start);
            System.out.println("epub_max_page_or_height=" + epub_max_page_or_height);
            System.out.println("current_accumulation_byte=" + current_accumulation_byte);
            System.out.println("epub_current_chapter_size=" + epub_current_chapter_size);
            // Worked: y_start 500 and max height 2000 give 0.25; accumulation 10000 plus chapter
            // size 4000 × 0.25 gives 11000; saved y is 500 plus webview height 800, 1300, capped
            // at the max height. Stored: chapter, 1300 and 11000.0.
            if( current_accumulation_byte >= 0 && epub_current_chapter_size >= 0 && epub_max_page_or_height >= 0.0 && epub_chapter_progress >= 0 && epub_webview_height >= 0.0){
                try {
                    int save_y = 0;
                    double percentage = (double) y_start / epub_max_page_or_height;
                    // A position past the bottom counts as the whole chapter.
                    if (percentage > 1)
                        percentage = 1;
                    percentage = current_accumulation_byte + epub_current_chapter_size * percentage;

                    if (percentage >= 0) {
                        save_y = (int) (y_start + epub_webview_height);
                        if (save_y > epub_max_page_or_height)
                            save_y = (int) epub_max_page_or_height;

                        set_progress_int(epub_chapter_progress, save_y, (float)percentage, mBookMd5);
                        System.out.println("save epub progress, save_y=" + save_y);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDone(String tag) {
            if(currentSpeakingTag.containsKey(tag)) {
                boolean current = (boolean) currentSpeakingTag.get(tag);
                currentSpeakingTag.remove(tag);
                if(!current) {
                    return;
                }
            }

            if(tts_running){

                // Clamp then increment: an index of -1 or below starts at element 0, so command 0
                // with -1 reads from the first segment, and any other index from the segment after
                // it.
                if (tts_current_index < -1)
                    tts_current_index = -1;

                tts_current_index += 1;

                boolean time_up = isTimeUP(sleep_clock_set, sleep_timestamp);

                if (tts_current_index < tts_values.length && !time_up) {

                    System.out.println("tts_current_index=" + tts_current_index);

                    String temp_str = tts_values[tts_current_index];
                    String temp_str2 = temp_str.replace("\n", "");

                    // Field 1 is parsed as a float and truncated to the y position, and field 4 is
                    // the text spoken.
                    String[] parameter = ProcessText.fast_split(temp_str2, "!WBF_TTS_DIV!");

                    y_start = (int)Float.parseFloat(parameter[1]);

                    temp_str = temp_str2;
                    tts_speak_with_text(parameter[4], getunique_tag(2));

                    // The blank test uses the whole entry with its separators, not only field 4;
                    // the screen gets the y position and the chapter.
                    if (!ProcessText.trim_space(temp_str).equals("") )
                        sendMessage(2, y_start, epub_chapter_progress);
                }else{
                    speechEndOrFinish();
                }
            }
        }

        @Override
        public void onError(String tag) {
            // Only a toast; no next segment is queued from here.
            toast_short(getString(R.string.code_tts_error));
        }
    };

    UtteranceProgressListener utteranceProgressListener_epub_page = new UtteranceProgressListener() {
        // Page of the segment queued last, read in onDone; it starts at 1.
        int x_page = 1;

        @Override
        public void onStart(String tag) {
            insertTag(tag, true);

            // Worked: page 3 of max 10 gives 0.3; accumulation 10000 plus 4000 × 0.3 gives 11200.
            // Stored: chapter, 3 and 11200.0. Unlike the scroll listener, the fraction is not
            // capped at 1.
            if( current_accumulation_byte >= 0 && epub_current_chapter_size >= 0 && epub_max_page_or_height >= 0.0 && epub_chapter_progress >= 0 && epub_webview_height >= 0.0){
                try {
                    int save_x = x_page;
                    double percentage = (double) save_x / epub_max_page_or_height;
                    percentage = current_accumulation_byte + epub_current_chapter_size * percentage;
                    set_progress_int(epub_chapter_progress, save_x, (float)percentage, mBookMd5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDone(String tag) {
            if(currentSpeakingTag.containsKey(tag)) {
                boolean current = (boolean) currentSpeakingTag.get(tag);
                currentSpeakingTag.remove(tag);
                if(!current) {
                    return;
                }
            }

            // This onDone does not check tts_running; only a dead tag, the end of tts_values or
            // the sleep time stops the chain.
            if (tts_current_index < -1)
                tts_current_index = -1;

            tts_current_index += 1;

            boolean time_up = isTimeUP(sleep_clock_set, sleep_timestamp);

            if (tts_current_index < tts_values.length && !time_up) {

                System.out.println("tts_current_index=" + tts_current_index);

                String temp_str = tts_values[tts_current_index];
                String temp_str2 = temp_str.replace("\n", "");

                String[] parameter = ProcessText.fast_split(temp_str2, "!WBF_TTS_DIV!");
                // The page is the text before the first "|" and then before the first "/", as an
                // int, e.g. "3/10|x" gives 3.
                String[] page_info = ProcessText.fast_split(parameter[0], "|");
                String[] page_info2 = ProcessText.fast_split(page_info[0], "/");

                x_page = BaseActivity.str_to_int(page_info2[0]);

                temp_str = temp_str2;
                tts_speak_with_text(parameter[4], getunique_tag(3));

                if (!ProcessText.trim_space(temp_str).equals(""))
                    sendMessage(3, x_page, epub_chapter_progress);
            }else{
                speechEndOrFinish();
            }
        }

        @Override
        public void onError(String tag) {
            // Only a toast; no next segment is queued from here.
            toast_short(getString(R.string.code_tts_error));
        }
    };
}
