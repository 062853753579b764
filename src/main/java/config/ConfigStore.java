/*
 * Keeps settings in a properties file whose path comes from the stand.settings system property,
 * default stand.properties, and reloads that file on every access. getConnection lazily opens one
 * shared H2 connection, runs the classpath schema script when TB_INJECTOR is absent, and reopens
 * the connection once it is closed. The journal and history inserts use that connection and log
 * SQL errors instead of throwing them.
 */
package config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import db.SqlStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Settings (a properties file), the one H2 connection and the test journal. */
public final class ConfigStore {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigStore.class);
    /**
     * Shared by every caller; only getConnection assigns it, under the class lock.
     */
    private static Connection connection;

    /**
     * The path is read on each call, so the system property decides which file every access uses.
     */
    private static File settingsFile() {
        return new File(System.getProperty("stand.settings", "stand.properties"));
    }

    /**
     * A missing file gives empty settings; a read error is logged, and whatever was loaded so far
     * is returned.
     */
    private static Properties load() {
        Properties p = new Properties();
        if (settingsFile().exists()) {
            try (InputStream in = new FileInputStream(settingsFile())) {
                p.load(in);
            } catch (IOException e) {
                LOG.error("", e);
            }
        }
        return p;
    }

    /**
     * No caching: each call rereads the whole file, and an absent key gives null.
     */
    public static synchronized String get(String key) {
        return load().getProperty(key);
    }

    /**
     * Rewrites the whole file with its current contents plus the new value; the class lock keeps
     * two set calls in this process from interleaving.
     */
    public static synchronized void set(String key, String value) {
        Properties p = load();
        p.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(settingsFile())) {
            p.store(out, null);
        } catch (IOException e) {
            LOG.error("", e);
        }
    }

    /** The one connection; reopened when closed (the importers end with SHUTDOWN COMPACT). */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                // The database path comes from stand.db, default ./data/stand, made absolute;
                // NON_KEYWORDS lets KEY and VALUE serve as column names, which the insert in
                // saveTargetCalc needs.
                connection = DriverManager.getConnection("jdbc:h2:" + new File(System.getProperty("stand.db", "./data/stand")).getAbsolutePath()
                        + ";NON_KEYWORDS=KEY,VALUE");
                try (ResultSet tables = connection.getMetaData().getTables(null, null, "TB_INJECTOR", null); Statement st = connection.createStatement()) {
                    // A database without TB_INJECTOR is treated as new and built from schema.sql
                    // on the classpath.
                    if (!tables.next()) {
                        st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds one journal row with the given values; a failure is logged so the caller carries on.
     */
    public static void recordEvent(int kind, String title, int start1stop0, long id, int ext, String name, int channels, int tests) {
        try (SqlStatement s = new SqlStatement("INSERT INTO tb_journal(kind, title, start_stop, injector_id, ext, injector_name, channels, tests) "
                + "VALUES(:kind, :title, :start, :id, :ext, :name, :channels, :tests)", getConnection())) {
            s.setParameter("kind", kind);
            s.setParameter("title", title);
            s.setParameter("start", start1stop0);
            s.setParameter("id", id);
            s.setParameter("ext", ext);
            s.setParameter("name", name);
            s.setParameter("channels", channels);
            s.setParameter("tests", tests);
            s.executeUpdate();
        } catch (SQLException e) {
            LOG.error("", e);
        }
    }

    /** A C3I calculation (InjectorC3I as JSON) into the history that FrdC3I lists by family. */
    public static void saveTargetCalc(String family, String targetCode, String injectorName, String json) {
        try (SqlStatement s = new SqlStatement("INSERT INTO tb_injector_hist(local, key, serial_numb, value) "
                + "VALUES(1, :key, :name, :value)", getConnection())) {
            // The row key is the family and the target code joined by one space, so family F and
            // code T give "F T"; local is fixed at 1.
            s.setParameter("key", family + " " + targetCode);
            s.setParameter("name", injectorName);
            s.setParameter("value", json);
            s.executeUpdate();
        } catch (SQLException e) {
            LOG.error("", e);
        }
    }
}
