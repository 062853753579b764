package db;

public final class DbSequenceProvider {
    public static Long nextValue(String sequence) { return null; }
    public static int nextTestItem(Long injectorId) { return 0; }
}
