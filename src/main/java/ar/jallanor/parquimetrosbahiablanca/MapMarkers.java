/*
 * Builds Google Maps marker options for parking spots, no-parking points and the user's position,
 * and shows or hides markers that are already on the map. Two static stores hold those placed
 * markers: the growable markers list for spots and the fixedMarkers array for the no-parking
 * points, whose slots line up with the rows of the coordinates table. Nothing here adds to either
 * store, so callers must fill them first. The entries must follow the same order as their spot
 * data and table rows, because updateSpotMarker and the visibility methods read them by index.
 * Spot icons come from createSpotIcon, which uses each spot's name and free-space count.
 */
package ar.jallanor.parquimetrosbahiablanca;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;

public final class MapMarkers {

    /**
     * Placed spot markers, shared by every caller. Index i must refer to the same spot as the
     * ParkingSpot passed to updateSpotMarker with that i.
     */
    public static ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Latitude/longitude pairs, one row per no-parking point: column 0 is latitude and column 1
     * longitude, as createProhibitedMarker reads them. The table has 224 rows, matching
     * fixedMarkerCount, so valid row indexes run from 0 to 223.
     */
    private static double[][] coordinates = new double[][]{
            {-38.717077, -62.255054},
            {-38.717230, -62.255147},
            {-38.712048, -62.265205},
            {-38.712369, -62.265375},
            {-38.711295, -62.264074},
            {-38.712093, -62.264058},
            {-38.712379, -62.263969},
            {-38.709489, -62.261342},
            {-38.709770, -62.260890},
            {-38.710686, -62.260384},
            {-38.711112, -62.260029},
            {-38.710787, -62.260108},
            {-38.711609, -62.259667},
            {-38.711771, -62.259258},
            {-38.712483, -62.258996},
            {-38.712721, -62.258516},
            {-38.713412, -62.258249},
            {-38.713546, -62.257819},
            {-38.713979, -62.257793},
            {-38.714442, -62.257426},
            {-38.714394, -62.257115},
            {-38.714897, -62.256731},
            {-38.715298, -62.256679},
            {-38.715951, -62.256218},
            {-38.715859, -62.255932},
            {-38.716267, -62.255575},
            {-38.719062, -62.255468},
            {-38.718041, -62.256747},
            {-38.718272, -62.256147},
            {-38.717274, -62.257730},
            {-38.717009, -62.257773},
            {-38.716203, -62.259183},
            {-38.716445, -62.258467},
            {-38.715564, -62.259089},
            {-38.715667, -62.259576},
            {-38.715122, -62.260285},
            {-38.715519, -62.260079},
            {-38.714772, -62.260131},
            {-38.714838, -62.260444},
            {-38.714788, -62.260724},
            {-38.714528, -62.261306},
            {-38.713971, -62.261285},
            {-38.713859, -62.261417},
            {-38.713665, -62.262200},
            {-38.713967, -62.262020},
            {-38.713252, -62.262692},
            {-38.712959, -62.263279},
            {-38.712285, -62.262893},
            {-38.711206, -62.265109},
            {-38.710511, -62.264894},
            {-38.719137, -62.256327},
            {-38.718847, -62.256386},
            {-38.718372, -62.257867},
            {-38.717852, -62.257484},
            {-38.716414, -62.260259},
            {-38.715419, -62.261337},
            {-38.713254, -62.264416},
            {-38.713010, -62.263789},
            {-38.717255, -62.259759},
            {-38.716360, -62.260896},
            {-38.715297, -62.262298},
            {-38.718250, -62.258828},
            {-38.720658, -62.257809},
            {-38.719754, -62.258914},
            {-38.718900, -62.259934},
            {-38.717954, -62.261039},
            {-38.717126, -62.262079},
            {-38.716130, -62.263270},
            {-38.715368, -62.264257},
            {-38.719671, -62.257509},
            {-38.720323, -62.257895},
            {-38.720675, -62.258828},
            {-38.721152, -62.258979},
            {-38.721663, -62.260019},
            {-38.722274, -62.260449},
            {-38.723077, -62.261811},
            {-38.723688, -62.262187},
            {-38.724352, -62.263344},
            {-38.724725, -62.263568},
            {-38.725353, -62.264597},
            {-38.725277, -62.264224},
            {-38.718786, -62.258655},
            {-38.719310, -62.258938},
            {-38.719752, -62.259840},
            {-38.720212, -62.259997},
            {-38.720631, -62.260951},
            {-38.721329, -62.261451},
            {-38.721905, -62.262472},
            {-38.722907, -62.263293},
            {-38.723454, -62.264235},
            {-38.723956, -62.264556},
            {-38.724397, -62.265415},
            {-38.724927, -62.265658},
            {-38.725451, -62.265341},
            {-38.725462, -62.265747},
            {-38.724484, -62.266795},
            {-38.724823, -62.266632},
            {-38.723626, -62.267916},
            {-38.724023, -62.267717},
            {-38.722751, -62.269038},
            {-38.723217, -62.268802},
            {-38.721930, -62.270181},
            {-38.722362, -62.269945},
            {-38.721094, -62.271207},
            {-38.721467, -62.271130},
            {-38.720299, -62.272325},
            {-38.720726, -62.272051},
            {-38.719569, -62.273253},
            {-38.719871, -62.273218},
            {-38.718988, -62.273520},
            {-38.718825, -62.273043},
            {-38.718058, -62.272487},
            {-38.717945, -62.271952},
            {-38.716930, -62.271085},
            {-38.716462, -62.270210},
            {-38.715380, -62.269299},
            {-38.714940, -62.268360},
            {-38.714162, -62.267753},
            {-38.713880, -62.267110},
            {-38.713259, -62.266676},
            {-38.712836, -62.265859},
            {-38.713648, -62.264970},
            {-38.714218, -62.265361},
            {-38.714658, -62.266271},
            {-38.715188, -62.266474},
            {-38.715712, -62.267449},
            {-38.716428, -62.267955},
            {-38.717009, -62.268728},
            {-38.717291, -62.269393},
            {-38.717951, -62.270008},
            {-38.718520, -62.270940},
            {-38.718994, -62.271171},
            {-38.719457, -62.272024},
            {-38.719857, -62.272176},
            {-38.718658, -62.268877},
            {-38.718180, -62.268357},
            {-38.717877, -62.267707},
            {-38.717004, -62.266905},
            {-38.715748, -62.265401},
            {-38.715672, -62.264915},
            {-38.720491, -62.269332},
            {-38.719725, -62.267997},
            {-38.718924, -62.267328},
            {-38.718854, -62.266881},
            {-38.720513, -62.267121},
            {-38.720288, -62.266628},
            {-38.719673, -62.266242},
            {-38.719488, -62.265635},
            {-38.719007, -62.267953},
            {-38.718258, -62.268934},
            {-38.718505, -62.264552},
            {-38.717454, -62.263559},
            {-38.717157, -62.262851},
            {-38.716236, -62.262240},
            {-38.722056, -62.266945},
            {-38.721300, -62.265971},
            {-38.720621, -62.265133},
            {-38.719729, -62.264052},
            {-38.719064, -62.263320},
            {-38.718273, -62.262411},
            {-38.717146, -62.261047},
            {-38.722733, -62.265502},
            {-38.721689, -62.264311},
            {-38.720165, -62.262575},
            {-38.718976, -62.261073},
            {-38.718235, -62.260048},
            {-38.724670, -62.264115},
            {-38.724344, -62.264898},
            {-38.723850, -62.265145},
            {-38.723607, -62.265874},
            {-38.723105, -62.266207},
            {-38.722770, -62.267044},
            {-38.722000, -62.267677},
            {-38.721933, -62.268127},
            {-38.721272, -62.268631},
            {-38.721213, -62.269211},
            {-38.720150, -62.270230},
            {-38.720586, -62.270015},
            {-38.719397, -62.271153},
            {-38.719882, -62.270863},
            {-38.718736, -62.272086},
            {-38.719029, -62.272097},
            {-38.724563, -62.262352},
            {-38.723751, -62.263020},
            {-38.723614, -62.263601},
            {-38.722820, -62.264137},
            {-38.722811, -62.264729},
            {-38.721931, -62.265551},
            {-38.722221, -62.265562},
            {-38.720905, -62.266887},
            {-38.721264, -62.266745},
            {-38.720025, -62.268073},
            {-38.720554, -62.267710},
            {-38.718880, -62.269540},
            {-38.718777, -62.270062},
            {-38.717854, -62.270902},
            {-38.722274, -62.261391},
            {-38.721445, -62.262153},
            {-38.721135, -62.262813},
            {-38.720595, -62.263527},
            {-38.720085, -62.263870},
            {-38.719758, -62.264626},
            {-38.719336, -62.264830},
            {-38.718628, -62.266123},
            {-38.718842, -62.265490},
            {-38.718164, -62.266675},
            {-38.717624, -62.267110},
            {-38.717306, -62.267780},
            {-38.716971, -62.267930},
            {-38.716444, -62.268917},
            {-38.715590, -62.270055},
            {-38.721897, -62.258645},
            {-38.721002, -62.259735},
            {-38.720163, -62.260791},
            {-38.719246, -62.261956},
            {-38.718938, -62.262132},
            {-38.718489, -62.262941},
            {-38.717996, -62.263322},
            {-38.717324, -62.264154},
            {-38.717057, -62.264844},
            {-38.716552, -62.265201},
            {-38.715887, -62.266024},
            {-38.715750, -62.266419},
            {-38.710176, -62.260834}
    };

