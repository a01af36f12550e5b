/*
 * Listener that receives an integer library status together with an untyped accompanying object.
 */
package com.cytavex.hss;

interface LibraryStatusListener {
    void onLibraryStatusChanged(int status, Object object);
}
