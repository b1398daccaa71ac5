package ninja.mbs.amjaadidriver.POJO;

import java.util.List;

/**
 * The directions answer of RetrofitMaps.getDistanceDuration, as far as NavDraw reads it: the legs
 * of each route with their distance and duration texts.
 */
public class Example {
    /**
     * Gson fills fields by their JSON key names; keys with no field are skipped.
     */
    public List<Route> routes;

    public static class Route {
        public List<Leg> legs;
    }

    public static class Leg {
        public Text distance;
        public Text duration;
    }

    public static class Text {
        public String text;
    }
}