    /**
     * Bounds every loop over fixedMarkers. The array length below is taken from this value once,
     * when the class loads, so those loops rely on the two staying equal.
     */
    public static int fixedMarkerCount = 224;
    /**
     * The reference is final but the slots start out null. Each slot must hold a placed Marker
     * before updateMarkerVisibility or setMarkersHidden runs, since both call methods on every
     * slot.
     */
    public static final Marker[] fixedMarkers = new Marker[fixedMarkerCount];

    /**
     * Returns options for the no-parking point at table row i; an i outside 0..223 throws
     * ArrayIndexOutOfBoundsException. The caller adds the result to a map and keeps the returned
     * Marker.
     */
    public static MarkerOptions createProhibitedMarker(int i) {
        MarkerOptions mOptions = new MarkerOptions();
        mOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerne));
        mOptions = mOptions.position(new LatLng(coordinates[i][0], coordinates[i][1]));
        mOptions.title("Prohibido Estacionar");
        return mOptions;
    }

    /**
     * Builds options for a spot: a coloured bubble icon, a title chosen by the spot name, and a
     * snippet with its address. updateSpotMarker derives icon, title and snippet the same way for
     * an existing marker.
     */
    public static MarkerOptions createSpotMarker(ParkingSpot p, Context context) {

        MarkerOptions markerOptions = new MarkerOptions();
        Bitmap m = createSpotIcon(p, context);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(m));
        // The spot's float coordinates widen to double here. A spot parsed from an empty location
        // string sits at 0,0.
        markerOptions = markerOptions.position(new LatLng(p.latitude, p.longitude));
        // A spot named exactly "L" is shown as freed parking with no count. Any other name shows
        // its available number, e.g. available 3 gives "Lugares disponibles: 3". p.name must not
        // be null.
        if (p.name.equals("L")) {
            markerOptions.title("Estacionamiento liberado");
        } else {
            markerOptions.title("Lugares disponibles: " + p.available);
        }
        markerOptions.snippet(p.address + " - Cómo llegar?");

        return markerOptions;

    }

    /**
     * Options for the user's position marker: a fixed drawable, no title and no snippet.
     */
    public static MarkerOptions createUserMarker(LatLng userPosition) {

        MarkerOptions mOptions = new MarkerOptions();
        mOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.checkbox_blank_circle));

        return mOptions.position(userPosition);

    }

    /**
     * Refreshes the already placed spot marker at index i from p without recreating it. i must be
     * a valid index into markers, otherwise get throws IndexOutOfBoundsException. The icon is
     * rebuilt through createSpotIcon, as in createSpotMarker.
     */
    public static void updateSpotMarker(ParkingSpot p, int i, Context context) {

        Marker marker = markers.get(i);
        Bitmap m = createSpotIcon(p, context);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(m);
        try {
            // The icon goes straight to the marker's delegate using the descriptor's image field,
            // and that call can raise the checked RemoteException.
            marker.delegate.setIcon(bitmap.image);
        } catch (RemoteException remoteException) {
            // RemoteException is checked and this method declares no throws, so it is rethrown
            // wrapped in RuntimeRemoteException, which must therefore be unchecked.
            throw new RuntimeRemoteException(remoteException);
        }

        // Same title rule as createSpotMarker: "L" gives the freed-parking title, any other name
        // gives the count.
        if (p.name.equals("L")) {
            markers.get(i).setTitle("Estacionamiento liberado");
        } else {
            markers.get(i).setTitle("Lugares disponibles: " + p.available);
        }

        // set desc
        String description = p.address + " - Cómo llegar?";
        try {
            // The snippet is also set through the delegate, so the same wrapping into
            // RuntimeRemoteException applies.
            marker.delegate.setSnippet(description);
        } catch (RemoteException remoteException) {
            throw new RuntimeRemoteException(remoteException);
        }

    }

    /**
     * A spot marker is shown when SphericalUtil.computeDistanceBetween against either the user
     * position or the search position is below 300 metres, and hidden otherwise.
     */
    public static void updateMarkerVisibility(LatLng searchPosition, LatLng userPosition, boolean lotsShown) {

        // Dynamic markers (locations) visibility
        for (int i = 0; i < markers.size(); i++) {
            // Distances are in metres and either anchor is enough. A marker 250 m from the user
            // but 1 km from the search point is shown, while one 350 m from both is hidden.
            if (SphericalUtil.computeDistanceBetween(markers.get(i).getPosition(), userPosition) < 300 ||
                    SphericalUtil.computeDistanceBetween(markers.get(i).getPosition(), searchPosition) < 300) {
                markers.get(i).setVisible(true);
            } else {
                markers.get(i).setVisible(false);
            }
        }

        // Fixed markers (lots) visibility
        for (int i = 0; i < fixedMarkerCount; i++) {

            // Fixed markers also need lotsShown to be true. When it is false, every fixed marker
            // is hidden regardless of position.
            if ((SphericalUtil.computeDistanceBetween(fixedMarkers[i].getPosition(), userPosition) < 300 ||
                    SphericalUtil.computeDistanceBetween(fixedMarkers[i].getPosition(), searchPosition) < 300)
                    && lotsShown) {
                fixedMarkers[i].setVisible(true);
            } else {
                fixedMarkers[i].setVisible(false);
            }
        }

    }

    /**
     * Unlike updateMarkerVisibility, this ignores position. Every spot marker follows
     * markersHidden, and fixed markers show only when lotsShown is true and markersHidden is
     * false.
     */
    public static void setMarkersHidden(boolean markersHidden, boolean lotsShown) {

        // Dynamic markers (locations) visibility
        for (int i = 0; i < markers.size(); i++) {
            // When markersHidden is false, every spot is shown, even one far from both anchors,
            // until updateMarkerVisibility runs again.
            markers.get(i).setVisible(!markersHidden);
        }

        // Fixed markers (lots) visibility
        for (int i = 0; i < fixedMarkerCount; i++) {
            fixedMarkers[i].setVisible(lotsShown && !markersHidden);
        }

    }

    /**
     * getActiveNetworkInfo returns null when there is no active default network, so this is true
     * whenever one exists. Whether that network is actually connected is not checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Renders a speech-bubble bitmap whose colour and text reflect the spot: "L" for freed
     * parking, otherwise the available count from 0 to 6.
     */
    private static Bitmap createSpotIcon(ParkingSpot p, Context context) {

        // A new generator is made on every call, so no colour or text setting carries over from
        // one spot to the next.
        IconGenerator iconFactory = new IconGenerator(context);
        iconFactory.setStyle(IconGenerator.STYLE_GREEN);
        iconFactory.setTextAppearance(context, R.style.amu_Bubble_TextAppearance_Light);

        String text = "";
        if (p.name.equals("L")) {
            iconFactory.setColor(Color.parseColor("#4caf50"));
            text = "L";
        } else {
            // Counts share colours in three bands: 0 alone, 1 and 2 together, and 3 to 6 together.
            // Any other value, such as 7 or -1, matches no case, so the text stays empty and the
            // bubble keeps the STYLE_GREEN colour.
            switch (p.available) {
                case 0:
                    iconFactory.setColor(Color.parseColor("#a9292f"));
                    text = "0";
                    break;
                case 1:
                    iconFactory.setColor(Color.parseColor("#e7612c"));
                    text = "1";
                    break;
                case 2:
                    iconFactory.setColor(Color.parseColor("#e7612c"));
                    text = "2";
                    break;
                case 3:
                    iconFactory.setColor(Color.parseColor("#009b36"));
                    text = "3";
                    break;
                case 4:
                    iconFactory.setColor(Color.parseColor("#009b36"));
                    text = "4";
                    break;
                case 5:
                    iconFactory.setColor(Color.parseColor("#009b36"));
                    text = "5";
                    break;
                case 6:
                    iconFactory.setColor(Color.parseColor("#009b36"));
                    text = "6";
                    break;
            }
        }

        // Draws the text inside the styled bubble and returns the resulting bitmap.
        return iconFactory.makeIcon(text);

    }
}
