/*
 * Describes one seek or play request: time control, game type, colour, rank mask, club value and
 * option flags. The full constructor also derives guest, computer and disabled flags once, from
 * the nickname, the connection state and the current user, so they do not follow later changes.
 */
package b21client;

import android.activities.MainActivity;

import b21.util.Util;

public class Reto
{
  public String nickname;
  public int rating;
  public int min;
  public int sec;
  public int gameType;
  public int color;
  public int clubis;
  public boolean withRating;
  public boolean qdp;
  public int ranks;
  public boolean allowedToWatch;
  public boolean isPrivate;
  public boolean guest;
  public boolean computer;
  public boolean disabled;
  public boolean noComputers;
  public boolean onlyVip;
  public boolean fide;
  
  /**
   * Compares nickname, clock, type, rating, colour, ranks and the listed flags; clubis, fide and
   * the derived flags are ignored.
   */
  public boolean equals(Object o)
  {
    boolean same = false;
    if ((o instanceof Reto))
    {
      Reto r = (Reto)o;
      same = (this.nickname.equals(r.nickname)) && (this.min == r.min) && (this.sec == r.sec) && (this.gameType == r.gameType) && (this.rating == r.rating) && (this.color == r.color) && (this.ranks == r.ranks) && (this.qdp == r.qdp) && (this.withRating == r.withRating) && (this.allowedToWatch == r.allowedToWatch) && (this.isPrivate == r.isPrivate) && (this.onlyVip == r.onlyVip) && (this.noComputers == r.noComputers);
    }
    return same;
  }
  
  public Reto() {}
  
  public Reto(String nickname, int rating, int min, int sec, int gameType, int color, int clubis, boolean qdp, boolean rated, int ranks, boolean allowedToWatch, boolean isPrivate, boolean noComputers, boolean onlyVip, boolean isFide)
  {
    this.nickname = nickname;
    this.rating = rating;
    this.min = min;
    this.sec = sec;
    this.gameType = gameType;
    this.color = color;
    this.clubis = clubis;
    this.withRating = rated;
    this.qdp = qdp;
    this.ranks = ranks;
    this.allowedToWatch = allowedToWatch;
    this.isPrivate = isPrivate;
    this.guest = ((nickname != null) && (Util.isGuestNick(nickname)));
    // Computer nicknames end in "(c)", checked case-insensitively.
    this.computer = ((nickname != null) && (nickname.toLowerCase().endsWith("(c)")));
    // Subtraction binds before the shift, so a rank of 3 gives bit mask 4 to test against ranks.
    int userRank = 1 << Util.returnRank(Util.returnUserRating(gameType)) - 1;
    // Without a user connection only guest nicknames stay enabled. With one, it is disabled if
    // ranks lacks the user's bit and it is not private, if it bars computers and the user is one,
    // if it needs VIP and the user lacks it, or if clubis is positive and above the user's.
    if (MainActivity.connectionState != MainActivity.ConnectionState.CONNECTED_AS_USER) {
      this.disabled = (!Util.isGuestNick(nickname));
    } else {
      this.disabled = (((ranks & userRank) == 0) && (!isPrivate) || ((Client.user.computer) && (noComputers)) || ((!Client.user.vip) && (onlyVip)) || ((clubis > 0) && (Client.user.clubis < clubis)));
    }
    this.noComputers = noComputers;
    this.onlyVip = onlyVip;
    this.fide = isFide;
  }
  
  public int getRank(int rank)
  {
    // Maps 3 to 1, 28 to 2 and -32 to 3; any other value gives 0.
    return rank == 3 ? 1 : rank == 28 ? 2 : rank == -32 ? 3 : 0;
  }
}
