package com.cytavex.hss;

abstract class DrmHandler {

    public abstract boolean isReady();

    /**
     * serverUrl is a mutable StringBuffer, so an implementation can change its contents for the
     * caller.
     */
    public abstract String process(byte[] contentId, byte[] sessionId,
            StringBuffer serverUrl);
    
    public abstract void setStatus(String status);

}
