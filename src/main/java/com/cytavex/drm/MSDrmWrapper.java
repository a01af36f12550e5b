/*
 * Holds a native DRM context handle as an int and forwards each operation to a static native
 * method, passing that handle as the first argument. The handle comes from the caller at
 * construction. release frees it through native code and resets it to 0, while close passes it to
 * native code without clearing it. Return codes and any buffer contents come entirely from the
 * native side.
 */
package com.cytavex.drm;

public class MSDrmWrapper
{

	/**
	 * Zero means no context, and release checks it before the native free, so a second release
	 * call frees nothing.
	 */
	private int mDrmContext = 0;

	public MSDrmWrapper(int lgy_drm_context)
	{
		mDrmContext = lgy_drm_context;
	}

	public void release()
	{
		if (mDrmContext != 0)
		{
			release_context(mDrmContext);
		}
		mDrmContext = 0;
	}

	public int open(String url_or_id)
	{
		return open_file(mDrmContext, url_or_id);
	}

	public int open(byte[] clear_domrm_header)
	{
		return open_header(mDrmContext, clear_domrm_header);
	}

	public int checkRights(Constraints constraints)
	{
		return check_rights(mDrmContext, constraints);
	}

	public String getKID()
	{
		return get_kid(mDrmContext);
	}

	public int deleteLicenses(String kid)
	{
		return delete_licenses(mDrmContext, kid);
	}

	public String getClientInfo()
	{
		return get_client_info(mDrmContext);
	}

	/**
	 * The three StringBuffers go to native code along with drm_info and the handle; any text they
	 * receive comes from there.
	 */
	public int generateChallenge(byte[] drm_info, StringBuffer challenge, StringBuffer directUrl, StringBuffer indirectUrl)
	{
		return generate_challenge(mDrmContext, drm_info, challenge, directUrl, indirectUrl);
	}

	public int installLicense(byte[] msg, StringBuffer buffer)
	{
		return install_license(mDrmContext, msg, buffer);
	}

	public int install_license_ack(byte[] msg)
	{
		return install_license_ack(mDrmContext, msg);
	}

	public void close()
	{
		close(mDrmContext);
	}

	// native

	private static native void release_context(int drm_context);

	private static native int open_file(int drm_context, String url_or_id);

	private static native int open_header(int drm_context, byte[] clear_domrm_header);

	private static native int check_rights(int drm_context, Constraints constraints);

	private static native String get_kid(int drm_context);

	private static native int delete_licenses(int drm_context, String kid);

	private static native String get_client_info(int drm_context);

	private static native int generate_challenge(int drm_context, byte[] drm_info, StringBuffer challenge, StringBuffer directUrl, StringBuffer indirectUrl);

	private static native int install_license(int drm_context, byte[] msg, StringBuffer buffer);

	private static native int install_license_ack(int drm_context, byte[] msg);

	private static native void close(int drm_context);
}
