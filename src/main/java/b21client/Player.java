/*
 * Plain holder for a player's ratings, role and profile text; strings start empty, not null.
 */
package b21client;

public class Player
{
  public int rating;
  public int bestRating;
  public int role;
  public String nickname = "";
  public String country = "";
  public String region = "";
  public String city = "";
  public String photo = "";
  public String title = "";
  public String gift = "";
}
