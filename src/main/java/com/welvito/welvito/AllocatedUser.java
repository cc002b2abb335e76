/*
 * Plain holder for one allocated user, filled by UserListActivity from JSON.
 */
package com.welvito.welvito;

public class AllocatedUser {

    public int userID=0;
    public String name="";
    public String email="";
    public int status=0;
    public boolean allowTokens=false;
    public int selectedIndex=0;
}
