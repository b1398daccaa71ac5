/*
 * Holds an array of VehicleLocation entries in the field vehicles.
 */
package ninja.mbs.amjaadidriver.gson;

public class VehicleAround {
    public VehicleLocation[] vehicles;
}
