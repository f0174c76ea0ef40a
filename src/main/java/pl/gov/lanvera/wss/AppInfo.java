/*
 * Supplies the fixed version string that health-check messages carry and compare.
 */
package pl.gov.lanvera.wss;

public final class AppInfo {

    public static final String getVersion() {
        return "1.0.0";
    }
}
