package com.cytavex.hss.handlers;

import com.cytavex.hss.data.SecurityEvent;

/**
 * Handed in by the application (HSSApplication.getHSSSecurityHandler) to be told of the security
 * events the SDK detects, such as a rooted device or corrupted data.
 */
public interface HSSSecurityHandler {

	/**
	 * Called by the SDK for each detected event, with text details.
	 */
	void securityEventReceived(SecurityEvent event, String details);
}
