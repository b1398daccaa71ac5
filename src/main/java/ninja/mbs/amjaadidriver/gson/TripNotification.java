/*
 * A trip serial, string endpoints, a float distance and cost, and a note.
 */
package ninja.mbs.amjaadidriver.gson;

public class TripNotification {
    public int trip_sn;
    public String pick_up;
    public String drop_off;
    public float distance;
    public float cost;
    public String note;
}
