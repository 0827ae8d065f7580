/*
 * Plain holder for one server setting entry and its display text.
 */
package lorvetia.httpfileserver;

public final class ServerConfig {
    public String name;
    public String label;
    public boolean enabled;
    public String description;
    public String value;
    public String path;
}
