/*
 * Plain record for one event list entry: type, name, time and uid.
 */
package b21client;

public class EventListRecord {
  public int eventType;
  public String name;
  public String time;
  public String uid;
}
