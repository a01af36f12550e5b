package com.cytavex.hss.data;

/**
 * Request with an integer type and a name derived from it.
 */
public class HSSRequest
{
	public static final int CONNECT = 0;
	public static final int REQ_COUNT = 1;
	public int type = CONNECT;

	public HSSRequest(int type)
	{
		this.type = type;
	}

	/**
	 * Any type other than CONNECT yields an empty string.
	 */
	public String getName()
	{
		String name = "";
		switch (type)
		{
			case CONNECT:
				name = "connect";
				break;
		}
		return name;
	}
}
