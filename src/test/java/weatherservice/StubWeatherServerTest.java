/*
 * Tests the loopback weather stub over real HTTP. Each test starts a server on a free port and
 * stops it afterwards. It fetches forecasts for a northern and a southern point and checks the
 * block sizes, the longitude-derived zone, and that temperature changes with place and with time.
 * Malformed coordinate paths must answer 400.
 */
package weatherservice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class StubWeatherServerTest {

    private StubWeatherServer server;

    @Before
    public void setUp() {
        // Port 0 lets the OS pick a free port, so open() must ask getPort() rather than assume
        // one.
        server = new StubWeatherServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void forecastDependsOnPlaceAndTime_malformedCoordinatesGet400() throws Exception {
        JsonObject north = JsonParser.parseString(get("/forecast/59.9,10.7")).getAsJsonObject();
        JsonObject south = JsonParser.parseString(get("/forecast/-33.9,151.2")).getAsJsonObject();
        assertEquals(48, north.getAsJsonObject("hourly").getAsJsonArray("data").size());
        assertEquals(8, north.getAsJsonObject("daily").getAsJsonArray("data").size());
        // 151.2 / 15 rounds to 10, an offset east of Greenwich, which Etc zone names write with a
        // minus sign: Etc/GMT-10.
        assertEquals("Etc/GMT-10", south.get("timezone").getAsString());
        assertNotEquals(north.getAsJsonObject("currently").get("temperature"),
                south.getAsJsonObject("currently").get("temperature"));

        // forecast is called directly so both instants are fixed. Six hours apart, the daily cycle
        // and the cloud term both move, so the current temperatures differ.
        long now = System.currentTimeMillis() / 1000L;
        assertNotEquals(temperature(StubWeatherServer.forecast(59.9, 10.7, now)),
                temperature(StubWeatherServer.forecast(59.9, 10.7, now + 6 * 3600L)));

        // A single number, a non-number and latitude 95 (beyond ±90) each make parseCoordinates
        // return null, which the handler turns into 400.
        assertEquals(400, status("/forecast/59.9"));
        assertEquals(400, status("/forecast/abc,10.7"));
        assertEquals(400, status("/forecast/95,10.7"));
    }

    private static double temperature(String json) {
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("currently").get("temperature").getAsDouble();
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
    }

    private int status(String path) throws Exception {
        // getResponseCode sends the request and returns 4xx codes without throwing, so status()
        // never reads a body.
        return open(path).getResponseCode();
    }

    private String get(String path) throws Exception {
        HttpURLConnection connection = open(path);
        // Asserting 200 first makes a bad status fail as an assertion rather than as the
        // IOException getInputStream throws for error codes; the \A delimiter reads the whole body
        // as one token.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
