/*
 * Startup page activity that only passes the key startup_favorite_team to its base class.
 */
package com.symerex.client.nfl2010;

public class StartupFavoriteTeam extends StartupPageActivity
{
    public StartupFavoriteTeam(){
        super("startup_favorite_team");
    }
}
