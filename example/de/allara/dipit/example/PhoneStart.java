package de.allara.dipit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.allara.dipit.R;
import de.allara.dipit.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.allara.dipit.host.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example (not a test): Robolectric is the phone, Host gives it the input file's data,
 * and the phone app is started the way the launcher starts it. Run: mvn -Pstart test [-Dinput=file]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.HostGeocoder.class, Host.HostWallpaper.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        Host host = new Host(new InputStreamReader(new FileInputStream(System.getProperty("input", "example/sample-input.json")), StandardCharsets.UTF_8));
        host.start();
        say("host: %d contacts, %d calls, %d SMS, %d events, %d photos, %d launcher apps",
                host.objects("contacts").size(), host.objects("calls").size(), host.objects("sms").size(),
                host.objects("events").size(), host.objects("photos").size(), host.objects("apps").size());
        tutorial(host.oldDatabase());
    }

    /** The launcher icon: TutorialActivity, with an old version's database left or not. */
    private void tutorial(File oldDatabase) throws Exception {
        boolean hadOld = oldDatabase.exists();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, launch).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        LinearLayout indicator = activity.findViewById(R.id.tutorial_indicator);
        say("== Tutorial (%d pages)", pager.getAdapter().getCount());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        say("notice: %s", notice == null || !notice.isShowing() ? "none" : "\"" + shadowOf(notice).getMessage() + "\"");
        say("old databases/dipit.db: %s", !hadOld ? "none" : oldDatabase.exists() ? "still there" : "deleted");
        ImageView wallpaper = activity.findViewById(R.id.iv_wallpaper);
        say("wallpaper behind the pages: %s", wallpaper.getDrawable() == null ? "none"
                : wallpaper.getDrawable().getIntrinsicWidth() + "x" + wallpaper.getDrawable().getIntrinsicHeight());
        page(activity, pager, indicator);

        say("tap indicator \"2\"");
        for (int i = 0; i < indicator.getChildCount(); i++) {
            if (((TextView) indicator.getChildAt(i)).getText().toString().equals("2")) indicator.getChildAt(i).performClick();
        }
        idle();
        page(activity, pager, indicator);

        say("swipe right (back)");
        swipe(pager, 1);
        page(activity, pager, indicator);

        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/tutorial.png");
        Host.write(png, shot);
        say("screenshot: %s (%dx%d)", png.getPath(), shot.getWidth(), shot.getHeight());
    }

    /** The selected page: its number, its texts and the indicator ([n] = selected). */
    private void page(TutorialActivity activity, ViewPager pager, LinearLayout indicator) {
        int item = pager.getCurrentItem();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + item);
        List<String> texts = new ArrayList<>();
        if (f != null && f.getView() != null) texts(f.getView(), texts);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View v = indicator.getChildAt(i);
            String n = ((TextView) v).getText().toString();
            dots.append(v.isSelected() ? "[" + n + "] " : " " + n + "  ");
        }
        say("page %d: %s", item + 1, String.join(" | ", texts));
        say("indicator: %s", dots.toString().trim());
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** A finger drag across the pager: direction 1 = to the right (previous page), -1 = to the left. */
    private static void swipe(ViewPager pager, int direction) {
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (direction > 0 ? 0.1f : 0.9f);
        float to = pager.getWidth() * (direction > 0 ? 0.9f : 0.1f);
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            SystemClock.sleep(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void say(String format, Object... args) {
        System.out.println(String.format(format, args));
    }
}
