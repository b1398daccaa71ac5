/*
 * Holds a balance and a credit as floats, with no behaviour.
 */
package ninja.mbs.amjaadidriver.gson;

public class ReadMoney {
    public float balance;
    public float credit;
}
