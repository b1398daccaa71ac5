/*
 * A keep_searching flag and an integer vehicles_pings count, with no behaviour.
 */
package ninja.mbs.amjaadidriver.gson;

public class TripPing {
    public boolean keep_searching;
    public int vehicles_pings;
}
