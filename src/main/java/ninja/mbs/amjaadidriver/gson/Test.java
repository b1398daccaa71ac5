/*
 * Wraps a single string array in the public field contents.
 */
package ninja.mbs.amjaadidriver.gson;

public class Test {
    public String[] contents;
}
