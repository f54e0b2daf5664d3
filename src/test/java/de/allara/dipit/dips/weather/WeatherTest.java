/*
 * Tests the controller built from dip configuration 6 for widget id 7. Before each test the last
 * known GPS position is set near Hamburg and a local weather server is started on port 80;
 * tearDown stops the server after each test. The first test renders the row twice, once with the
 * server up and once after stopping it, and expects the same text and icon both times. The second
 * opens WeatherActivity from the controller's main intent and waits for five forecast rows.
 */
package de.allara.dipit.dips.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.allara.dipit.R;
import de.allara.dipit.dips.AbstractDipController;
import de.allara.dipit.dips.DipsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The phone was last near Hamburg; the stand-in answers with its weather (stubs/weather/places.json). */
    @Before
    public void setUp() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(53.56);
        location.setLongitude(10.02);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        WeatherServer.start(80);
    }

    @After
    public void tearDown() {
        WeatherServer.stop();
    }

    private static AbstractDipController controller() {
        return DipsManager.getInstance().getDipConfigurationForId(6).newControllerClassInstance().withAppWidgetId(7);
    }

    private View row() {
        // Each call builds a new controller, so the second render cannot reuse what an earlier
        // instance kept in memory.
        return controller().generateBaseWidgetView().apply(context, new FrameLayout(context));
    }

    private static void assertRow(View row) {
        // The description in capitals, then the current temperature, the maximum and the place in
        // the sub text.
        assertEquals("SHOWER RAIN", ((TextView) row.findViewById(R.id.tv_main_info)).getText().toString());
        assertEquals("15° (max. 16°), Hamburg", ((TextView) row.findViewById(R.id.tv_sub_info)).getText().toString());
        ImageView icon = row.findViewById(R.id.iv_photo);
        assertEquals(R.drawable.ic_shower_rain, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowShowsTheWeatherAndTheCachedWeatherWhenOffline() {
        assertRow(row());
        WeatherServer.stop();
        // The server is down by now, so this row can only come from data kept after the first
        // render.
        assertRow(row());
    }

    @Test
    public void activityShowsTheForecastRows() throws Exception {
        Intent intent = controller().loadDataAndGetIntent(AbstractDipController.MAIN_INTENT);
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
        LinearLayout rows = activity.findViewById(R.id.ll_weather_forecast);
        // The forecast fills in later, so the loop waits up to 200 rounds of 25 ms, about five
        // seconds, idling the main looper each round until rows appear.
        for (int i = 0; i < 200 && rows.getChildCount() == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("15°", ((TextView) activity.findViewById(R.id.tv_weather_degrees_current)).getText().toString());
        // Each forecast row shows the minimum, then the maximum.
        String[] temps = {"10° 15°", "9° 14°", "8° 16°", "9° 15°", "10° 17°"};
        assertEquals(temps.length, rows.getChildCount());
        for (int i = 0; i < temps.length; i++) {
            TextView temp = rows.getChildAt(i).findViewById(R.id.tv_weather_forecast_temp);
            assertEquals(temps[i], temp.getText().toString());
        }
        ImageView icon = rows.getChildAt(0).findViewById(R.id.iv_weather_forecast_icon);
        assertEquals(R.drawable.ic_small_shower_rain, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
