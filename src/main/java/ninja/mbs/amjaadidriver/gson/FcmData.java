/*
 * Flat holder of trip fields: integer serials, float amounts and distance, string coordinates and
 * text, with no methods.
 */
package ninja.mbs.amjaadidriver.gson;

public class FcmData {
    public String note;
    public String body;
    public int stage;
    public String pick_up;
    public String drop_off;
    public int accepted_trip_sn;
    public int psn;
    public int trip_sn;
    public String code;
    public String pick_up_address;
    public String drop_off_address;
    public float cost;
    public float after_discount;
    public float distance;
    public String title;
}
