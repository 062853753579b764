package config;

import java.sql.Connection;

public final class ConfigStore {
    public static String get(String key) { return null; }
    public static void set(String key, String value) { }
    public static Connection getConnection() { return null; }
    public static void recordEvent(int kind, String title, int start1stop0, long id, int ext, String name, int channels, int tests) { }
    public static void saveTargetCalc(String family, String targetCode, String injectorName, String json) { }
}
