/*
 * Checks the clock and settings activities through their views: the drawable in each image slot,
 * background colours, visibility, orientation and window flags. A test writes its settings to the
 * "SaveSate" preferences before starting an activity. It fakes the local time through at by
 * replacing the default time zone, then calls run so that sampling and posted updates land before
 * it asserts. tearDown destroys the clock and restores the zone. Tests also call it midway to
 * restart with new settings, and it can run twice because it clears the field.
 */
package oops.tableclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TableClockTest {
    /**
     * Indexed by digit value, so NUM[d] is the drawable expected for digit d.
     */
    static final int[] NUM = {R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four,
            R.drawable.five, R.drawable.six, R.drawable.seven, R.drawable.eight, R.drawable.nine};
    /**
     * The ten date slots from left to right: four year digits, two month or day digits, and two
     * dots, placed according to the format.
     */
    static final int[] DATE = {R.id.y1, R.id.y2, R.id.y3, R.id.y4, R.id.y5, R.id.y6, R.id.y7, R.id.y8, R.id.y9, R.id.y10};
    /**
     * Views that a touch shows and that the timeout hides again.
     */
    static final int[] CONTROLS = {R.id.battery, R.id.seticon, R.id.rotate, R.id.exit, R.id.adView};
    /**
     * Captured per test instance, before at replaces the default, so that tearDown can put back
     * the real zone.
     */
    final TimeZone zone = TimeZone.getDefault();
    ActivityController<MainActivity> clock;

    @After
    public void tearDown() {
        // Clearing the field makes a second call a no-op, because tests call tearDown themselves
        // and JUnit calls it again afterwards.
        if (clock != null) clock.pause().stop().destroy();
        clock = null;
        TimeZone.setDefault(zone);
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SaveSate", Activity.MODE_PRIVATE);
    }

    /** Sets the local time to h:m:s, by the default time zone; the seconds run on from there. */
    static void at(int h, int m, int s) {
        // The offset is chosen so that local time equals h:m:s.000 at this moment. Example: for
        // 0:05:03 (303000 ms) with UTC at 06:00 (21600000 ms), 303000 − 21600000 floor-mod a day
        // gives 65103000. That is at least half a day, so it becomes −21297000, about −5:54:57.
        // Keeping the offset within half a day also keeps the int cast exact. Because the offset
        // is exact to the millisecond, the short wait in run stays inside the same second, which
        // keeps the odd or even second the tests rely on.
        long day = 86400000L, off = Math.floorMod(((h * 60 + m) * 60 + s) * 1000L - System.currentTimeMillis(), day);
        // SimpleTimeZone with only a raw offset has no daylight saving, so the offset never shifts
        // during a test.
        TimeZone.setDefault(new SimpleTimeZone((int) (off >= day / 2 ? off - day : off), "clock"));
    }

    /** Starts the clock as the phone does and lets it run at h:m:s. */
    MainActivity start(int h, int m, int s) {
        // The activity starts at the real time. The jump to h:m:s happens afterwards and only
        // appears after run.
        clock = Robolectric.buildActivity(MainActivity.class).setup();
        at(h, m, s);
        run();
        return clock.get();
    }

    /** Lets BackThread sample the clock and its updates reach the views. */
    static void run() {
        try {
            // This is a real wall-clock wait, which Robolectric's idle cannot replace, so that the
            // other thread has time to sample the changed time.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            // run declares no checked exceptions, so an interrupt fails the test instead of
            // letting it go on unsynchronised.
            throw new AssertionError(e);
        }
        // Runs the messages posted to the main thread, which is where the views actually change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable resources that the given image views show. */
    int[] shown(int... ids) {
        int[] res = new int[ids.length];
        // Any id that is not an ImageView throws ClassCastException here.
        for (int i = 0; i < ids.length; i++)
            res[i] = shadowOf(((ImageView) clock.get().findViewById(ids[i])).getDrawable()).getCreatedFromResId();
        return res;
    }

    static int background(View v) {
        // Works only for plain colour backgrounds; any other drawable fails the cast.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static void touch(Activity a) {
        // Only a down event is sent, and it goes through the activity's dispatch, so the
        // activity's own touch handling sees it.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 250, 0));
    }

    static void battery(int status, int level, int scale) {
        // A plain broadcast carrying the extras of the battery-changed intent; the run that
        // follows lets the registered receiver get it and update the icon.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        run();
    }

    // Job 1: the digits show the time in 12-hour form with PM and the colon on an odd second,
    // and stop following the clock once it is paused.
    @Test
    public void showsTheTimeAndStopsOnPause() {
        start(15, 30, 1);
        // 15:30:01 gives PM, 0 and 3 for the padded hour, a colon because the second is odd, then
        // 3 0 and 0 1.
        assertArrayEquals(new int[]{R.drawable.pm, NUM[0], NUM[3], R.drawable.colon, NUM[3], NUM[0], NUM[0], NUM[1]},
                shown(R.id.appm, R.id.h1, R.id.h2, R.id.colon, R.id.m1, R.id.m2, R.id.s1, R.id.s2));
        clock.pause();
        at(18, 45, 0);
        run();
        // The hour digit still reads 3 after the jump to 18:45, so a paused clock does not update.
        assertEquals(NUM[3], shown(R.id.h2)[0]);
        // Resuming here means the pause in tearDown follows a resumed activity.
        clock.resume();
    }

    // The hour rules: AM in 12-hour form, 12 stays 12 with PM, midnight's hour shows as 12 AM,
    // 24-hour form with a blank AM/PM slot, and the colon blank on an even second.
    @Test
    public void hourFormsAndColon() {
        start(9, 5, 3);
        assertArrayEquals(new int[]{R.drawable.am, NUM[0], NUM[9]}, shown(R.id.appm, R.id.h1, R.id.h2));
        tearDown();
        start(12, 5, 3);
        assertArrayEquals(new int[]{R.drawable.pm, NUM[1], NUM[2]}, shown(R.id.appm, R.id.h1, R.id.h2));
        tearDown();
        start(0, 5, 3);
        // Hour 0 shows as 1 2 with AM, the same digits as noon but with the other marker.
        assertArrayEquals(new int[]{R.drawable.am, NUM[1], NUM[2]}, shown(R.id.appm, R.id.h1, R.id.h2));
        tearDown();
        // Written before start so the preference is already in place when the activity is created.
        prefs().edit().putBoolean("isuse24", true).commit();
        start(15, 30, 2);
        // 15:30:02: the 24-hour form gives 1 5, the AM/PM slot is blank, and the even second
        // blanks the colon.
        assertArrayEquals(new int[]{R.drawable.empty, NUM[1], NUM[5], R.drawable.empty},
                shown(R.id.appm, R.id.h1, R.id.h2, R.id.colon));
    }

    // Job 2 and its rules: the three date orders, and blank slots when the date is off.
    @Test
    public void dateOrdersAndBlankDate() {
        int e = R.drawable.empty, dot = R.drawable.dot;
        start(15, 30, 1);
        // With no date preference stored, every date slot is blank, so the date is off by default.
        assertArrayEquals(new int[]{e, e, e, e, e, e, e, e, e, e}, shown(DATE));
        for (int format = 1; format <= 3; format++) {
            tearDown();
            prefs().edit().putBoolean("isusedate", true).putInt("unitofmeasurement", format).commit();
            start(15, 30, 1);
            // Read after start so it uses the same faked zone; at 15:30 local time the date cannot
            // roll over during the test.
            Calendar c = Calendar.getInstance();
            int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
            // Splits a four-digit year into its digits; a month of 7 gives NUM[0] and NUM[7] by
            // the same /10 and %10 split.
            int[] year = {NUM[y / 1000], NUM[y / 100 % 10], NUM[y / 10 % 10], NUM[y % 10]};
            int[][] orders = {
                    {year[0], year[1], year[2], year[3], dot, NUM[mo / 10], NUM[mo % 10], dot, NUM[d / 10], NUM[d % 10]},
                    {NUM[mo / 10], NUM[mo % 10], dot, NUM[d / 10], NUM[d % 10], dot, year[0], year[1], year[2], year[3]},
                    {NUM[d / 10], NUM[d % 10], dot, NUM[mo / 10], NUM[mo % 10], dot, year[0], year[1], year[2], year[3]}};
            // orders[format − 1] maps formats 1, 2 and 3 to year-month-day, month-day-year and
            // day-month-year.
            assertArrayEquals("format " + format, orders[format - 1], shown(DATE));
        }
    }

    // Job 3: today's day image by default, blank when turned off.
    @Test
    public void dayOfWeek() {
        int[] days = {R.drawable.sun, R.drawable.mon, R.drawable.tue, R.drawable.wed, R.drawable.thu, R.drawable.fri, R.drawable.sat};
        start(15, 30, 1);
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes days starting at sun.
        assertEquals(days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], shown(R.id.dayofweek)[0]);
        tearDown();
        prefs().edit().putBoolean("isusedayofweek", false).commit();
        start(15, 30, 1);
        assertEquals(R.drawable.empty, shown(R.id.dayofweek)[0]);
    }

    // Job 4: the chosen colour fills the clock, and the control strips while they show.
    @Test
    public void colourFillsClockAndStrips() {
        prefs().edit().putString("color", "#FF0000").commit();
        MainActivity a = start(15, 30, 1);
        assertEquals(0xFFFF0000, background(a.findViewById(R.id.mainlayout)));
        // Before a touch, the strip keeps black instead of the chosen colour.
        assertEquals(0xFF000000, background(a.findViewById(R.id.rotatelayout)));
        touch(a);
        for (int id : new int[]{R.id.batterylayout, R.id.rotatelayout, R.id.seticonlayout})
            assertEquals(0xFFFF0000, background(a.findViewById(id)));
    }

    // Job 5: a touch shows the controls and the banner; they hide 6 seconds later.
    @Test
    public void touchShowsControlsForSixSeconds() {
        MainActivity a = start(15, 30, 1);
        touch(a);
        for (int id : CONTROLS) assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        // idleFor advances Robolectric's main-looper clock rather than waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertEquals(View.VISIBLE, a.findViewById(R.id.exit).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Together with the check at 5.9 s, this pins the hide delay to between 5.9 and 6.0
        // seconds after the touch. The views become INVISIBLE, not GONE.
        for (int id : CONTROLS) assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
    }

    // Job 6 and its rules: charging and full pick the charge set, the other statuses the
    // discharge set, by the thresholds 100, 90, 75, 50 and 15 percent.
    @Test
    public void batteryIcons() {
        touch(start(15, 30, 1));
        // The icon follows level/scale, not the raw level: 45/50 is 90 percent and picks charge1.
        // Each threshold is inclusive at its lower end: 89 gives charge2, 75 gives discharge2 and
        // 74 gives discharge3. UNKNOWN and NOT_CHARGING use the discharge set. Only 100 percent
        // reaches discharge100, while 99 gives discharge1.
        Object[][] cases = {
                {BatteryManager.BATTERY_STATUS_CHARGING, 45, 50, R.drawable.charge1},
                {BatteryManager.BATTERY_STATUS_FULL, 100, 100, R.drawable.charge100},
                {BatteryManager.BATTERY_STATUS_CHARGING, 89, 100, R.drawable.charge2},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 75, 100, R.drawable.discharge2},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 74, 100, R.drawable.discharge3},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, 50, 100, R.drawable.discharge3},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 15, 100, R.drawable.discharge4},
                {BatteryManager.BATTERY_STATUS_CHARGING, 14, 100, R.drawable.charge5},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 99, 100, R.drawable.discharge1},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 100, 100, R.drawable.discharge100}};
        for (Object[] c : cases) {
            // Each broadcast replaces the previous state, so the order of the cases does not
            // matter to any single result.
            battery((int) c[0], (int) c[1], (int) c[2]);
            assertEquals("status " + c[0] + " at " + c[1] + "/" + c[2], (int) c[3], shown(R.id.battery)[0]);
        }
    }

    // Job 7: rotate flips the orientation, and the choice holds at the next start.
    @Test
    public void rotateIsKeptForTheNextStart() {
        MainActivity a = start(15, 30, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        touch(a);
        a.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        tearDown();
        // Preferences survive tearDown within a test, so the new activity reads back the landscape
        // choice.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start(15, 30, 1).getRequestedOrientation());
    }

    // Jobs 8 and 9: the settings control opens the settings screen; exit and Back close the clock.
    @Test
    public void settingsExitAndBack() {
        MainActivity a = start(15, 30, 1);
        touch(a);
        a.findViewById(R.id.seticon).performClick();
        // Robolectric records the intent instead of starting the activity, so only its target
        // class is checked.
        assertEquals(setting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.exit).performClick();
        assertTrue(a.isFinishing());
        tearDown();
        a = start(15, 30, 1);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    // Job 10: full screen, immersive, screen kept on.
    @Test
    public void fullScreenImmersiveAndKeptOn() {
        MainActivity a = start(15, 30, 1);
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        // Only these two flags are masked, so other UI visibility bits may be set without failing.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE,
                ui & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE));
    }

    ActivityController<setting> settings() {
        // Each call builds a new settings activity, so every read below sees the preferences as
        // they are at that moment.
        return Robolectric.buildActivity(setting.class).setup();
    }

    // Job 11: the settings screen opens on the first-run defaults, then on what was saved; a
    // stored format outside 1 to 3 leaves no button checked.
    @Test
    public void settingsShowSavedValues() {
        setting s = settings().get();
        assertEquals(R.id.mode1, ((RadioGroup) s.findViewById(R.id.whatmode)).getCheckedRadioButtonId());
        // The three checks are 24-hour, date and day of week; the defaults match the clock's,
        // where only the day of week shows.
        assertArrayEquals(new boolean[]{false, false, true}, checks(s));
        assertEquals(0xFFFFFFFF, background(s.findViewById(R.id.yourcolor)));
        prefs().edit().putInt("unitofmeasurement", 2).putString("color", "#AC2B16").putBoolean("isuse24", true)
                .putBoolean("isusedate", true).putBoolean("isusedayofweek", false).commit();
        s = settings().get();
        assertEquals(R.id.mode2, ((RadioGroup) s.findViewById(R.id.whatmode)).getCheckedRadioButtonId());
        assertArrayEquals(new boolean[]{true, true, false}, checks(s));
        assertEquals(0xFFAC2B16, background(s.findViewById(R.id.yourcolor)));
        prefs().edit().putInt("unitofmeasurement", 7).commit();
        // RadioGroup reports −1 when no button is checked, which is what an unknown format 7
        // leaves.
        assertEquals(-1, ((RadioGroup) settings().get().findViewById(R.id.whatmode)).getCheckedRadioButtonId());
    }

    static boolean[] checks(setting s) {
        return new boolean[]{((CheckBox) s.findViewById(R.id.use24)).isChecked(),
                ((CheckBox) s.findViewById(R.id.usedate)).isChecked(), ((CheckBox) s.findViewById(R.id.usedayofweek)).isChecked()};
    }

    /** Opens the colour picker and taps the colour at the given grid position. */
    static Dialog pick(setting s, int position) {
        s.findViewById(R.id.pickcolor).performClick();
        // Returns the most recently shown dialog, which is the colour picker that was just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gridViewColors);
        assertEquals(54, grid.getAdapter().getCount());
        // The banner is already hidden while the picker is open, before any colour is tapped.
        assertEquals(View.INVISIBLE, s.findViewById(R.id.adView2).getVisibility());
        // Drives the grid's item click listener with no view and id 0, as a tap on that position
        // would.
        grid.performItemClick(null, position, 0);
        return dialog;
    }

    // Job 12: a tap in the 54-colour grid sets the colour and the preview and closes the dialog;
    // a colour with leading zeros keeps them.
    @Test
    public void colourPicker() {
        setting s = settings().get();
        assertFalse(pick(s, 7).isShowing());
        // Grid position 7 sets the preview to 0xFFCF8933.
        assertEquals(0xFFCF8933, background(s.findViewById(R.id.yourcolor)));
        pick(s, 24);
        s.findViewById(R.id.save).performClick();
        // Position 24 is saved as six hex digits, keeping the zero bytes rather than shortening
        // them.
        assertEquals("#0000FF", prefs().getString("color", null));
    }

    // Job 13: save writes every setting and the clock shows them on return.
    @Test
    public void saveAppliesToTheClock() {
        setting s = settings().get();
        // Each click flips a default: format 3, 24-hour on, date on, day of week off.
        s.findViewById(R.id.mode3).performClick();
        s.findViewById(R.id.use24).performClick();
        s.findViewById(R.id.usedate).performClick();
        s.findViewById(R.id.usedayofweek).performClick();
        pick(s, 24);
        s.findViewById(R.id.save).performClick();
        assertTrue(s.isFinishing());
        MainActivity a = start(15, 30, 1);
        assertEquals(0xFF0000FF, background(a.findViewById(R.id.mainlayout)));
        // Checked at 15:30:01: the AM/PM slot is blank in 24-hour form, the hour is 1 5, and the
        // day of week is now off.
        assertArrayEquals(new int[]{R.drawable.empty, NUM[1], NUM[5], R.drawable.empty},
                shown(R.id.appm, R.id.h1, R.id.h2, R.id.dayofweek));
        Calendar c = Calendar.getInstance();
        // The day digits followed by a dot confirm format 3, day first.
        assertArrayEquals(new int[]{NUM[c.get(Calendar.DAY_OF_MONTH) / 10], NUM[c.get(Calendar.DAY_OF_MONTH) % 10], R.drawable.dot},
                shown(R.id.y1, R.id.y2, R.id.y3));
    }

    // Job 13: cancel and Back close the settings without writing.
    @Test
    public void cancelAndBackDoNotWrite() {
        for (boolean back : new boolean[]{false, true}) {
            setting s = settings().get();
            s.findViewById(R.id.use24).performClick();
            pick(s, 24);
            if (back) s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else s.findViewById(R.id.cancel).performClick();
            assertTrue(s.isFinishing());
            // Both paths leave the preferences empty, so neither the toggled checkbox nor the
            // picked colour is written.
            assertTrue(prefs().getAll().isEmpty());
        }
    }

    // Job 14: each screen loads its banner and releases it with the activity; the clock shows
    // and hides it with the controls and removes it when the navigation bar comes back; the
    // settings screen hides it while the colour picker is open.
    @Test
    public void banners() {
        MainActivity a = start(15, 30, 1);
        View ad = a.findViewById(R.id.adView);
        // The background is non-null only because a request was loaded, which gives the banner its
        // strip.
        assertNotNull(ad.getBackground());
        assertEquals(View.INVISIBLE, ad.getVisibility());
        touch(a);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // A visibility of 0 clears the hide-navigation flag, which is how the navigation bar
        // coming back is signalled.
        a.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
        assertEquals(View.GONE, ad.getVisibility());
        tearDown();
        // The reference was kept from before tearDown; a null background shows that destroy ran on
        // the banner.
        assertNull(ad.getBackground());
        ActivityController<setting> c = settings();
        ad = c.get().findViewById(R.id.adView2);
        assertNotNull(ad.getBackground());
        pick(c.get(), 0);
        // Picking a colour closes the picker, and the banner comes back.
        assertEquals(View.VISIBLE, ad.getVisibility());
        c.pause().stop().destroy();
        assertNull(ad.getBackground());
    }
}
