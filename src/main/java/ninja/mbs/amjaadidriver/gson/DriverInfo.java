/*
 * Public fields for a driver's profile, car details and float coordinates.
 */
package ninja.mbs.amjaadidriver.gson;

public class DriverInfo {
    public String logo;
    public String fullname;
    public String color;
    public String model;
    public String plate;
    public float lat;
    public float lng;
    public String phone;
}
