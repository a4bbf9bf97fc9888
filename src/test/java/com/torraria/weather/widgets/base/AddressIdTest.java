/*
 * Checks under Robolectric that the address id a widget keeps leads back to the same address. It
 * sets a last-known GPS fix and adds two saved places, then expects three entries with the
 * current-location one first. Each entry's id is then passed through
 * BaseWidgetProvider.findAddress, and the result must match on name and latitude and map back to
 * the same id.
 */
package com.torraria.weather.widgets.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.torraria.weather.database.ApplicationModules;
import com.torraria.weather.models.Location.Address;
import com.torraria.weather.widgets.transparent.WidgetTransparentProvider_4x1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressIdTest {

    /** A widget keeps an address id; findAddress must turn every id back into its address. */
    @Test
    public void everyAddressIdFindsItsAddress() {
        Context context = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the Robolectric shadow so the LocationManager reports it. Its
        // latitude 51.5 differs from both saved latitudes (48.85 and -12.05), so a lookup that
        // returns the wrong entry fails at the latitude check.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ApplicationModules.addAddress(context, new Address("Paris, France", 48.85, 2.35));
        ApplicationModules.addAddress(context, new Address("Lima, Peru", -12.05, -77.04));

        List<Address> addresses = ApplicationModules.getAddressList(context);
        // Two added places plus one current-location entry. The next checks pin that entry to
        // index 0 with its fixed id, and the loop below then treats that id like any other.
        assertEquals(3, addresses.size());
        assertTrue(addresses.get(0).isCurrentAddress);
        assertEquals("CURRENT_ADDRESS", ApplicationModules.getAddressId(addresses.get(0)));

        // findAddress is reached through a concrete subclass of BaseWidgetProvider. Latitudes are
        // compared with a 1e-9 tolerance because they are doubles.
        BaseWidgetProvider provider = new WidgetTransparentProvider_4x1();
        for (Address address : addresses) {
            String id = ApplicationModules.getAddressId(address);
            Address found = provider.findAddress(context, id);
            assertEquals(address.getFormatted_address(), found.getFormatted_address());
            assertEquals(address.getLatitude(), found.getLatitude(), 1e-9);
            assertEquals(id, ApplicationModules.getAddressId(found));
        }
    }
}
