/*
 * Error value carrying a category code from the constants below, an extra integer and a details
 * string, with custom serialization.
 */
package com.cytavex.hss.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HSSError implements Serializable
{
	public static final int NETWORK_ERROR = 			0;
	public static final int UPDATE_NEEDED = 			1;
	public static final int SECURITY_ACTION_PENDING = 	2;
	public static final int GEOLLOC_ERROR = 			3;
	public static final int ACTIVATION_REPLACE_NEEDED = 4;
	public static final int ACTIVATION_CONFIRM_ADD_NEEDED = 5;
	public static final int ACTIVATION_IMPOSSIBLE = 	6;
	public static final int FILE_ERROR =				7;
	public static final int INTERNAL_ERROR = 			8;
	public static final int SERVER_ERROR = 				9;

	private static final long serialVersionUID = -5959471228358957512L;
	
	/**
	 * what holds one of the category constants; extra is a free integer stored next to it.
	 */
	public int what;
	public int extra;
	public String details;

	public HSSError(int what, int extra, String details)
	{
		this.what = what;
		this.extra = extra;
		this.details = details;
	}

	/**
	 * Writes only what and extra, in that order; readObject must read them in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(what);
		out.writeInt(extra);
	}

	/**
	 * details is not read back, so a deserialized error always has details null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		what = in.readInt();
		extra = in.readInt();
	}
}
