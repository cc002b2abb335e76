/*
 * Plain holder for one token; its fields mirror the token form keys and start empty, zero or
 * false.
 */
package com.welvito.welvito;

public class Token {

    public int tokenID=0;
    public String name="";
    public String pin="";
    public String date_from="";
    public String date_to="";
    public String days_of_the_week="";
    public String time_ranges="";
    public boolean pedestrian=false;
    public int max_use_qty=0;
    public int selectedIndex=0;
}
