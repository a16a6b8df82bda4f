/*
 * Holds one parking spot's name, zone, free-space count, address and coordinates, parsing the
 * coordinates out of a single string.
 */
package ar.jallanor.parquimetrosbahiablanca;

public final class ParkingSpot {

    String address;
    int available;
    float latitude;
    float longitude;
    String name;
    private int zone;

    public ParkingSpot(String na, int z, int a, String g, String ad) {

        name = na;
        zone = z;
        available = a;

        // "latitude,longitude"
        int firstComma;
        if (g.length() > 0) {
            firstComma = g.indexOf(',');
            // An empty g gives 0,0. A g with no comma makes indexOf return -1, so substring
            // throws.
            latitude = Float.valueOf(g.substring(0, firstComma));
            longitude = Float.valueOf(g.substring(firstComma + 1, g.length()));
        } else {
            latitude = 0;
            longitude = 0;
        }

        address = ad;

    }
}
