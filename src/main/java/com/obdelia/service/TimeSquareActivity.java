/*
 * Shows a date picker set to today. On the first change, it broadcasts the picked day's midnight
 * in milliseconds and closes. The FromTag extra selects the action: "start" sends start_time_back,
 * and any other value, or none, sends end_time_back.
 */
package com.obdelia.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picks a day for TongjiActivity. FromTag "start" or "end" says which label the pick is for; the
 * day's milliseconds come back by broadcast.
 */
public class TimeSquareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_square);
        final String fromTag = getIntent().getStringExtra("FromTag");
        Calendar today = Calendar.getInstance();
        DatePicker dp_date = findViewById(R.id.dp_date);
        // The listener only fires on a change, so leaving today as it is sends nothing.
        dp_date.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // clear drops the current time of day, so after set the result is the
                        // picked day at 00:00:00.000 local time.
                        picked.clear();
                        picked.set(year, monthOfYear, dayOfMonth);
                        Intent intent = new Intent("start".equals(fromTag) ? "start_time_back" : "end_time_back");
                        // Sent as a decimal string, so a receiver has to parse it back into a
                        // long.
                        intent.putExtra("time", String.valueOf(picked.getTimeInMillis()));
                        sendBroadcast(intent);
                        finish();
                    }
                });
    }
}
