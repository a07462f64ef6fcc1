/* Stand-in for a notification that libbox asks the platform to show. */
package libbox;

public class Notification {
    public String title;
    public String body;
}
