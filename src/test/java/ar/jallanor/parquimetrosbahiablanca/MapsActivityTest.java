/*
 * Runs MapsActivity under Robolectric against a ServerReplacement that serves a per-test copy of
 * the meter and street files. The JVM's http and https proxy properties point at that server's
 * port, so the app's requests reach it. Loading happens off the main thread, so tests poll with
 * waitUntil, which keeps draining the main looper until a condition holds. Tests then act through
 * the toolbar menu, the search view, simulated GPS fixes or the lifecycle controller. They check
 * markers, IconShadow's icon record, toasts and started intents.
 */
package ar.jallanor.parquimetrosbahiablanca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.ServerReplacement;

/** What the map screen does, against the server replacement in stubs/ with a copy of its data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IconShadow.class, instrumentedPackages = "com.google.maps.android.ui")
public class MapsActivityTest {
    /**
     * Each test gets a new directory, deleted after it, holding the files the server reads.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Tests rewrite this copy to change what the next load or update receives.
     */
    private Path meters;
    private ServerReplacement server;
    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;

    @Before
    public void startServer() throws IOException {
        Path data = folder.getRoot().toPath();
        meters = data.resolve("parquimetros.json");
        // Paths are relative to the working directory; copying keeps the files in stubs/data
        // untouched by the edits tests make.
        Files.copy(Paths.get("stubs/data/parquimetros.json"), meters);
        Files.copy(Paths.get("stubs/data/calles.txt"), data.resolve("calles.txt"));
        // The key store path comes from the server.keyStore system property.
        server = new ServerReplacement(data, Paths.get(System.getProperty("server.keyStore")), "changeit".toCharArray());
        for (String scheme : new String[]{"http", "https"}) {
            // These properties stay set after the test; the next test overwrites them with its own
            // server's port.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        // Granted up front so the activity's checks for fine location pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapMarkers.markers.clear();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private void open() {
        // setup() runs create, start, postCreate, resume and visible, and opening alone already
        // starts the first load.
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the map and waits for the meters and the location client. */
    private void openLoaded() {
        open();
        // The data copy has 12 usable meters, so 12 markers means the load has finished.
        waitUntil(() -> MapMarkers.markers.size() == 12);
        // One more drain runs what was posted after the markers appeared, such as
        // GoogleApiClient's onConnected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20000 ms of System.currentTimeMillis. Each pass drains the main looper
        // before checking, so results posted from worker threads are seen.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            SystemClock.sleep(10);
        }
        fail("timed out");
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void tap(int item) {
        menu().performIdentifierAction(item, 0);
        // Draining the main looper makes sure work the menu item posted has run before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MaterialSearchView openSearch() {
        tap(R.id.action_search);
        return activity.searchView;
    }

    private Marker markerTitled(String title) {
        // Searches every marker on the map, including the user and searched-place markers, not
        // only MapMarkers.markers.
        for (Marker marker : activity.map.markers) {
            if (title.equals(marker.title)) {
                return marker;
            }
        }
        return null;
    }

    private void moveDevice(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the registered listeners, and idling delivers any callbacks
        // they post.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapStartsOverTheCityWithTheNoParkingMarkersHidden() {
        openLoaded();
        GoogleMap map = activity.map;
        // The camera starts at these coordinates with zoom 14, and the map toolbar and rotation
        // gestures are off.
        assertEquals(-38.7180758, map.cameraTarget.latitude, 1e-7);
        assertEquals(-62.2644272, map.cameraTarget.longitude, 1e-7);
        assertEquals(14f, map.cameraZoom, 0);
        assertFalse(map.getUiSettings().delegate.mapToolbarEnabled || map.getUiSettings().delegate.rotateGesturesEnabled);
        int lots = 0;
        for (Marker marker : map.markers) {
            if ("Prohibido Estacionar".equals(marker.title)) {
                lots++;
                assertFalse(marker.visible);
            }
        }
        // All 224 no-parking markers exist from the start, but none is shown.
        assertEquals(224, lots);

        // A move to 0,0 at zoom 3 is pulled back: the target latitude lands on -38.649861 and the
        // zoom rises to 12.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(0, 0), 3));
        assertEquals("held within the city's bounds", -38.649861, map.cameraTarget.latitude, 1e-6);
        assertEquals(12f, map.cameraZoom, 0);
    }

    @Test
    public void fullLoadShowsTheMetersWithTheirIconsAndSearchLabels() {
        openLoaded();
        // Markers follow the file's order: index 0 is Alsina 120 with 3 free spots, index 1 has
        // none, and index 5 is a freed spot in zone L.
        Marker alsina = MapMarkers.markers.get(0);
        assertEquals("Lugares disponibles: 3", alsina.title);
        assertEquals("Alsina 120 - Cómo llegar?", alsina.snippet);
        assertEquals("#009b36 3", IconShadow.made.get(alsina.icon));
        assertFalse("nearby-only mode hides it until there is a position", alsina.visible);
        Marker brown = MapMarkers.markers.get(5);
        assertEquals("Estacionamiento liberado", brown.title);
        assertEquals("#4caf50 L", IconShadow.made.get(brown.icon));
        assertEquals("#a9292f 0", IconShadow.made.get(MapMarkers.markers.get(1).icon));

        // info holds each marker's search label at the same index. The label is a block range such
        // as Alsina 100-200, or the address when that range already came up.
        assertEquals("Alsina 100-200", activity.info[0]);
        assertEquals("a repeated range is labelled with the address", "Alsina 180", activity.info[1]);
        assertEquals("Brown 0-100", activity.info[5]);
        assertEquals("Estomba 300-400", activity.info[4]);
    }

    @Test
    public void entriesWithoutAddressAreSkippedOnLoadAndUpdate() throws IOException {
        String data = new String(Files.readAllBytes(meters), StandardCharsets.UTF_8);
        // An entry with empty Coordenadas and Direccion is inserted before code 102. Markers stay
        // at 12 and Alsina 180 stays at index 1, so the entry gets neither a marker nor an index.
        String noAddress = "{\"Zona\":\"A\",\"Codigo\":100,\"Disponibilidad\":1,\"Coordenadas\":\"\",\"Direccion\":\"\"},\n";
        Files.write(meters, data.replace("{\"Zona\":\"A\",\"Codigo\":102", noAddress + "{\"Zona\":\"A\",\"Codigo\":102")
                .getBytes(StandardCharsets.UTF_8));
        openLoaded();
        assertEquals("Alsina 180 - Cómo llegar?", MapMarkers.markers.get(1).snippet);
        assertEquals("Donado 615 - Cómo llegar?", MapMarkers.markers.get(11).snippet);

        data = new String(Files.readAllBytes(meters), StandardCharsets.UTF_8);
        // Raising Donado 615's entry from 2 to 4 must land on marker 11 while marker 10 keeps its
        // 5. This shows the skipped entry does not shift indices on update either.
        Files.write(meters, data.replace("\"Disponibilidad\":2,\"Coordenadas\":\"-38.7137", "\"Disponibilidad\":4,\"Coordenadas\":\"-38.7137")
                .getBytes(StandardCharsets.UTF_8));
        tap(R.id.action_update);
        waitUntil(() -> "Lugares disponibles: 4".equals(MapMarkers.markers.get(11).title));
        assertEquals("Lugares disponibles: 5", MapMarkers.markers.get(10).title);
    }

    @Test
    public void aRecreatedMapStopsTheOldTimerAndKeepsOnlyItsOwnMarkers() throws InterruptedException {
        // Threads alive before opening are excluded, so only the timer threads the activity
        // started are counted; java.util.Timer names its threads Timer-N.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openLoaded();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        // Recreating tears down the first activity. Its timer thread must end within 5 s, and the
        // reload must leave 12 markers, not 24, with marker 0 on the new map.
        controller.recreate();
        activity = controller.get();
        waitUntil(() -> activity.map != null && activity.map.markers.contains(MapMarkers.markers.get(0)));
        assertEquals(12, MapMarkers.markers.size());
        timers.get(0).join(5000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void updateShowsTheChangedAvailability() throws IOException {
        openLoaded();
        String data = new String(Files.readAllBytes(meters), StandardCharsets.UTF_8);
        // The entry whose coordinates begin -38.7183 is marker 0's. Its count goes from 3 to 6,
        // and the update changes that marker without adding any.
        Files.write(meters, data.replace("\"Disponibilidad\":3,\"Coordenadas\":\"-38.7183", "\"Disponibilidad\":6,\"Coordenadas\":\"-38.7183")
                .getBytes(StandardCharsets.UTF_8));
        tap(R.id.action_update);
        waitUntil(() -> "Lugares disponibles: 6".equals(MapMarkers.markers.get(0).title));
        assertEquals("#009b36 6", IconShadow.made.get(MapMarkers.markers.get(0).icon));
        assertEquals(12, MapMarkers.markers.size());
    }

    @Test
    public void withoutNetworkUpdateAsksForInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, and markers stay empty after both opening and
        // updating.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        tap(R.id.action_update);
        assertEquals("Debes tener acceso a internet", ShadowToast.getTextOfLatestToast());
        assertTrue(MapMarkers.markers.isEmpty());
    }

    @Test
    public void aFailingServerIsReported() throws IOException {
        // Without the data file the meter request fails, and the app reports this with a toast.
        Files.delete(meters);
        open();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Los servidores de la municipalidad no responden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchingAMetersLabelShowsIt() {
        openLoaded();
        MaterialSearchView search = openSearch();
        assertTrue(search.isSearchOpen());
        // There is one suggestion per info label. Typing Chic leaves only Chiclana's, and clicking
        // position 0 picks it.
        assertEquals(12, search.suggestionList.getAdapter().getCount());

        search.box.setText("Chic");
        assertEquals(1, search.suggestionList.getAdapter().getCount());
        search.suggestionList.performItemClick(null, 0, 0);

        // The pick centres the camera on marker 2 at zoom 17, opens its info window, shows the
        // markers near it, hides distant Donado 615 and closes the search.
        Marker chiclana = MapMarkers.markers.get(2);
        assertEquals(-38.7194, activity.map.cameraTarget.latitude, 1e-4);
        assertEquals(17f, activity.map.cameraZoom, 0);
        assertTrue(chiclana.infoWindowShown);
        assertTrue("shown around the searched place", chiclana.visible);
        assertFalse(MapMarkers.markers.get(11).visible);
        assertFalse(search.isSearchOpen());
    }

    @Test
    public void searchingAnAddressMarksItOrSaysTheStreetIsUnknown() {
        openLoaded();
        MaterialSearchView search = openSearch();
        search.box.setText("Alsina 100");
        // The query is answered through the server, so its result arrives asynchronously and is
        // polled for.
        search.box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> markerTitled("Alsina 100") != null);
        Marker found = markerTitled("Alsina 100");
        assertEquals(-38.7181, found.getPosition().latitude, 1e-7);
        // The searched place gets its own marker, titled with the query and with icon D, and the
        // camera moves to it; meter 0 nearby turns visible.
        assertEquals("#c2185b D", IconShadow.made.get(found.icon));
        assertEquals(-62.2663, activity.map.cameraTarget.longitude, 1e-7);
        assertTrue(MapMarkers.markers.get(0).visible);

        search.box.setText("Calle Inventada 1");
        search.box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown street shows a toast and removes the previous searched-place marker.
        assertEquals("No se encontró la calle", ShadowToast.getTextOfLatestToast());
        assertNull(markerTitled("Alsina 100"));
    }

    @Test
    public void trackingFollowsTheDeviceUntilPausedOrTurnedOff() {
        openLoaded();
        // Tracking is on at start, so the menu offers the item that turns it off.
        assertTrue(menu().findItem(R.id.action_seguimientoOff).isVisible());
        assertFalse(menu().findItem(R.id.action_seguimientoOn).isVisible());

        moveDevice(-38.7183, -62.2660);
        assertEquals(-38.7183, activity.userMarker.getPosition().latitude, 1e-7);
        assertTrue(activity.map.markers.contains(activity.userMarker));
        assertTrue(MapMarkers.markers.get(0).visible);
        // Donado 615 at -38.7137 lies 0.0046 degrees north of the fix, about 510 m, beyond the 300
        // m range.
        assertFalse("Donado 615 is 500 m away", MapMarkers.markers.get(11).visible);

        // While the activity is paused, the user marker is removed and fixes are ignored. After
        // resume, the next fix moves the marker and shows Donado 615 as nearby.
        controller.pause();
        assertFalse(activity.map.markers.contains(activity.userMarker));
        int shown = activity.map.markers.size();
        moveDevice(-38.7137, -62.2663);
        assertEquals("no fix while paused", shown, activity.map.markers.size());
        controller.resume();
        moveDevice(-38.7137, -62.2663);
        assertEquals(-38.7137, activity.userMarker.getPosition().latitude, 1e-7);
        assertTrue(MapMarkers.markers.get(11).visible);

        tap(R.id.action_seguimientoOff);
        assertFalse(activity.map.markers.contains(activity.userMarker));
        assertTrue(menu().findItem(R.id.action_seguimientoOn).isVisible());
        // Stopping saves tracking off as gps=false in the Settings preferences.
        controller.pause().stop();
        assertFalse(activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("gps", true));

        controller.start().resume();
        tap(R.id.action_seguimientoOn);
        assertTrue(menu().findItem(R.id.action_seguimientoOff).isVisible());
        moveDevice(-38.7183, -62.2660);
        assertEquals(-38.7183, activity.userMarker.getPosition().latitude, 1e-7);
    }

    @Test
    public void tappingAMetersInfoWindowOpensDirections() {
        openLoaded();
        activity.map.infoWindowClickListener.onInfoWindowClick(MapMarkers.markers.get(0));
        // With no fix yet, only daddr is sent; a no-parking marker's window starts nothing.
        String fromDevice = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(fromDevice, fromDevice.startsWith("http://maps.google.com/maps?daddr=-38.7182"));
        moveDevice(-38.7183, -62.2660);
        activity.map.infoWindowClickListener.onInfoWindowClick(MapMarkers.fixedMarkers[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.map.infoWindowClickListener.onInfoWindowClick(MapMarkers.markers.get(0));
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // With a fix, the device's position becomes saddr; -62.2660 prints as -62.266 as a Java
        // double.
        assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?saddr=-38.7183,-62.266&daddr=-38.7182"));
    }

    @Test
    public void menuOpensTheOtherScreensAndSettingsAreReappliedOnReturn() {
        openLoaded();
        tap(R.id.action_tutorial);
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 0, while tutorial and about are plain
        // starts.
        assertEquals(0, settings.requestCode);

        activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("switch_cercanos", false).putBoolean("switch_estacionar", false).commit();
        // Even a cancelled result makes the activity reread the preferences. With nearby-only off,
        // Donado 615 shows without a position, and with lots off, the fixed markers hide.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(MapMarkers.markers.get(11).visible);
        assertFalse(MapMarkers.fixedMarkers[0].visible);
    }

    @Test
    public void backClosesTheSearchThenKeepsTheMapInTheBackground() {
        openLoaded();
        MaterialSearchView search = openSearch();
        // The first back closes the search; the second leaves the activity running rather than
        // finishing it.
        activity.onBackPressed();
        assertFalse(search.isSearchOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
