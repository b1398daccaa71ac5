/*
 * A float LAT and LNG pair; Gson matches these upper-case names exactly as written.
 */
package ninja.mbs.amjaadidriver.gson;

public class VehicleLocation {
    public float LAT;
    public float LNG;
}
