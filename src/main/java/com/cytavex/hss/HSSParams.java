package com.cytavex.hss;

import java.io.Serializable;

public class HSSParams implements Serializable
{
    private static final long serialVersionUID = -7044597415078512928L;

    /**
     *  If set to <code>true</code>, downloads for which licenses have expired are deleted automatically. <br/>
     */
    public boolean autoDeleteExpired;
    
    /**
     *  If set to <code>true</code>, downloads are paused during playback. <br/>
     */
    public boolean pauseDownloadsWhenPlaying;
    
    /**
     *  Defines how many downloads can be performed simultaneously <br/>
     */
    public int maxSimultaneousDownloads;
    
    /**
     *  Resource id of the certificate store file, containing the root certificates of servers<br/>
     *  to use for SSL connections.
     */
    public int certStoreResource;
    
    /**
     * When true, the library manager starts downloading missing libraries as soon as it is built.
     */
    public boolean downloadLibsRightAway;
    
    public boolean autoSelectSaveLocation;
    
    public String forcedSaveLocation;
    
    public int defaultNetworkConstraints;
    
    public boolean hssLogsEnabled;
    
    public boolean playerLogsEnabled;
    
    public boolean storeVerimatrixKeysForDownloads;
    
    public String verimatrixAddress;
    
    public String verimatrixCompany;
    
    /**
     * whether or not to append the KID to the MS3 Marlin url
     */
    public boolean appendKIDToMarlinMS3Url;
    
    public HSSParams()
    {
        autoDeleteExpired = false;
        pauseDownloadsWhenPlaying = true;
        // Defaults: downloads pause during playback, one download runs at a time and the network
        // constraint mask allows all. Every other option is off or null.
        maxSimultaneousDownloads = 1;
        certStoreResource = 0;
        downloadLibsRightAway = false;
        autoSelectSaveLocation = false;
        forcedSaveLocation = null;
        defaultNetworkConstraints = HSSConstraintsChecker.CONSTRAINT_ALLOW_ALL;
        hssLogsEnabled = false;
        playerLogsEnabled = false;
        
        storeVerimatrixKeysForDownloads = false;
        verimatrixAddress = null;
        verimatrixCompany = null;
        
        appendKIDToMarlinMS3Url = false;
    }

}
