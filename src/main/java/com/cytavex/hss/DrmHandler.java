package com.cytavex.hss;

abstract class DrmHandler {

    public abstract boolean ensureAgentReady();

    /**
     * sspPrivateData is a mutable StringBuffer, so an implementation can change its contents for the
     * caller.
     */
    public abstract String createChallenge(byte[] drmHeader, byte[] customData,
            StringBuffer sspPrivateData);
    
    public abstract void deleteLicenses(String kid);

}
