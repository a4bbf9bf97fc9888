/*
 * Sends one real weather request to the stub server and checks the whole path. The listener must
 * report success, and the forecast must be stored under the address's name with a fresh updated
 * time. The stored counts and offset are the ones the stub serves: 48 hours, 8 days and offset
 * "1".
 */
package com.torraria.weather.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import weatherservice.StubWeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherApiTest {

    /**
     * Port 0 lets the server take a free port; the After method stops it even when an assertion
     * fails.
     */
    private final StubWeatherServer server = new StubWeatherServer(0);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void requestStoresTheForecastUnderTheAddressId() throws Exception {
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // Saved before the request so WeatherApi sends it to the stub's port.
        PreferenceHelper.saveStringSPR("WEATHER_SERVER_URL", "http://127.0.0.1:" + server.getPort(), context);
        List<String> reports = new ArrayList<>();
        RequestListener listener = new RequestListener() {
            @Override
            public void onRequestSuccess(RequestType request, String addressId, String address) {
                reports.add(request + " " + addressId + " " + address);
            }

            @Override
            public void onRequestError(RequestType request, int responseCode, String description) {
                reports.add("error " + description);
            }
        };
        // Taken before the request, so the stored updated time must be at or after it.
        long start = System.currentTimeMillis();

        WeatherApi.requestWeather(context, new Address("Oslo, Norway", 59.91, 10.75), listener,
                error -> reports.add("error " + error));
        // The reply arrives on another thread and is delivered through the main looper: each pass
        // waits 25 ms and runs queued tasks, for at most 200 passes, about 5 seconds.
        for (int i = 0; i < 200 && reports.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The report holds the request type, the address id and the address; here both of the last
        // two are the formatted name.
        assertEquals("[WEATHER Oslo, Norway Oslo, Norway]", reports.toString());
        // The formatted name given to Address is the key the forecast is stored under.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, "Oslo, Norway");
        assertNotNull(weather);
        assertTrue(weather.getUpdatedTime() >= start);
        assertEquals("1", weather.getOffset());
        assertEquals(48, weather.getHourly().getData().size());
        assertEquals(8, weather.getDaily().getData().size());
        assertNotNull(weather.getDaily().getData().get(0).getMoonPhase());
    }
}
