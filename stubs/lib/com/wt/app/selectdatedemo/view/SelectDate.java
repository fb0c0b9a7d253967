/*
 * The pickers start at the fields of start in the default time zone. withTime is ignored, so the
 * time picker is always shown. OK dismisses first and then reports. The month is shifted up from
 * the picker's zero-based value, so March gives "03". Closing the popup any other way reports
 * nothing.
 */
package com.wt.app.selectdatedemo.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in (stubs/) for the SelectDate date picker library, which no registry serves: a popup with
 * the platform's date picker, a 24-hour time picker and an OK button that hands the choice on as
 * zero-padded strings ("2027", "03", "09", "08", "05"). The app always asks for the time too. They scroll,
 * as they are taller than a phone's screen.
 */
public class SelectDate extends PopupWindow {

    public interface OnDateClickListener {
        void onClick(String year, String month, String day, String hour, String minute);
    }

    private OnDateClickListener listener;

    public SelectDate(Context context, boolean withTime, Date start) {
        super(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        final DatePicker datePicker = new DatePicker(context);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        layout.addView(datePicker);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        layout.addView(timePicker);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(String.valueOf(datePicker.getYear()), twoDigits(datePicker.getMonth() + 1),
                            twoDigits(datePicker.getDayOfMonth()), twoDigits(timePicker.getCurrentHour()),
                            twoDigits(timePicker.getCurrentMinute()));
                }
            }
        });
        layout.addView(ok);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        setContentView(scroll);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
    }

    private static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    public void setDateClickListener(OnDateClickListener listener) {
        this.listener = listener;
    }
}
