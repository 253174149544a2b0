/*
 * Replaces a TimePickerDialog's content with a layout holding a TimePicker, hour and minute
 * sliders showing how long until the picked time, their labels and two own buttons. Moving the
 * picker stores the time in hourOfDay and minute, and time_change moves the sliders to the span
 * from now. Releasing a slider runs slide_change, which adds the slider span to now, sets the
 * picker and runs time_change again. The positive button reports the picker's time to the listener
 * given at construction, and both buttons then cancel the dialog.
 */
package org.dorvolia.weil.txtreader;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.util.Calendar;
import java.util.Date;

public class CustomTimePickerDialog extends TimePickerDialog implements View.OnClickListener{
    private final TimePicker mTimePicker;
    Context context;
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener;
    private final View rootView;
    /**
     * hourOfDay and minute hold the target time shared by onTimeChanged, slide_change and
     * time_change.
     */
    private int hourOfDay;
    private int minute;

    public CustomTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView){
        super(context, themeResId, listener, hourOfDay, minute, is24HourView);
        this.context = context;
        this.mTimeSetListener = listener;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        Context dialogContext = getContext();
        LayoutInflater inflater = LayoutInflater.from(dialogContext);
        rootView = inflater.inflate(R.layout.custom_time_picker_dialog, null);
        // setView installs the custom layout; setViewButton then wires that layout's own buttons
        // to onClick.
        setView(rootView);
        setViewButton(DialogInterface.BUTTON_POSITIVE, dialogContext.getString(R.string.code_sure), this);
        setViewButton(DialogInterface.BUTTON_NEGATIVE, dialogContext.getString(R.string.code_cancel), this);

        mTimePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        // The listener is attached only after the initial values are set, so those sets do not run
        // time_change, which looks up views through the dialog, during construction.
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onTimeChanged(TimePicker view, int input_hourOfDay, int input_minute) {
        hourOfDay=input_hourOfDay;
        minute=input_minute;
        time_change();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stock dialog buttons are hidden because button1 and button2 in the layout take over
        // their work.
        getButton(BUTTON_POSITIVE).setVisibility(View.GONE);
        getButton(BUTTON_NEGATIVE).setVisibility(View.GONE);


        // Places the sliders for the initial time once the dialog's views exist.
        time_change();

        final Slider slide_hours = (Slider)findViewById(R.id.slide_hours);
        final Slider slide_minutes = (Slider)findViewById(R.id.slide_minutes);

        // Only releasing a slider recalculates, so dragging alone neither moves the picker nor
        // rewrites the labels.
        Slider.OnSliderTouchListener onSliderTouchListener = new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                slide_change();

            }

        };

        // Thumb labels shown while dragging use the value cast to int plus the localized hour or
        // minute unit.
        slide_hours.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value) + " "+ context.getString(R.string.code_time_hour_label);
            }
        });

        slide_minutes.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value) + " "+ context.getString(R.string.code_time_minute_label);
            }
        });



        slide_hours.addOnSliderTouchListener(onSliderTouchListener);
        slide_minutes.addOnSliderTouchListener(onSliderTouchListener);


    }

    /**
     * The new target is now plus the slider span, and Calendar carries into the next day. Example:
     * at 23:50 with 1 h and 20 min, adding 20 min gives 00:10 and adding 1 h gives 01:10. With
     * both sliders at 0 the target equals now, and time_change then sets the sliders to 24 h 0
     * min.
     */
    public void slide_change(){
        Slider slide_hours = (Slider)findViewById(R.id.slide_hours);
        Slider slide_minutes = (Slider)findViewById(R.id.slide_minutes);

        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        c.add(Calendar.MINUTE, (int) slide_minutes.getValue());
        c.add(Calendar.HOUR_OF_DAY, (int) slide_hours.getValue());

        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        // update the picker without triggering onTimeChanged
        mTimePicker.setOnTimeChangedListener(null);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setOnTimeChangedListener(this);

        // Re-derives the sliders and labels from the new target.
        time_change();

    }

    /**
     * Computes the span from now until the next occurrence of hourOfDay:minute and shows it on the
     * sliders; the target keeps the current seconds since only hour and minute are set. Example:
     * at 22:30:15 with target 01:10, today's 01:10:15 is already past, so 24 h are added; the span
     * is 9600 s, giving 2 h and (9600 % 3600) / 60 = 40 min.
     */
    public void time_change(){


        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int hours_now=c.get(Calendar.HOUR_OF_DAY);
        int minute_now=c.get(Calendar.MINUTE);

        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        // A target equal to the current hour and minute counts as a full day ahead, 24 h 0 min,
        // rather than zero.
        if (hours_now == hourOfDay && minute_now == minute){
            setTimeSpanView(24, 0);
        }else{
            long now_seconds =System.currentTimeMillis()/1000;
            long target_seconds=c.getTimeInMillis()/1000;
            // a time earlier than now means the same time tomorrow
            if(target_seconds < now_seconds)
                c.add(Calendar.HOUR_OF_DAY, 24);

            target_seconds=c.getTimeInMillis()/1000;

            long span_seconds = target_seconds - now_seconds;
            long hours = (long) Math.floor(span_seconds/3600.0);

            long minutes = ((span_seconds%3600)/60);
            setTimeSpanView(hours, minutes);
        }
    }

    /**
     * Hours outside 0..24 or minutes outside 0..60 are skipped, leaving that slider and its label
     * unchanged. Each label passes the number through BaseActivity.str_pad_left_zero with width 2
     * and appends the localized unit.
     */
    public void setTimeSpanView(long hours, long minutes){

        Slider slide_hours = (Slider)findViewById(R.id.slide_hours);
        Slider slide_minutes = (Slider)findViewById(R.id.slide_minutes);

        TextView label_hour = (TextView)findViewById(R.id.label_hour);
        TextView label_minute = (TextView)findViewById(R.id.label_minute);

        if(hours >=0 && hours <= 24) {
            slide_hours.setValue(hours);
            label_hour.setText(BaseActivity.str_pad_left_zero(String.valueOf(hours), 2)+" "+ context.getString(R.string.code_time_hour_label));
        }
        if(minutes >=0 && minutes <= 60) {
            slide_minutes.setValue(minutes);
            label_minute.setText(BaseActivity.str_pad_left_zero(String.valueOf(minutes), 2)+" "+ context.getString(R.string.code_time_minute_label));
        }
    }

    /**
     * Only BUTTON_POSITIVE and BUTTON_NEGATIVE map to button1 and button2; other codes are
     * ignored, and a null listener sets just the text.
     */
    public void setViewButton(int whichButton, CharSequence text, View.OnClickListener listener) {
        Button mButton = null;
        if(whichButton == DialogInterface.BUTTON_POSITIVE){
            mButton = (Button) rootView.findViewById(R.id.button1);
        }else if(whichButton == DialogInterface.BUTTON_NEGATIVE){
            mButton = (Button) rootView.findViewById(R.id.button2);
        }
        if(mButton != null){
            mButton.setText(text);
            if(listener != null)
                mButton.setOnClickListener(listener);

        }

    }

    @Override
    public void onClick(View view) {
        // The pressed button is identified by its view tag parsed with BaseActivity.str_to_int;
        // only a tag equal to BUTTON_POSITIVE reports the picker time, and every click ends in
        // cancel().
        int which = BaseActivity.str_to_int(String.valueOf(view.getTag()));

        if(which == DialogInterface.BUTTON_POSITIVE){
            if(mTimeSetListener != null){
                mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            }
        }
        cancel();
    }
}
