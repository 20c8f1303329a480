/*
 * Shows a full-screen digital clock built from digit images, with an optional date, weekday, AM/PM
 * mark, and a battery icon and set of controls that appear on touch. onResume reloads the display
 * options from the "SaveSate" preferences, registers the battery receiver and starts BackThread.
 * onPause saves the orientation flag, unregisters the receiver and sets isExit so the loop ends.
 * BackThread reads the clock every 50 ms on a worker thread and splits each value into decimal
 * digits held in its own fields. onProgressUpdate then maps those digits to drawables on the UI
 * thread, together with the ratio and statusOfCharge that the receiver fills in. A first touch
 * reveals the controls and the ad banner, and a delayed Handler message hides them again.
 */
package oops.tableclock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

/**
 * The activity owns every view and setting that BackThread reads, so the worker thread and the UI
 * thread share these fields without copying them.
 */
public class MainActivity extends Activity {

    /**
     * Built on the main thread in onCreate, so its messages are handled there and may touch views
     * directly.
     */
    private Handler mHandler;
    private AdView adview;
    private ImageView appm, colon, dayweek, setting, exitButton;
    private ImageView h1, h2, m1, m2, s1, s2, y1, y2, y3, y4, y5, y6, y7, y8, y9, y10;
    private ImageView rotate, battery;
    private LinearLayout layout, batterylayout, rotatelayout, seticonlayout;
    /**
     * Each array holds drawable resource ids, and onProgressUpdate indexes them with digit values
     * or status codes, never with raw time values.
     */
    private int[] number, ampms, colons, dayofweeks, chargebattery, dischargebattery;
    /**
     * mControlsShown is true from the first touch until message 0 hides the controls.
     * oneTimeShowDate makes sure the date slots are blanked only once per resume when the date is
     * off.
     */
    private boolean is24, isdate, isGaro, isusedayofweek, oneTimeShowDate, mControlsShown = false;
    /**
     * dateFormat picks the date order (1, 2, or anything else). statusOfCharge is 1 while charging
     * or full and 2 otherwise, and stays 0 until the first battery broadcast. ratio is the battery
     * level in percent.
     */
    private int dateFormat, statusOfCharge, ratio;
    /**
     * Colour string read from preferences in onResume and passed to Color.parseColor, so it must
     * have a form such as "#FFFFFF".
     */
    private String color;
    /**
     * Volatile so that the worker loop sees the write made by stopThread on the UI thread and
     * leaves its while loop.
     */
    volatile boolean isExit;

