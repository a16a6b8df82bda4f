/*
 * Shows parking meters on a Google map, with spot data fetched from a municipal open-data service
 * and directions and address search on top. onCreate registers for onMapReady and starts a
 * one-minute timer. onMapReady sets up the map and the fixed prohibited markers, then starts the
 * first full ParkingDataTask. That task fills the index-aligned arrays parquimetros and info, then
 * runs MarkersLoadTask, which adds one map marker per spot in the same order, and sets the search
 * listeners. MarkersLoadTask ends by creating the location client, and onConnected may start
 * tracking. Later fetches from the timer or the update item only refresh availability, and the
 * fetching flag keeps a second fetch from starting while one runs.
 */
package ar.jallanor.parquimetrosbahiablanca;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.maps.android.ui.IconGenerator;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
        , OnMapReadyCallback

{
    /**
     * Static, true between onStart and onStop. The timer task refreshes only while it is true, so
     * no fetch starts while the activity is stopped.
     */
    static boolean started = false;

    /**
     * Centre of the default camera set in onMapReady at zoom 14.
     */
    LatLng bahiaBlanca = new LatLng(-38.7180758, -62.2644272);
    GoogleMap map;
    SharedPreferences prefs;
    /**
     * Changes to "gps" made by the tracking menu items go through this editor and are only written
     * when onStop commits.
     */
    SharedPreferences.Editor preferencesEditor;

    Marker userMarker;
    /**
     * Its position is given to MapMarkers.updateMarkerVisibility as the user's location. It starts
     * at the same point as the southwest corner of the camera bounds, and stopTracking moves it
     * back there.
     */
    MarkerOptions userMarkerOptions = new MarkerOptions()
            .position(new LatLng(-38.770819, -62.3379487));

    /**
     * Position of the last searched place, passed with the user position to
     * updateMarkerVisibility. showSearchResult and GeocodeTask move it.
     */
    MarkerOptions buscadoMarkerOptions = new MarkerOptions()
            .position(new LatLng(-38.770819, -62.3379487));
    Marker buscadoMarker;

    private Menu menu;
    MaterialSearchView searchView;
    /**
     * One client serves both the parking-data and the geocode requests.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private GoogleApiClient locationClient;
    private LocationRequest locationRequest;

    /**
     * Set before a ParkingDataTask starts and cleared in its onPostExecute on success and on
     * failure. refreshData and onMapReady check it before starting a task.
     */
    private boolean fetching = false;
    /**
     * Becomes true after the first successful fetch. refreshData passes it as updateOnly, so later
     * fetches only update availability instead of rebuilding the arrays.
     */
    private boolean dataLoaded = false;

    /** The one-minute refresh timer, started in onCreate and cancelled in onDestroy. */
    private Timer timer;

    /**
     * Search labels, one per spot, at the same index as the spot in parquimetros and its marker in
     * MapMarkers.markers.
     */
    String[] info;
    ParkingSpot[] parquimetros;

    /**
     * Looks for a label in info exactly equal to the query. On a match it centres the camera on
     * that spot at zoom 17 and opens its marker's info window; without one the query goes to
     * GeocodeTask. The listeners that call it are set only after a successful full load, so info
     * and parquimetros are filled by then.
     */
    private void showSearchResult(final String pQuery)
    {
        // The previous geocoded marker is removed on every search, even when the new query matches
        // a spot.
        if(buscadoMarker != null)
        {
            buscadoMarker.remove();
        }
        boolean markerIsSet = false;
        for(int i = 0; i < info.length ; i++)
        {
            // markerIsSet keeps only the first matching index; the loop still runs to the end
            // without acting again.
            if(markerIsSet == false && pQuery.equals(info[i]))
            {
                float parquimetroLat =  parquimetros[i].latitude;
                float parquimetroLong =  parquimetros[i].longitude;

                LatLng parquimetroCoords= new LatLng(parquimetroLat, parquimetroLong);

                // buscadoMarkerOptions gets the matched coordinates before its position is passed
                // to updateMarkerVisibility below.
                buscadoMarkerOptions.position(parquimetroCoords);

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(parquimetroCoords, 17));

                // Index i also picks the spot's marker, because MarkersLoadTask adds markers in
                // parquimetros order.
                Marker theMarker = MapMarkers.markers.get(i);
                try
                {
                    // The delegate call can throw RemoteException, which is rethrown unchecked as
                    // RuntimeRemoteException, as in onMapReady.
                    theMarker.delegate.showInfoWindow();
                }
                catch (RemoteException e)
                {
                    throw new RuntimeRemoteException(e);
                }

                MapMarkers.updateMarkerVisibility(buscadoMarkerOptions.getPosition(),userMarkerOptions.getPosition(), prefs.getBoolean("switch_estacionar", true));
                markerIsSet = true;
            }
        }
        if(markerIsSet == false)
        {
            // Geocoding runs off the UI thread; its onPostExecute adds the searched marker.
            new GeocodeTask().execute(pQuery);
        }
    }

    private void showMessage(String pMessage)
    {
        Toast.makeText(this, pMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing until the location client exists and is connected. Updates then go to
     * onLocationChanged, and the two tracking items swap. menu must already be set by
     * onCreateOptionsMenu.
     */
    private void startTracking()
    {
        if(locationClient!= null && locationClient.isConnected())
        {
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(locationClient, locationRequest, this);
            menu.findItem(R.id.action_seguimientoOn).setVisible(false);
            menu.findItem(R.id.action_seguimientoOff).setVisible(true);
        }
    }
    /**
     * Stops updates and removes the user marker. userMarkerOptions goes back to its initial
     * position, so a visibility refresh uses that point instead of the last fix. The "gps"
     * preference is left unchanged.
     */
    private void stopTracking()
    {
        if(locationClient!= null && locationClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            if(userMarker != null)
            {
                userMarker.remove();
            }
            userMarkerOptions.position(new LatLng(-38.770819, -62.3379487));
            // The refresh waits for onMapReady, and runs only when "switch_cercanos" is on
            // (default true).
            if(mapReady && prefs.getBoolean("switch_cercanos", true))
            {
                MapMarkers.updateMarkerVisibility(buscadoMarkerOptions.getPosition(),userMarkerOptions.getPosition(), prefs.getBoolean("switch_estacionar", true));
            }
            menu.findItem(R.id.action_seguimientoOn).setVisible(true);
            menu.findItem(R.id.action_seguimientoOff).setVisible(false);
        }
    }
    /**
     * Set at the end of onMapReady, after the fixed markers are on the map.
     */
    private boolean mapReady = false;

    /**
     * Called from the timer and the update menu item. It does nothing while a fetch runs or before
     * the map exists, and without network it only shows a toast.
     */
    private void refreshData()
    {
        if(fetching == false && map !=null) {
            if(MapMarkers.isNetworkAvailable(this))
            {
                fetching = true;
                // dataLoaded picks a full load (false) or an availability-only update (true).
                new ParkingDataTask().execute(new Boolean[]{dataLoaded});
            }
            else
            {
                showMessage("Debes tener acceso a internet");
            }
        }
    }

    // Location request every 10 s with high accuracy, then a connected location client
    private void createLocationClient()
    {
        locationRequest = new LocationRequest();
        // Each check call runs just before the field it precedes is assigned directly.
        LocationRequest.checkInterval();
        locationRequest.interval = 10000L;
        if(!locationRequest.explicitFastestInterval)
        {
            // When not set explicitly, the fastest interval is derived from the interval:
            // 10000 / 6.0 = 1666.67, truncated to 1666.
            locationRequest.fastestInterval = (long) (locationRequest.interval / 6.0);
        }
        LocationRequest.checkPriority();
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

        // The builder is filled field by field. Both listener lists get this activity, the
        // location API is added with no options, and the same empty scope list goes into both
        // scope sets before build.
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        Preconditions.checkNotNull(this, "Listener must not be null");
        clientBuilder.connectionCallbacks.add(this);
        Preconditions.checkNotNull(this, "Listener must not be null");
        clientBuilder.connectionFailedListeners.add(this);
        Api<Object> locationApi = LocationServices.API;
        Preconditions.checkNotNull(locationApi, "Api must not be null");
        clientBuilder.apis.put(locationApi, null);
        List scopes = Collections.emptyList();
        clientBuilder.allScopes.addAll(scopes);
        clientBuilder.requiredScopes.addAll(scopes);
        locationClient = clientBuilder.build();
        // connect returns at once, and onConnected or onConnectionFailed follows later. This
        // method only runs from MarkersLoadTask, so tracking can't start before the spot markers
        // exist.
        locationClient.connect();
    }

    /**
     * Each fix replaces the user marker: the old one is removed first so only one stays on the
     * map. When "switch_cercanos" is on, which spots are visible is then recomputed around the new
     * coordinates.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(userMarker !=null)
        {
            userMarker.remove();
        }
        LatLng coords = new LatLng(location.getLatitude(), location.getLongitude());
        userMarkerOptions = MapMarkers.createUserMarker(coords);
        userMarker = map.addMarker(userMarkerOptions);

        if(prefs.getBoolean("switch_cercanos", true))
        {
            MapMarkers.updateMarkerVisibility(buscadoMarkerOptions.getPosition(),coords, prefs.getBoolean("switch_estacionar", true));
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        if(prefs.getBoolean("gps", true))
        {
            startTracking();
        }
    }

    /**
     * Suspension and failure are not handled; tracking just stays off.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    /**
     * Turns off the map toolbar and rotation, keeps the camera target inside fixed bounds and the
     * zoom at 12 or more, then adds the fixed markers. It ends by starting the first fetch, always
     * as a full load regardless of dataLoaded.
     */
    @Override
    public void onMapReady(GoogleMap pMap) {
        map = pMap;

        UiSettings mapSettings = map.getUiSettings();
        try
        {
            mapSettings.delegate.setMapToolbarEnabled(false);
        }
        catch (RemoteException e)
        {
            throw new RuntimeRemoteException(e);
        }
        try
        {
            mapSettings.delegate.setRotateGesturesEnabled(false);
        }
        catch (RemoteException e)
        {
            throw new RuntimeRemoteException(e);
        }
        //default camera over the city
        CameraUpdate defaultCoords = CameraUpdateFactory.newLatLngZoom(bahiaBlanca, 14.0f);
        map.moveCamera(defaultCoords);
        //camera bounds and min zoom
        LatLngBounds localBounds = new LatLngBounds(new LatLng(-38.770819, -62.3379487), new LatLng(-38.649861, -62.1807557));
        try
        {
            map.delegate.setLatLngBoundsForCameraTarget(localBounds);
        }
        catch (RemoteException e)
        {
            throw new RuntimeRemoteException(e);
        }

        try
        {
            map.delegate.setMinZoomPreference(12.0f);
        }
        catch (RemoteException e)
        {
            throw new RuntimeRemoteException(e);
        }

        // Fixed markers are stored by index in MapMarkers.fixedMarkers, fixedMarkerCount entries
        // in all.
        for(int i = 0; i < MapMarkers.fixedMarkerCount; i++)
        {
            MapMarkers.fixedMarkers[i] = map.addMarker(MapMarkers.createProhibitedMarker(i));
        }
        if(prefs.getBoolean("switch_cercanos", true))
        {
            // With "switch_cercanos" on, markers start hidden until a user or search position is
            // known.
            MapMarkers.setMarkersHidden(true, prefs.getBoolean("switch_estacionar", true));
        }
        // Set before the fetch below, so stopTracking can refresh visibility from here on.
        mapReady = true;


            // Unlike refreshData, no toast is shown without network; the timer or the update item
            // can load the data later.
            if(MapMarkers.isNetworkAvailable(this) && fetching == false)
            {
                fetching = true;
                new ParkingDataTask().execute(new Boolean[]{false});
            }



        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the settings screen opened from the menu. RESULT_CANCELED is what
        // leaving it with Back returns.
        if(requestCode == 0 && resultCode == RESULT_CANCELED)//coming back from settings
        {
            // With "switch_cercanos" on, visibility follows the searched and user positions;
            // otherwise every marker goes through setMarkersHidden.
            if(prefs.getBoolean("switch_cercanos", true))
            {
                MapMarkers.updateMarkerVisibility(buscadoMarkerOptions.getPosition(),userMarkerOptions.getPosition(), prefs.getBoolean("switch_estacionar", true));
            }
            else
            {
                // In this branch "switch_cercanos" is false, so the hide flag passed is false.
                MapMarkers.setMarkersHidden(prefs.getBoolean("switch_cercanos", true), prefs.getBoolean("switch_estacionar", true));
            }
        }
    }

    @Override
    public void onBackPressed () {
        // Back first closes an open search; otherwise the task moves to the background and this
        // activity isn't finished.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Donde Paro");
        setSupportActionBar(toolbar);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // register for the map-ready callback
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("getMapAsync must be called on the main thread.");
        }
        SupportMapFragment.FragmentDelegate fragmentDelegate = mapFragment.delegate;
        // With the fragment's map delegate present the callback is registered now; otherwise it is
        // added to pendingCallbacks.
        if(fragmentDelegate.mapDelegate != null)
        {
            fragmentDelegate.mapDelegate.getMapAsync(this);
        }
        else
        {
            fragmentDelegate.pendingCallbacks.add(this);
        }

        // This one "Settings" file holds "gps", "switch_cercanos" and "switch_estacionar".
        prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        preferencesEditor = prefs.edit();

        searchView = findViewById(R.id.search_view);

        timer = new Timer();
        // The timer runs on its own thread, so the refresh is posted to the UI thread, where
        // refreshData's flags and the map are used.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(MapsActivity.started)
                        {
                            refreshData();
                        }
                    }
                });
            }
        };
        // First run after 60000 ms, then every 60000 ms until onDestroy cancels the timer.
        timer.scheduleAtFixedRate(timerTask, 60000, 60000); // min

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // Links the search view to the action-bar search item.
        searchView.setMenuItem(item);

        if(prefs.getBoolean("gps", true))
        {
            menu.findItem(R.id.action_seguimientoOff).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.action_seguimientoOn).setVisible(true);
        }
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean flag = true;
        switch (id) {
            case R.id.action_settings:
                // Request code 0 is what onActivityResult checks on return from settings.
                startActivityForResult(new Intent(this, SettingsActivity.class),0);
                break;
            case R.id.action_tutorial:
                startActivity(new Intent(this, TutorialActivity.class));
                break;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.action_update:
                refreshData();
                break;
            //location buttons
            case R.id.action_seguimientoOn:
                startTracking();
                // Only the editor changes here; onStop commits the new "gps" value.
                preferencesEditor.putBoolean("gps", true);
                break;
            case R.id.action_seguimientoOff:
                stopTracking();
                preferencesEditor.putBoolean("gps", false);
                break;
            default:
                // Items not listed return false without calling the superclass.
                flag = false;
        }
        return flag;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Updates stop whenever the activity leaves the foreground; onResume restarts them when
        // "gps" is on.
        stopTracking();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(locationClient != null && locationClient.isConnected() && prefs.getBoolean("gps", true))
        {
            startTracking();
        }
    }
    @Override
    public void onStart ( ) {
        super.onStart();
        started = true;
    }
    @Override
    public void onStop ( ) {
        super.onStop();
        started = false;

        // commit writes synchronously, saving any "gps" change from the tracking items.
        preferencesEditor.commit();//save all changes done to preferences
    }
    @Override
    protected void onDestroy ( ) {
        super.onDestroy();
        // Cancelling stops every later run of the refresh task.
        timer.cancel();
    }

    /**
     * Builds one MarkerOptions per spot in the background with MapMarkers.createSpotMarker. On the
     * UI thread it adds them to the map in order, sets the directions handler and then creates the
     * location client.
     */
    final class MarkersLoadTask extends AsyncTask<ParkingSpot, Void, MarkerOptions[]>
    {
        @Override
        protected MarkerOptions[] doInBackground(ParkingSpot... params) {
            MarkerOptions[] result = new MarkerOptions[params.length];
            for (int i = 0; i < params.length; i++) {
                result[i] = MapMarkers.createSpotMarker(params[i], getApplicationContext());
            }
            return result;
        }

        @Override
        protected void onPostExecute(MarkerOptions[] markerArray) {

            // markers is static: markers left by an earlier (recreated) activity are dropped.
            MapMarkers.markers.clear();
            // markerArray has one entry per element of parquimetros, in the same order, so marker
            // i matches parquimetros[i] and info[i].
            for(int i = 0; i < parquimetros.length; i++)
            {
                MapMarkers.markers.add(map.addMarker(markerArray[i]));
                // Spot markers start hidden when "switch_cercanos" is on (default) and visible
                // when it is off.
                MapMarkers.markers.get(i).setVisible(!prefs.getBoolean("switch_cercanos", true));
            }
            // tapping a spot's info window opens directions from the user's position
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Markers with the text "Prohibido Estacionar" open no directions.
                    // Without a user marker the start is left to the maps app (the device's position).
                    if(!marker.getTitle().equals("Prohibido Estacionar")) {
                        // Example: with the user marker at (-38.7, -62.2) and the spot at (-38.71,
                        // -62.27), the query part is saddr=-38.7,-62.2&daddr=-38.71,-62.27.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?" + (userMarker == null ? "" : "saddr="
                                        + userMarker.getPosition().latitude + ","
                                        + userMarker.getPosition().longitude + "&")
                                        + "daddr=" + marker.getPosition().latitude + ","
                                        + marker.getPosition().longitude));
                        startActivity(intent);
                    }
                }
            });

            createLocationClient();
        }
    }

    /**
     * Fetches the parking dataset, forcing a network response, and reads its "result" array. A
     * full load rebuilds parquimetros and info from the entries that pass isSpot; an update only
     * overwrites each spot's availability, walking the same filtered entries in order.
     */
    private final class ParkingDataTask extends AsyncTask {
        /**
         * Cleared by any JSON or IO error. onPostExecute decides on this flag, not on the returned
         * value.
         */
        private boolean success = true;
         private Boolean updateOnly;

        private Boolean fetchParkingSpots(Boolean... pUpdateOnly)
        {
            // Kept in a field so onPostExecute can choose between the full-load and update paths.
            updateOnly = pUpdateOnly[0];
            try
            {
                String url = "http://api.datos.bahiablanca.gob.ar/api/v2/datastreams/PARQU-EN-BAHIA-BLANC/data.pjson/?auth_key=YOUR_AUTH_KEY";
                Request request = new Request.Builder()
                        .url(url)
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build();
                // The call runs synchronously on the doInBackground thread.
                Response requestResult = httpClient.newCall(request).execute();
                JSONObject resultJson = new JSONObject(requestResult.body().string());
                JSONArray spots = resultJson.getJSONArray("result");//parse JSON
               if(updateOnly == false)//first time loading data
               {
                   // The first pass counts the spot entries so both arrays can be sized exactly.
                   int arrayLength = 0;
                   for(int i = 0; i<spots.length(); i++)
                   {
                       if(isSpot(spots.getJSONObject(i))) {
                           arrayLength++;
                       }
                   }
                   parquimetros = new ParkingSpot[arrayLength];
                   info = new String[arrayLength];
                   // j walks the raw array and skips entries that are not spots, while i counts
                   // only spots. For entries [spot, other, spot], i=0 takes j=0, then j skips 1
                   // and i=1 takes j=2.
                   int j = 0;
                   for(int i = 0; i <parquimetros.length; i++)
                   {
                       while(isSpot(spots.getJSONObject(j)) == false) { j++; }
                       JSONObject jSpot = spots.getJSONObject(j++);
                       // Missing fields get the optString and optInt defaults: an empty string and
                       // 0.
                       parquimetros[i]  = new ParkingSpot(jSpot.optString("Zona"), jSpot.optInt("Codigo"), jSpot.optInt("Disponibilidad"), jSpot.optString("Coordenadas"), jSpot.optString("Direccion"));

                       // assignUniqueAddress reads info[0..i-1], so labels must be assigned in
                       // index order.
                       assignUniqueAddress(jSpot.optString("Direccion"), i);
                   }
               }
               else //have already loaded the data, so just update the spot's availability
               {
                   // Spots are matched to parquimetros by position among the filtered entries, so
                   // the response must list them in the same order as at the first load.
                   int j = 0;
                   for(int i = 0; i <parquimetros.length; i++)
                   {
                       while(isSpot(spots.getJSONObject(j)) == false) { j++; }
                       JSONObject jSpot = spots.getJSONObject(j++);
                       // Unlike optInt above, getInt throws JSONException when "Disponibilidad" is
                       // missing, which marks the whole fetch failed.
                       parquimetros[i].available = jSpot.getInt("Disponibilidad");
                   }
               }
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
            return true;
        }

        /** A spot is an entry with "Zona" and a non-empty "Direccion"; other entries are skipped. */
        private boolean isSpot(JSONObject pSpot)
        {
            return pSpot.has("Zona") && pSpot.has("Direccion") && pSpot.optString("Direccion").equals("") == false;
        }

        /**
         * Turns an address into a hundred-range search label. pData needs at least 4 characters.
         * With two digits, "Calle 45" becomes "Calle 0-100". Only the first spot with a given
         * label keeps it; later duplicates are labelled with their own address.
         */
        private void assignUniqueAddress(String pData, int index)
        {
            boolean isRepeated = false;
            String address;
            // A space four characters from the end means a three-digit house number, as in "Street
            // 491".
            if(pData.charAt(pData.length()-4) == ' ')
            {
                address = pData.substring(0, pData.length() - 2) + "00" ; // ie "Street 491" becomes "Street 400"
                address += "-" + (Integer.parseInt( pData.substring(pData.length() - 3, pData.length() - 2)) +1) + "00"; // and then "Street 400-500"
            }
            else
            {
                address = pData.substring(0, pData.length() - 2) + "0" ; // the last two characters become "0"
                address += "-" + 100; // followed by "-100"
            }

            // Only labels at earlier indexes are compared. For "Street 410" then "Street 455", the
            // first gets "Street 400-500" and the second keeps "Street 455".
            for(int j = 0; j < index && isRepeated == false ; j++)
            {
                if(info[j].equals(address))
                {
                    isRepeated = true;
                }
            }
            if(isRepeated == false)
            {
                info[index] = address;
            }
            else
            {
                info[index] = pData;
            }

        }



        @Override
        protected Object doInBackground(Object[] params) {
            return fetchParkingSpots((Boolean[]) params);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            if (success == true)
            {
                if(updateOnly == false) {
                    // Markers are created in their own task, while the listeners below read info
                    // and parquimetros, which are already filled.
                    new MarkersLoadTask().execute(parquimetros);

                    searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Submitting runs the full search, including geocoding when no label
                            // matches.
                            showSearchResult(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Only text exactly equal to a label acts: it jumps to that spot, runs
                            // the search and closes the view; partial text does nothing.
                            boolean isRealAddress = false;
                            int index = 0;
                            for(int i = 0; i < info.length && isRealAddress == false; i++)
                            {
                                if(newText.equals(info[i]))
                                {
                                    isRealAddress = true;
                                    index = i;
                                }
                            }
                            if(isRealAddress == true)
                            {
                                CameraUpdate coords = CameraUpdateFactory.newLatLngZoom(new LatLng(parquimetros[index].latitude, parquimetros[index].longitude), 17);
                                map.moveCamera(coords);
                                showSearchResult(newText);
                                searchView.closeSearch();
                            }
                            return false;
                        }

                    });
                    searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                        @Override
                        public void onSearchViewShown() {
                            // Suggestions are the labels in info, set again each time the search
                            // view opens.
                            searchView.setSuggestions(info);
                        }
                    });
                }
                else
                {


             for(int i = 0; i < parquimetros.length; i++)
             {

                 // Existing markers are updated in place by index from the refreshed availability.
                 MapMarkers.updateSpotMarker(parquimetros[i], i, getApplicationContext());
               Log.d("markers update:", i + ", parquimetros lenght"+parquimetros.length);
             }

                }

                // dataLoaded is only set on success. After a failed first load the next refresh
                // tries a full load again.
                fetching = false;
                dataLoaded = true;
            }
            else
            {
                fetching = false;
                showMessage("Los servidores de la municipalidad no responden");
            }
        }
    }

    /**
     * Requests the geocoding web service for the UTF-8 URL-encoded query with a fixed locality
     * suffix appended. It returns the response body together with the query, or a one-element
     * array holding "error" after any exception.
     */
    private String[] fetchGeocode(String pQuery)
    {
        try
        {
            Request request = new Request.Builder()
                    .url("https://maps.googleapis.com/maps/api/geocode/json?&address="+URLEncoder.encode(pQuery, "UTF-8")+"%20bahia%20blanca%2C%20buenos%20aires%2C%20argentina")
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            return new String[]{httpClient.newCall(request).execute().body().string(), pQuery};
        }
        catch (Exception e)
        {
            // any failure is reported as an error result
        }

        return new String[]{"error"};
    }

    /**
     * Runs fetchGeocode in the background. On the UI thread it reads the first result's location,
     * adds the searched marker with a "D" icon there, zooms the camera to 17 on it and updates
     * marker visibility.
     */
    private final class GeocodeTask extends AsyncTask<String, Void, String[]>
    {
        @Override
        protected String[] doInBackground(String... params) {
            return fetchGeocode(params[0]);
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {

                if (result.equals("Error")) {
                    showMessage("No se encontró la calle");
                    return;
                }
                else {
                    JSONObject json = new JSONObject(result[0]);

                    // A response with an empty "results" array makes getJSONObject(0) throw, so an
                    // unknown street ends in the not-found toast below.
                    double longitude = ((JSONArray) json.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                    double latitude = ((JSONArray) json.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    LatLng cords = new LatLng(latitude, longitude);

                    IconGenerator iconFactory = new IconGenerator(getApplicationContext());
                    iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                    iconFactory.setTextAppearance(getApplicationContext(), R.style.amu_Bubble_TextAppearance_Light);
                    iconFactory.setColor(getResources().getColor(R.color.colorAccent));
                    // position returns the same MarkerOptions, so searchedOptions and
                    // buscadoMarkerOptions are one object. Its new position is what later
                    // visibility updates use.
                    MarkerOptions searchedOptions = buscadoMarkerOptions.position(cords);
                    searchedOptions.title(result[1]);
                    searchedOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon("D")));

                    buscadoMarker = map.addMarker(buscadoMarkerOptions);
                    CameraUpdate coords = CameraUpdateFactory.newLatLngZoom(cords, 17);
                    map.moveCamera(coords);

                    MapMarkers.updateMarkerVisibility(buscadoMarkerOptions.getPosition(), userMarkerOptions.getPosition(), prefs.getBoolean("switch_estacionar", true));
                }
            } catch (final JSONException e) {
                // Every JSON error ends in the same not-found toast, with no marker added.
                e.printStackTrace();
                showMessage("No se encontró la calle");
            }
        }
    }

}
