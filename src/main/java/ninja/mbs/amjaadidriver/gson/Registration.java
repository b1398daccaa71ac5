/*
 * Public fields for a user id and key, profile text, two flags and a vehicle class.
 */
package ninja.mbs.amjaadidriver.gson;

public class Registration {

public int user_id;
public String key;
public String gui;
public String fullname;
public String logo;
public String email;
public boolean is_new;
public boolean is_cap;
public String vehicle_class;



}
