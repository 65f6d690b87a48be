/*
 * Receives the loaded, sorted entries plus the current user's entry, which may be null.
 */
package mobi.calrono.app.leaderboard;

import java.util.ArrayList;

public interface LeaderboardListener {

    void onLeaderboardLoaded(ArrayList<LeaderboardEntry> entries, LeaderboardEntry selfEntry);
}
