package unnamed;

/**
 * Build settings. defaultLanguage indexes the loader's language codes (0 is English).
 */
public final class Config {
    public static int defaultLanguage = 0;
}
