/*
 * Builds a settings screen in code for a stillness alarm and keeps VibrateService running.
 * onCreate loads three stored integers into number fields, which it finds again by fixed view ids,
 * and then starts the service. Saving clamps and stores the fields, then stops and restarts the
 * service so it reloads them. Stopping ends the service and closes the screen. Preference keys and
 * defaults must match those the service reads.
 */
package com.example.vibrate5s;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private int thresholdSec, amplitude, intervalSec;
    private EditText thresholdInput, amplitudeInput, intervalInput;

    /**
     * Bounds v to the range min to max; e.g. clamp(1200, 1, 999) gives 999 and clamp(0, 1, 30)
     * gives 1.
     */
    private int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private void loadSettings() {
        thresholdSec = prefs.getInt("threshold_sec", 180);
        amplitude = prefs.getInt("amplitude", 255);
        intervalSec = prefs.getInt("interval_sec", 3);
    }

    private Button makeButton(String text, int id) {
        Button b = new Button(this);
        b.setText(text);
        b.setId(id);
        b.setTextSize(15);
        b.setTextColor(0xFFFFFFFF);
        // save按钮蓝色，stop按钮深灰
        int bgColor = (id == 1001) ? 0xFF1565C0 : 0xFF333233;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(24);
        b.setBackground(bg);
        b.setPadding(24, 12, 24, 12);
        // All buttons share one listener that dispatches on this id, so 1001 and 1002 must match
        // the ids checked in clickListener.
        b.setOnClickListener(clickListener);
        return b;
    }

    private void addViewFull(ViewGroup parent, View child) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 8);
        parent.addView(child, lp);
    }

    private TextView makeLabel(String text, float size) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(0xFFFFFFFF);
        return tv;
    }

    /**
     * Any parse failure, such as an empty field or a value beyond int range, yields defaultVal;
     * e.g. empty text with default 180 gives 180.
     */
    private int readInt(EditText et, int defaultVal) {
        try {
            return Integer.parseInt(et.getText().toString());
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Initialized with the instance, before onCreate runs, so makeButton never attaches a null
     * listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == 1001) saveAndRestart();
            else if (v.getId() == 1002) stopAndFinish();
        }
    };

    private LinearLayout makeInput(String label, int val, int id) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(14);
        tv.setTextColor(0xFFFFFFFF);
        ll.addView(tv);
        EditText et = new EditText(this);
        et.setText(String.valueOf(val));
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        et.setSingleLine(true);
        et.setTextSize(18); 
        et.setTextColor(0xFFFFFFFF);
        et.setGravity(Gravity.CENTER);
        et.setId(id);
        ll.addView(et);
        return ll;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        loadSettings();

        // 可滚动容器
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF000000);
        sv.setFillViewport(true);
        sv.setPadding(40, 30, 40, 30);
        
        // 主垂直布局
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        
        // 标题居中
        TextView title = makeLabel("别睡", 22);
        title.setGravity(Gravity.CENTER);
        addViewFull(rootLayout, title);
        
        // 说明
        addViewFull(rootLayout, makeLabel("静止超过设定时间后震动", 14));
        
        // 输入框
        addViewFull(rootLayout, makeInput("判定时间（秒，1-999）", thresholdSec, 2001));
        addViewFull(rootLayout, makeInput("震动强度（1-255）", amplitude, 2002));
        addViewFull(rootLayout, makeInput("震动间隔（秒，1-30）", intervalSec, 2003));
        
        // 按钮
        addViewFull(rootLayout, makeButton("保存并重启监测", 1001));
        addViewFull(rootLayout, makeButton("停止监测", 1002));
        
        sv.addView(rootLayout);
        setContentView(sv);
        
        // 获取输入框引用
        thresholdInput = findViewById(2001);
        amplitudeInput = findViewById(2002);
        intervalInput = findViewById(2003);
        
        // If the service is already running, this only delivers another start command and does not
        // make it reload its settings.
        startMonitor();
    }

    private void startMonitor() {
        startForegroundService(new Intent(this, VibrateService.class));
    }

    private void stopMonitor() {
        stopService(new Intent(this, VibrateService.class));
    }

    /**
     * Unparsable fields fall back to the defaults, then each value is clamped to its labelled
     * range before all three are written in one edit; e.g. an interval of 45 is stored as 30.
     */
    public void saveSettings() {
        thresholdSec = clamp(readInt(thresholdInput, 180), 1, 999);
        amplitude = clamp(readInt(amplitudeInput, 255), 1, 255);
        intervalSec = clamp(readInt(intervalInput, 3), 1, 30);
        prefs.edit()
            .putInt("threshold_sec", thresholdSec)
            .putInt("amplitude", amplitude)
            .putInt("interval_sec", intervalSec)
            .apply();
    }

    /** 保存并重启监测 */
    public void saveAndRestart() {
        saveSettings();
        // The service reads settings only in its onCreate, so it must be stopped before starting
        // again for a new instance to load the saved values.
        stopMonitor();
        startMonitor();
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
    }

    /** 停止监测并退出 */
    public void stopAndFinish() {
        stopMonitor();
        // Finishing after stopping leaves neither the screen nor the monitor running.
        finish();
    }
}
