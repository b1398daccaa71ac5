/*
 * A trip serial number with a float cost and a discounted cost.
 */
package ninja.mbs.amjaadidriver.gson;

public class TripData {
    public int trip_sn;
    public float trip_cost;
    public float after_discount;
}
