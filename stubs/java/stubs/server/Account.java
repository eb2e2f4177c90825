// Stand-in for the chess game server, which can't be had here: one player known to the stand-in
// (a seed user, a guest or a house player) with what the client reads about a player.
package stubs.server;

import java.util.Map;

class Account {
    final String nick;
    String password = "";
    /** Ratings by game type: classical, blind, looser, random, wild, atomic. */
    final int[] ratings = {1000, 1000, 1000, 1000, 1000, 1000};
    int best, wins, losses, draws, clubis, restriction;
    boolean vip, admin, computer, guest;
    String country = "", region = "", city = "", photo = "";
    /** Rejection the login gets instead of access: 0 none, 5 suspended, 6 expired, 8 blocked. */
    int refusal;
    String refusalText = "";
    /** House players only: settings of their data line. */
    Map<String, String> house;

    Account(String nick) {
        this.nick = nick;
    }

    int rating(int gameType) {
        return ratings[gameType < 0 || gameType > 5 ? 0 : gameType];
    }

    /** Seed users and house players: the key=value fields of their data line. */
    static Account of(String nick, Map<String, String> f) {
        Account a = new Account(nick);
        a.password = f.getOrDefault("password", "");
        String[] keys = {"rating", "blind", "looser", "random", "wild", "atomic"};
        for (int i = 0; i < keys.length; i++)
            a.ratings[i] = SeedData.num(f, keys[i], i == 0 ? 1000 : SeedData.num(f, "rating", 1000));
        a.best = SeedData.num(f, "best", a.ratings[0]);
        a.wins = SeedData.num(f, "wins", 0);
        a.losses = SeedData.num(f, "losses", 0);
        a.draws = SeedData.num(f, "draws", 0);
        a.clubis = SeedData.num(f, "clubis", 0);
        a.restriction = SeedData.num(f, "restriction", 0);
        a.vip = f.containsKey("vip");
        a.admin = f.containsKey("admin");
        a.computer = f.containsKey("computer");
        a.country = f.getOrDefault("country", "");
        a.region = f.getOrDefault("region", "");
        a.city = f.getOrDefault("city", "");
        if (f.containsKey("suspended"))
            a.refusal = 5;
        else if (f.containsKey("expired"))
            a.refusal = 6;
        else if (f.containsKey("blocked")) {
            a.refusal = 8;
            a.refusalText = f.get("blocked");
        }
        return a;
    }
}
