/*
 * Tests GeoLocationModule's two jobs: pushing live location fixes to JavaScript as
 * updateLocationEvent, and turning coordinates into an address. Fixes and the device geocoder's
 * answer arrive as device() JSON events. The HTTP providers are answered by a local
 * GeocodingServer started inside each test that needs it. Lookups finishing on other threads are
 * awaited with settled(), or by idling the main looper while futures run.
 */
package com.mellevel.kiosk.modules;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import jshost.GeocodingServer;

import static org.junit.Assert.assertEquals;

public class GeoLocationModuleTest extends ModuleTestBase {

    @Test
    public void fixesAreSentToJavaScriptAndAMockFixIsRefusedWhenBlocked() throws Exception {
        GeoLocationModule geo = module("GeoLocationModule");
        // Fine-location permission is granted before updates are started.
        device("{\"device\":\"permission\",\"grant\":[\"android.permission.ACCESS_FINE_LOCATION\"]}");
        // The first argument false leaves mock fixes allowed. The same 50 is passed in both
        // starts.
        geo.startLocationUpdate(false, 50, new RecordingPromise());
        device("{\"device\":\"location\",\"lat\":1.2834,\"lng\":103.8607}");
        assertEquals("updateLocationEvent", reactContext.getEmittedEvents().get(0).name());
        RecordingPromise location = new RecordingPromise();
        geo.getLocation(location);
        // The longitude is read under the key "long" and must match exactly (delta 0).
        assertEquals(103.8607, ((ReadableMap) location.value).getDouble("long"), 0);

        // Restarting with true blocks mock fixes. A fix flagged mock then makes getLocation reject
        // with code and message both "FakeGPS".
        geo.startLocationUpdate(true, 50, new RecordingPromise());
        device("{\"device\":\"location\",\"lat\":1.3521,\"lng\":103.8198,\"accuracy\":5,\"mock\":true}");
        RecordingPromise fake = new RecordingPromise();
        geo.getLocation(fake);
        assertEquals("FakeGPS FakeGPS", fake.rejection);
    }

    @Test
    public void addressComesFromTheFirstProviderThatKnowsThePlaceAndGoogleIsSkippedInChina() throws Exception {
        GeoLocationModule geo = module("GeoLocationModule");
        GeocodingServer.start(activity);
        RecordingPromise singapore = new RecordingPromise(), london = new RecordingPromise(), beijing = new RecordingPromise();
        // Singapore is answered by the first provider tried. London falls through to the second
        // one, whose name and address are checked.
        geo.getCurrentLocation(1.2834, 103.8607, false, false, singapore);
        assertEquals("LocationIQ", ((ReadableMap) settled(singapore).value).getString("provider"));
        geo.getCurrentLocation(51.501, -0.124, false, false, london);
        assertEquals("Westminster, London SW1A 0AA, United Kingdom", ((ReadableMap) settled(london).value).getString("address"));
        assertEquals("Google", ((ReadableMap) london.value).getString("provider"));
        geo.getCurrentLocation(39.909, 116.397, false, false, beijing);
        // For Beijing the second provider is skipped and nothing else answers. The rejection is a
        // bare Throwable, which RecordingPromise records as its class name.
        assertEquals("java.lang.Throwable", settled(beijing).rejection);
        RecordingPromise sydney = new RecordingPromise();
        geo.getCurrentLocation(-33.857, 151.215, false, false, sydney);
        // Sydney is known to no provider and ends in the same bare-Throwable rejection.
        assertEquals("java.lang.Throwable", settled(sydney).rejection);
    }

    @Test
    public void directLookupsAskWithGet() throws Exception {
        GeoLocationModule geo = module("GeoLocationModule");
        GeocodingServer.start(activity);
        // The direct lookups run on pool threads while this thread keeps idling the main looper,
        // so any work they post there can still run.
        Future<String> locationIQ = CompletableFuture.supplyAsync(() -> geo.getLocationIQAddress(1.2834, 103.8607));
        Future<String> google = CompletableFuture.supplyAsync(() -> geo.getGoogleAddress(51.501, -0.124));
        while (!locationIQ.isDone() || !google.isDone()) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("10 Bayfront Avenue, Singapore 018956", locationIQ.get());
        assertEquals("Westminster, London SW1A 0AA, United Kingdom", google.get());
    }

    @Test
    public void deviceGeocoderAddressKeepsEveryLine() throws Exception {
        device("{\"device\":\"geocoder\",\"lines\":[\"10 Bayfront Avenue\",\"Singapore 018956\"],\"country\":\"Singapore\"}");
        // The geocoder gives two address lines, and both are joined with ", "; the country field
        // is not appended.
        assertEquals("10 Bayfront Avenue, Singapore 018956", ((GeoLocationModule) module("GeoLocationModule")).getGeocoderAddress(1.2834, 103.8607));
    }
}
