/*
 * Reads the system brightness mode and level through the context's content resolver, and sets
 * brightness for a single activity window through its layout params rather than the system
 * setting. init builds one shared instance on its first call and returns it from then on, keeping
 * the first context it was given and ignoring later ones.
 */
package org.dorvolia.weil.txtreader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.annotation.NonNull;

public class BrightControl {

    private Context mContext;
    private static BrightControl sInstance;

    private BrightControl(Context context)
    {
        mContext = context;
    }

    public static BrightControl init(Context context)
    {
        if(sInstance == null) {
            sInstance = new BrightControl(context);
        }
        return sInstance;
    }

    //是否開啟自動調節亮度
    public boolean isAutoBrightness() {
        boolean automaticBrightness = false;
        // A missing mode setting is caught and reported as not automatic.
        try {
            automaticBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automaticBrightness;
    }

    //設置亮度
    public void setBrightness(@NonNull Activity activity, int brightness) {
        WindowManager.LayoutParams lp_old = activity.getWindow().getAttributes();
        // Scales 0–255 onto the window's 0.0–1.0 range: 128 becomes about 0.502.
        lp_old.screenBrightness = (float) brightness * ((float) (1.0 / 255.0));
        activity.getWindow().setAttributes(lp_old);
    }

    /**
     * Passes the value straight through, so the caller must already use the 0.0–1.0 window scale.
     */
    public void setBrightness(@NonNull Activity activity, float brightness) {
        WindowManager.LayoutParams lp_old = activity.getWindow().getAttributes();
        lp_old.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp_old);
    }

    //獲取亮度
    public int getScreenBrightness() {
        int nowBrightnessValue = 0;
        // Returns the raw system level, or 0 when the read throws.
        try {
            ContentResolver resolver = mContext.getContentResolver();
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }
}
