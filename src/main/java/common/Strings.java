package common;

/**
 * String joining for the call sites that build keys from parts.
 */
public class Strings {
    public static String concat(String... parts) {
        return String.join("", parts);
    }
}
