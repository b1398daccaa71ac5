package ninja.mbs.amjaadidriver;

/**
 * Holds the name of the custom C2D_MESSAGE permission, built from the app's package name.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive remote notifications from Google Play Services
     * */
    public static final String C2D_MESSAGE = "ninja.mbs.amjaadidriver.permission.C2D_MESSAGE";
  }
}
