/*
 * Passenger fields filled by Gson in getPassengerData; coordinates are kept as "lat,lng" strings.
 */
package ninja.mbs.amjaadidriver.gson;

public class PassengerInfo {

    public String logo;
    public String fullname;
    public String pick_up;
    public String drop_off;
    public String phone;
}
