package b21client;

// Class used to get user data.
// User has:
//  User name, personal name, ratings per game type.
//  Wins, looses and draws. Admin, VIP and computer flags.
//
public
class User
{
  /**
   * Fields start unset: strings null, numbers zero, flags false, until a caller fills them.
   */
  public String nickname;
  public String personalNickname;
  public int rating;
  public int blindRating;
  public int wildRating;
  public int atomicRating;
  public int randomRating;
  public int looserRating;
  public int wins;
  public int looses;
  public int draws;
  public boolean admin;
  public boolean vip;
  public boolean computer;
  public int restriction;
  public int clubis;
  public int channel;
  public String password;
};
