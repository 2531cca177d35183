package in.dalnelio.kirtandarbar.util;

/**
 * Player helpers. RadioActivity only constructs it; no helper is called yet.
 */
public class Utilities {
}
