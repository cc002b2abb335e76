/*
 * Holds one gate remote as parsed at login; any field the reply leaves unset keeps these defaults.
 */
package com.welvito.welvito;

public class GateRemote {

    public int gateRemoteID=0;
    public String remoteName="";
    public boolean canCreateTokens=false;
    public int ownerUserID=0;
    public int tokenID=0;
    public boolean needsLocation=false;
    public boolean openCloseSensor=false;
    public String relay1Name="MAIN";
    public String relay2Name="PEDESTRIAN";
}