    /**
     * Registered in onResume and unregistered in onPause. Of the actions in that filter, only
     * ACTION_BATTERY_CHANGED updates any state, and the others are received and ignored.
     */
    BroadcastReceiver mBRBattery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                onBatteryChanged(intent);
            }
        }

        // Writes ratio and statusOfCharge, which are shown at the next 50 ms tick while the
        // controls are visible. If the extras report no battery present, the previous values are
        // kept.
        public void onBatteryChanged(Intent intent) {
            if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) return;

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Defaults of 100 for the scale and 0 for the level make a missing extra read as 0
            // percent rather than as some other value.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            // Scales the raw level to a percentage with integer division, so it rounds down, e.g.
            // level 45 on scale 50 gives 4500 / 50 = 90.
            ratio = (level * 100) / scale;

            // Collapses the battery status into two states: CHARGING and FULL give 1, which picks
            // the charge icons. Every other status gives 2, which picks the discharge icons.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    statusOfCharge = 1;
                    //Plugged in.
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    statusOfCharge = 2;
                    //There is no charging.
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    statusOfCharge = 2;
                    //unplugged
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    statusOfCharge = 1;
                    //a full charge
                    break;
                default:
                    statusOfCharge = 2;
                    //There is no charging.
                    break;
            }
        }
    };
    /**
     * Starts the Mobile Ads SDK with the given app id and loads one banner into the adView from
     * the layout. It has to run after setContentView, because it looks that view up.
     */
    void comeOnAdmob() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adview = findViewById(R.id.adView);
        adview.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Hides the navigation and status bars in immersive mode while keeping the layout stable. It
     * runs on every resume and on the touch that reveals the controls.
     */
    private void hideNavigationBar() {
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen and keep-screen-on flags make the activity behave as an always-on table
        // clock.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each array is indexed by the value it shows. number[d] is the image for digit d, so
        // every digit index passed in must be 0..9. ampms is 0 for AM and 1 for PM. colons is 0
        // for the colon and 1 for blank.
        number = new int[]{R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four, R.drawable.five, R.drawable.six, R.drawable.seven, R.drawable.eight, R.drawable.nine};
        ampms = new int[]{R.drawable.am, R.drawable.pm};
        colons = new int[]{R.drawable.colon, R.drawable.empty};
        dayofweeks = new int[]{R.drawable.sun, R.drawable.mon, R.drawable.tue, R.drawable.wed, R.drawable.thu, R.drawable.fri, R.drawable.sat};
        chargebattery = new int[]{R.drawable.charge100, R.drawable.charge1, R.drawable.charge2, R.drawable.charge3, R.drawable.charge4, R.drawable.charge5};
        dischargebattery = new int[]{R.drawable.discharge100, R.drawable.discharge1, R.drawable.discharge2, R.drawable.discharge3, R.drawable.discharge4, R.drawable.discharge5};

        y1 = findViewById(R.id.y1);
        y2 = findViewById(R.id.y2);
        y3 = findViewById(R.id.y3);
        y4 = findViewById(R.id.y4);
        y5 = findViewById(R.id.y5);
        y6 = findViewById(R.id.y6);
        y7 = findViewById(R.id.y7);
        y8 = findViewById(R.id.y8);
        y9 = findViewById(R.id.y9);
        y10 = findViewById(R.id.y10);
        appm = findViewById(R.id.appm);
        h1 = findViewById(R.id.h1);
        h2 = findViewById(R.id.h2);
        colon = findViewById(R.id.colon);
        m1 = findViewById(R.id.m1);
        m2 = findViewById(R.id.m2);
        s1 = findViewById(R.id.s1);
        s2 = findViewById(R.id.s2);
        dayweek = findViewById(R.id.dayofweek);
        layout = findViewById(R.id.mainlayout);
        batterylayout = findViewById(R.id.batterylayout);
        rotatelayout = findViewById(R.id.rotatelayout);
        seticonlayout = findViewById(R.id.seticonlayout);

        // Only the orientation flag is read here. The other options are read again in onResume, so
        // that changes made in the setting screen take effect when the user returns.
        SharedPreferences pref = getSharedPreferences("SaveSate", Activity.MODE_PRIVATE);
        isGaro = pref.getBoolean("isgaro", false);

        rotate = findViewById(R.id.rotate);
        // Flips isGaro and requests the matching orientation. The new value reaches disk only in
        // onPause, which then lets onCreate restore it if the activity is recreated by the
        // rotation.
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGaro) {
                    isGaro = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    isGaro = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

        // Applies the saved orientation at start-up. true means landscape and false means
        // portrait, the same mapping the rotate button uses.
        if (isGaro) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setting = findViewById(R.id.seticon);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the activity class named setting, whose options are picked up by onResume
                // on return.
                Intent intent = new Intent(MainActivity.this, setting.class);
                startActivity(intent);
            }
        });

        battery = findViewById(R.id.battery);
        exitButton = findViewById(R.id.exit);
        // Exit simply finishes the activity, which runs onPause and so ends the worker loop.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        batterylayout.setBackgroundColor(Color.parseColor("#000000"));
        rotatelayout.setBackgroundColor(Color.parseColor("#000000"));
        seticonlayout.setBackgroundColor(Color.parseColor("#000000"));
        // Controls start hidden with black backgrounds and mControlsShown false, which matches the
        // state the handler returns to after a touch.
        battery.setVisibility(View.INVISIBLE);
        setting.setVisibility(View.INVISIBLE);
        rotate.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.INVISIBLE);

        // The ad is loaded at once but kept invisible until the first touch shows it along with
        // the controls.
        comeOnAdmob();
        adview.setVisibility(View.INVISIBLE);

        // Only message 0 is acted on: onTouchEvent posts it 6 seconds after showing the controls.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // Clearing mControlsShown lets the next touch show the controls again. This
                    // branch restores the same hidden state that onCreate sets up.
                    mControlsShown = false;
                    batterylayout.setBackgroundColor(Color.parseColor("#000000"));
                    rotatelayout.setBackgroundColor(Color.parseColor("#000000"));
                    seticonlayout.setBackgroundColor(Color.parseColor("#000000"));
                    battery.setVisibility(View.INVISIBLE);
                    setting.setVisibility(View.INVISIBLE);
                    rotate.setVisibility(View.INVISIBLE);
                    adview.setVisibility(View.INVISIBLE);
                    exitButton.setVisibility(View.INVISIBLE);
                }
            }
        };

        // When the navigation bar comes back, the banner is removed from the layout with GONE. The
        // next touch that shows the controls sets it back to VISIBLE.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared SYSTEM_UI_FLAG_HIDE_NAVIGATION bit in the new visibility means the
                // navigation bar is showing again.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    if (adview != null) {
                        adview.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled, so one tap counts once rather than once for each move or up
        // event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!mControlsShown) {
                mControlsShown = true;
                // Hides the system bars again on the first tap, because a tap while immersive mode
                // is active can make them reappear.
                hideNavigationBar();
                battery.setVisibility(View.VISIBLE);
                setting.setVisibility(View.VISIBLE);
                rotate.setVisibility(View.VISIBLE);
                adview.setVisibility(View.VISIBLE);
                exitButton.setVisibility(View.VISIBLE);
                // color was set in onResume, which always runs before touch events reach the
                // activity, so parseColor gets the current preference value.
                batterylayout.setBackgroundColor(Color.parseColor(color));
                rotatelayout.setBackgroundColor(Color.parseColor(color));
                seticonlayout.setBackgroundColor(Color.parseColor(color));
                // Message 0 hides the controls again after 6 seconds. A touch while mControlsShown
                // is set does nothing, so the timer is not restarted and the controls hide 6
                // seconds after the first touch.
                mHandler.sendEmptyMessageDelayed(0, 6000);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Resets isExit before starting a new BackThread, otherwise the new loop would exit at once
     * after a pause.
     */
    void startThread() {
        isExit = false;
        // Runs doInBackground off the UI thread, while onProgressUpdate runs on the UI thread
        // after each publishProgress.
        new BackThread().execute();
    }

    /**
     * Only sets the flag: the loop finishes its current pass, including up to 50 ms of sleep,
     * before it returns.
     */
    void stopThread() {
        isExit = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Frees the banner before the activity is torn down. The null check covers the case where
     * onCreate did not reach comeOnAdmob.
     */
    @Override
    public void onDestroy() {
        if (adview != null) {
            adview.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reloads every display option from preferences, then registers the receiver and starts the
     * loop, so that BackThread sees the new values on its first tick.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideNavigationBar();
        if (adview != null) {
            adview.resume();
        }
        // Cleared so that, when the date is off, the first tick after resume blanks the ten date
        // slots once.
        oneTimeShowDate = false;
        SharedPreferences pref = getSharedPreferences("SaveSate", Activity.MODE_PRIVATE);
        // Date order is 1 by default, which gives the year.month.day layout in onProgressUpdate.
        dateFormat = pref.getInt("unitofmeasurement", 1);
        color = pref.getString("color", "#FFFFFF");
        is24 = pref.getBoolean("isuse24", false);
        isdate = pref.getBoolean("isusedate", false);
        isusedayofweek = pref.getBoolean("isusedayofweek", true);
        // The main background takes the chosen colour, and the control strips take the same colour
        // only while they are shown.
        layout.setBackgroundColor(Color.parseColor(color));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state straight away, without waiting for the next change.
        registerReceiver(mBRBattery, filter);
        // Starts the loop last, after all the settings it reads are loaded.
        startThread();
    }

    /**
     * Must undo what onResume did. Each onResume registers the receiver, and each onPause has to
     * unregister it, because unregistering a receiver that is not registered throws.
     */
    @Override
    public void onPause() {
        if (adview != null) {
            adview.pause();
        }
        super.onPause();
        // Saves the orientation here because the rotate button changes isGaro only in memory.
        SharedPreferences pref = getSharedPreferences("SaveSate", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isgaro", isGaro);
        editor.apply();
        unregisterReceiver(mBRBattery);
        stopThread();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Back finishes the activity directly, and the key is then still passed to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The worker loop keeps the current time split into single digits in its fields. It polls
     * every 50 ms until isExit is set and hands each reading to onProgressUpdate.
     */
    class BackThread extends AsyncTask<Void, Integer, Void> {
        /**
         * Raw calendar values, written on the worker thread and read by onProgressUpdate on the UI
         * thread for the weekday, AM/PM and colon.
         */
        int year, month, day, dayofweek, am_pm, hour, min, sec;
        /**
         * Digit fields start at 0 and keep their last values between ticks. The year digits change
         * only while the date option is on.
         */
        int year1000 = 0, year100 = 0, year10 = 0, year1 = 0;
        int month10 = 0, month1 = 0;
        int day10 = 0, day1 = 0;
        int hour10 = 0, hour1 = 0;
        int min10 = 0, min1 = 0;
        int sec10 = 0, sec1 = 0;
        int whatampm = 0;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!isExit) {
                // A fresh Calendar on each pass reads the current time in the default time zone.
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                // Calendar months start at 0, so the +1 gives 1..12 for display, e.g. March is 2 +
                // 1 = 3.
                month = c.get(Calendar.MONTH) + 1;
                day = c.get(Calendar.DAY_OF_MONTH);
                dayofweek = c.get(Calendar.DAY_OF_WEEK);
                am_pm = c.get(Calendar.AM_PM);
                // HOUR_OF_DAY gives 0..23. The 12-hour form is worked out below, instead of using
                // Calendar.HOUR, which gives 0 for noon and midnight.
                hour = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                // Date digits are only worked out when the date is shown, and onProgressUpdate
                // reads them under the same flag.
                if (isdate) {
                    // There are only four year slots, so any year of 10000 or more is shown as
                    // 9999.
                    if (year >= 10000) {
                        year1000 = 9;
                        year100 = 9;
                        year10 = 9;
                        year1 = 9;
                    } else if (year >= 1000) {
                        // Peels off one place at a time, reusing year as the remainder, e.g. 2024
                        // gives 2, then 24 gives 0, then 2 and 4.
                        year1000 = year / 1000;
                        year = year - (year1000 * 1000);
                        year100 = year / 100;
                        year = year - (year100 * 100);
                        year10 = year / 10;
                        year1 = year % 10;
                    } else if (year >= 100) {
                        year1000 = 0;
                        year100 = year / 100;
                        year = year - (year100 * 100);
                        year10 = year / 10;
                        year1 = year % 10;
                    } else if (year >= 10) {
                        year1000 = 0;
                        year100 = 0;
                        year10 = year / 10;
                        year1 = year % 10;
                    } else if (year > 0) {
                        year1000 = 0;
                        year100 = 0;
                        year10 = 0;
                        year1 = year;
                    }
                    // Splits the month into tens and units, e.g. 11 gives 1 and 1, 7 gives 0 and
                    // 7, so both slots always get an index from 0 to 9.
                    if (month >= 10) {
                        month10 = month / 10;
                        month1 = month % 10;
                    } else {
                        month10 = 0;
                        month1 = month;
                    }
                    if (day >= 10) {
                        day10 = day / 10;
                        day1 = day % 10;
                    } else {
                        day10 = 0;
                        day1 = day;
                    }
                }
                // In 24-hour mode the hour is split as it stands, e.g. 17 gives 1 and 7, 0 gives 0
                // and 0.
                if (is24) {
                    if (hour >= 10) {
                        hour10 = hour / 10;
                        hour1 = hour % 10;
                    } else {
                        hour10 = 0;
                        hour1 = hour;
                    }
                } else {
                    int hour12;
                    // Converts to 12-hour form: 13..23 become 1..11, 12 stays 12 and 0 becomes 12.
                    if (hour > 12) {
                        hour12 = hour % 12;
                    } else hour12 = hour == 0 ? 12 : hour;
                    // After conversion the hour is 1..12, e.g. 12 gives 1 and 2, 9 gives 0 and 9.
                    if (hour12 >= 10) {
                        hour10 = hour12 / 10;
                        hour1 = hour12 % 10;
                    } else {
                        hour10 = 0;
                        hour1 = hour12;
                    }
                }

                // Minutes are 0..59, e.g. 45 gives 4 and 5.
                if (min >= 10) {
                    min10 = min / 10;
                    min1 = min % 10;
                } else {
                    min10 = 0;
                    min1 = min;
                }

                // Seconds from Calendar are 0..59, so dividing gives the tens digit and the
                // remainder gives the units, e.g. 5 gives 0 and 5.
                if (sec >= 0) {
                    sec10 = sec / 10;
                    sec1 = sec % 10;
                } else {
                    sec10 = 0;
                    sec1 = sec;
                }

                // Queues a call to onProgressUpdate on the UI thread. That call reads these fields
                // directly, since no values are passed along.
                publishProgress();

                try {
                    // A 50 ms poll gives about 20 updates a second, so the display changes within
                    // 50 ms of each new second.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread and redraws every slot on each tick, mapping the digit fields to
         * drawables through the arrays set up in onCreate.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The battery icon is refreshed only while the controls are shown, since the handler
            // hides it the rest of the time. statusOfCharge 0 and 2 both use the discharge set.
            if (mControlsShown) {
                if (statusOfCharge == 1) {
                    // Picks an icon index by percentage band: 100 gives 0, 90..99 gives 1, 75..89
                    // gives 2, 50..74 gives 3, 15..49 gives 4, below 15 gives 5. For example,
                    // ratio 60 gives index 3.
                    if (ratio == 100) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(chargebattery[0]);
                    } else if (ratio >= 90) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(chargebattery[1]);
                    } else if (ratio >= 75) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(chargebattery[2]);
                    } else if (ratio >= 50) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(chargebattery[3]);
                    } else if (ratio >= 15) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(chargebattery[4]);
                    } else {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(chargebattery[5]);
                    }
                } else {
                    // Same percentage bands as above, using the discharge icons.
                    if (ratio == 100) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(dischargebattery[0]);
                    } else if (ratio >= 90) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(dischargebattery[1]);
                    } else if (ratio >= 75) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(dischargebattery[2]);
                    } else if (ratio >= 50) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(dischargebattery[3]);
                    } else if (ratio >= 15) {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(dischargebattery[4]);
                    } else {
                        battery.setVisibility(View.VISIBLE);
                        battery.setImageResource(dischargebattery[5]);
                    }
                }
            }

            if (isdate) {
                // The ten slots take eight digits and two dots, and dateFormat only changes their
                // order. 1 is year.month.day, 2 is month.day.year, and any other value is
                // day.month.year.
                if (dateFormat == 1) {
                    //yyyymmdd
                    y1.setVisibility(View.VISIBLE);
                    y1.setImageResource(number[year1000]);
                    y2.setVisibility(View.VISIBLE);
                    y2.setImageResource(number[year100]);
                    y3.setVisibility(View.VISIBLE);
                    y3.setImageResource(number[year10]);
                    y4.setVisibility(View.VISIBLE);
                    y4.setImageResource(number[year1]);
                    y5.setVisibility(View.VISIBLE);
                    y5.setImageResource(R.drawable.dot);
                    y6.setVisibility(View.VISIBLE);
                    y6.setImageResource(number[month10]);
                    y7.setVisibility(View.VISIBLE);
                    y7.setImageResource(number[month1]);
                    y8.setVisibility(View.VISIBLE);
                    y8.setImageResource(R.drawable.dot);
                    y9.setVisibility(View.VISIBLE);
                    y9.setImageResource(number[day10]);
                    y10.setVisibility(View.VISIBLE);
                    y10.setImageResource(number[day1]);
                } else if (dateFormat == 2) {
                    //mmddyyyy
                    y1.setVisibility(View.VISIBLE);
                    y1.setImageResource(number[month10]);
                    y2.setVisibility(View.VISIBLE);
                    y2.setImageResource(number[month1]);
                    y3.setVisibility(View.VISIBLE);
                    y3.setImageResource(R.drawable.dot);
                    y4.setVisibility(View.VISIBLE);
                    y4.setImageResource(number[day10]);
                    y5.setVisibility(View.VISIBLE);
                    y5.setImageResource(number[day1]);
                    y6.setVisibility(View.VISIBLE);
                    y6.setImageResource(R.drawable.dot);
                    y7.setVisibility(View.VISIBLE);
                    y7.setImageResource(number[year1000]);
                    y8.setVisibility(View.VISIBLE);
                    y8.setImageResource(number[year100]);
                    y9.setVisibility(View.VISIBLE);
                    y9.setImageResource(number[year10]);
                    y10.setVisibility(View.VISIBLE);
                    y10.setImageResource(number[year1]);
                } else {
                    //ddmmyyyy
                    y1.setVisibility(View.VISIBLE);
                    y1.setImageResource(number[day10]);
                    y2.setVisibility(View.VISIBLE);
                    y2.setImageResource(number[day1]);
                    y3.setVisibility(View.VISIBLE);
                    y3.setImageResource(R.drawable.dot);
                    y4.setVisibility(View.VISIBLE);
                    y4.setImageResource(number[month10]);
                    y5.setVisibility(View.VISIBLE);
                    y5.setImageResource(number[month1]);
                    y6.setVisibility(View.VISIBLE);
                    y6.setImageResource(R.drawable.dot);
                    y7.setVisibility(View.VISIBLE);
                    y7.setImageResource(number[year1000]);
                    y8.setVisibility(View.VISIBLE);
                    y8.setImageResource(number[year100]);
                    y9.setVisibility(View.VISIBLE);
                    y9.setImageResource(number[year10]);
                    y10.setVisibility(View.VISIBLE);
                    y10.setImageResource(number[year1]);
                }
            } else {
                // With the date off, the slots are set to blank images once per resume instead of
                // on every tick.
                if (!oneTimeShowDate) {
                    oneTimeShowDate = true;
                    y1.setVisibility(View.VISIBLE);
                    y1.setImageResource(R.drawable.empty);
                    y2.setVisibility(View.VISIBLE);
                    y2.setImageResource(R.drawable.empty);
                    y3.setVisibility(View.VISIBLE);
                    y3.setImageResource(R.drawable.empty);
                    y4.setVisibility(View.VISIBLE);
                    y4.setImageResource(R.drawable.empty);
                    y5.setVisibility(View.VISIBLE);
                    y5.setImageResource(R.drawable.empty);
                    y6.setVisibility(View.VISIBLE);
                    y6.setImageResource(R.drawable.empty);
                    y7.setVisibility(View.VISIBLE);
                    y7.setImageResource(R.drawable.empty);
                    y8.setVisibility(View.VISIBLE);
                    y8.setImageResource(R.drawable.empty);
                    y9.setVisibility(View.VISIBLE);
                    y9.setImageResource(R.drawable.empty);
                    y10.setVisibility(View.VISIBLE);
                    y10.setImageResource(R.drawable.empty);
                }
            }

            if (isusedayofweek) {
                dayweek.setVisibility(View.VISIBLE);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 lines it
                // up with dayofweeks, which starts at sun.
                dayweek.setImageResource(dayofweeks[dayofweek - 1]);
            } else {
                dayweek.setVisibility(View.VISIBLE);
                dayweek.setImageResource(R.drawable.empty);
            }

            // Calendar.AM_PM is 0 for AM and 1 for PM, which matches the ampms order.
            if (am_pm == Calendar.AM) {
                whatampm = 0;
            } else {
                whatampm = 1;
            }
            // blink the colon: shown on odd seconds, blank on even ones
            int mycolon = 1;
            if (sec % 2 != 0) {
                mycolon = 0;
            }

            // The AM/PM slot stays in the layout in 24-hour mode but shows a blank image.
            if (is24) {
                appm.setVisibility(View.VISIBLE);
                appm.setImageResource(R.drawable.empty);
            } else {
                appm.setVisibility(View.VISIBLE);
                appm.setImageResource(ampms[whatampm]);
            }

            // Every digit field holds a single decimal digit here, so each number[] lookup stays
            // within 0..9.
            h1.setVisibility(View.VISIBLE);
            h1.setImageResource(number[hour10]);
            h2.setVisibility(View.VISIBLE);
            h2.setImageResource(number[hour1]);
            colon.setVisibility(View.VISIBLE);
            colon.setImageResource(colons[mycolon]);
            m1.setVisibility(View.VISIBLE);
            m1.setImageResource(number[min10]);
            m2.setVisibility(View.VISIBLE);
            m2.setImageResource(number[min1]);
            s1.setVisibility(View.VISIBLE);
            s1.setImageResource(number[sec10]);
            s2.setVisibility(View.VISIBLE);
            s2.setImageResource(number[sec1]);
        }

        /**
         * Left empty: the loop ends only through isExit, and its result is not used.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
