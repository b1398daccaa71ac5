/*
 * A success flag, a reason string and a float balance.
 */
package ninja.mbs.amjaadidriver.gson;

public class UseCoupon {
    public boolean success;
    public String reason;
    public float balance;
}
