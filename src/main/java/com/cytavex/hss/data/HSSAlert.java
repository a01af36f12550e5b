/*
 * Immutable description of an alert with a title, a message and two buttons, each with a display
 * name and a type code.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

public class HSSAlert implements Serializable
{
	/**
	 * Button type codes, meant for the button1Type and button2Type constructor arguments.
	 */
	public static final int BUTTON_TYPE_OK = 0;
	public static final int BUTTON_TYPE_QUIT = 1;

	private static final long serialVersionUID = 7964841947829814260L;

	private String mTitle = null;
	private String mMessage = null;
	private String mButton1Name = null;
	private String mButton2Name = null;
	private int mButton1Type;
	private int mButton2Type;

	/**
	 * The type arguments are stored as given and are not checked against the BUTTON_TYPE
	 * constants.
	 */
	public HSSAlert(String title, String message, String button1Name, String button2Name, int button1Type, int button2Type)
	{
		mTitle = title;
		mMessage = message;
		mButton1Name = button1Name;
		mButton2Name = button2Name;
		mButton1Type = button1Type;
		mButton2Type = button2Type;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public String getButton1Name()
	{
		return mButton1Name;
	}

	public String getButton2Name()
	{
		return mButton2Name;
	}

	public int getButton1Type()
	{
		return mButton1Type;
	}

	public int getButton2Type()
	{
		return mButton2Type;
	}

}
