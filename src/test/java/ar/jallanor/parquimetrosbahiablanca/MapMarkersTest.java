/*
 * Calls MapMarkers' static helpers directly on a plain GoogleMap. The tests cover parsing a
 * meter's coordinates, the title, snippet and icon a spot marker gets from its count and zone, the
 * in-place update of a marker, and which markers the visibility rules show. Icons are read back as
 * colour and text from IconShadow.made. Before each test, the static marker lists those rules walk
 * are reset.
 */
package ar.jallanor.parquimetrosbahiablanca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the map rests on: parsing a meter, its marker and icon, and marker visibility. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IconShadow.class, instrumentedPackages = "com.google.maps.android.ui")
public class MapMarkersTest {
    // A meter in the city centre; the first fixed marker is about 1 km east of it.
    private static final LatLng CENTRE = new LatLng(-38.7180, -62.2644);
    /**
     * About 7 km from CENTRE, so nothing near CENTRE is within 300 m of it.
     */
    private static final LatLng FAR_AWAY = new LatLng(-38.76, -62.33);
    private final GoogleMap map = new GoogleMap();

    @Before
    public void placeMarkers() {
        // MapMarkers.markers is static and would otherwise carry markers over from other tests.
        MapMarkers.markers.clear();
        for (int i = 0; i < MapMarkers.fixedMarkerCount; i++) {
            // Every fixed marker is replaced with a new one on this test's map, so visibility set
            // by an earlier test does not leak in.
            MapMarkers.fixedMarkers[i] = map.addMarker(MapMarkers.createProhibitedMarker(i));
        }
    }

    private static Marker spot(String zone, int available, String coordinates) {
        ParkingSpot spot = new ParkingSpot(zone, 1, available, coordinates, "Alsina 120");
        MarkerOptions options = MapMarkers.createSpotMarker(spot, RuntimeEnvironment.getApplication());
        // Built with a fresh list instead of map.addMarker; only its title, snippet, position and
        // icon are read.
        return new Marker(new java.util.ArrayList<Marker>(), options);
    }

    private static String icon(Marker marker) {
        // Null if the icon was not made by IconGenerator.makeIcon.
        return IconShadow.made.get(marker.icon);
    }

    @Test
    public void parkingSpotReadsLatitudeCommaLongitudeOrZeroWhenEmpty() {
        ParkingSpot spot = new ParkingSpot("A", 7, 3, "-38.71,-62.25", "Alsina 120");
        assertEquals(-38.71f, spot.latitude, 0);
        assertEquals(-62.25f, spot.longitude, 0);
        // An empty coordinate string yields 0,0 rather than an exception.
        ParkingSpot nowhere = new ParkingSpot("A", 7, 3, "", "Alsina 120");
        assertEquals(0f, nowhere.latitude, 0);
        assertEquals(0f, nowhere.longitude, 0);
    }

    @Test
    public void spotMarkerTitleAndIconFollowAvailability() {
        Marker empty = spot("A", 0, "-38.7180,-62.2644");
        assertEquals("Lugares disponibles: 0", empty.title);
        assertEquals("Alsina 120 - Cómo llegar?", empty.snippet);
        assertEquals(-38.7180, empty.getPosition().latitude, 1e-4);
        assertEquals("#a9292f 0", icon(empty));
        assertEquals("#e7612c 2", icon(spot("A", 2, "-38.7180,-62.2644")));
        assertEquals("#009b36 5", icon(spot("A", 5, "-38.7180,-62.2644")));
        // When there is no text, the recorded string is the colour followed by a space.
        assertTrue("no text past 6", icon(spot("A", 9, "-38.7180,-62.2644")).endsWith(" "));
        // Zone L marks a freed spot: its title and icon come from the zone, not from the count of
        // 4.
        Marker freed = spot("L", 4, "-38.7180,-62.2644");
        assertEquals("Estacionamiento liberado", freed.title);
        assertEquals("#4caf50 L", icon(freed));
    }

    @Test
    public void updateSpotMarkerRewritesIconTitleAndSnippet() {
        MapMarkers.markers.add(map.addMarker(MapMarkers.createSpotMarker(
                new ParkingSpot("A", 1, 0, "-38.7180,-62.2644", "Alsina 120"), RuntimeEnvironment.getApplication())));
        // Rewrites marker 0 in place with the new count and address; 6 free spots gives the same
        // colour as 5.
        MapMarkers.updateSpotMarker(new ParkingSpot("A", 1, 6, "-38.7180,-62.2644", "Alsina 150"), 0,
                RuntimeEnvironment.getApplication());
        Marker marker = MapMarkers.markers.get(0);
        assertEquals("Lugares disponibles: 6", marker.title);
        assertEquals("Alsina 150 - Cómo llegar?", marker.snippet);
        assertEquals("#009b36 6", icon(marker));
    }

    @Test
    public void nearbyMarkersShowWithin300MetresOfTheUserOrTheSearch() {
        // 0.0018 degrees of latitude is about 200 m, so 0.0036 is about 400 m.
        Marker near = map.addMarker(new MarkerOptions().position(new LatLng(-38.7198, -62.2644))); // 200 m south
        Marker far = map.addMarker(new MarkerOptions().position(new LatLng(-38.7216, -62.2644))); // 400 m south
        MapMarkers.markers.add(near);
        MapMarkers.markers.add(far);
        Marker fixedNear = MapMarkers.fixedMarkers[0];

        // With the user at CENTRE, only the 200 m spot is within 300 m; the fixed marker about 1
        // km east stays hidden.
        MapMarkers.updateMarkerVisibility(CENTRE, FAR_AWAY, true);
        assertTrue(near.visible);
        assertFalse(far.visible);
        assertFalse(fixedNear.visible);

        // Only the searched position is near anything now: it sits on the fixed marker, about 1 km
        // from both spots.
        MapMarkers.updateMarkerVisibility(FAR_AWAY, fixedNear.getPosition(), true);
        assertFalse(near.visible);
        assertTrue(fixedNear.visible);

        MapMarkers.updateMarkerVisibility(FAR_AWAY, fixedNear.getPosition(), false);
        assertFalse("lots stay hidden when they are switched off", fixedNear.visible);
    }

    @Test
    public void setMarkersHiddenIgnoresPosition() {
        Marker spot = map.addMarker(new MarkerOptions().position(FAR_AWAY));
        MapMarkers.markers.add(spot);
        Marker lot = MapMarkers.fixedMarkers[MapMarkers.fixedMarkerCount - 1];

        // The first flag hides everything and the second shows or hides the lots; spots follow
        // only the first flag, whatever their position.
        MapMarkers.setMarkersHidden(false, true);
        assertTrue(spot.visible);
        assertTrue(lot.visible);
        MapMarkers.setMarkersHidden(false, false);
        assertTrue(spot.visible);
        assertFalse(lot.visible);
        MapMarkers.setMarkersHidden(true, true);
        assertFalse(spot.visible);
        assertFalse(lot.visible);
    }
}
