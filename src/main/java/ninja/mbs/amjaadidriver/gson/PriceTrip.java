/*
 * Two string fields holding a trip cost and a discounted cost.
 */
package ninja.mbs.amjaadidriver.gson;

public class PriceTrip {
    public String after_discount;
    public String trip_cost;
}
