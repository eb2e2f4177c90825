/*
 * Mutable public-field record for one tournament entry, with no behaviour; callers fill and read
 * the fields directly.
 */
package b21client;

public
class Tournament
{
  public String name;
  public int tipo = 0;
  public String players;
  public String time;
  public String timeControl;
  public String white;
  public String black;
  public String status;
  public int state;  
  public int bstate;
  public int wstate;
}
