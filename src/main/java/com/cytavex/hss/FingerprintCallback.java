/*
 * Callback that reports the result of two steps: whether the server public key was received, and
 * whether the fingerprint was sent.
 */
package com.cytavex.hss;

interface FingerprintCallback{
    void onServerPublicKeyCompleted(boolean publicKeyReceived);

    void onFingerprintCompleted(boolean fingerprintSent);
}
