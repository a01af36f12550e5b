/*
 * Mutable instruction holding an action code, a string value and optional alert, restart flag, id
 * and scope.
 */
package com.cytavex.hss.data;

public class SecurityAction
{
	/**
	 * Action codes start at 1; the field default of 0 matches none of them but is always replaced
	 * by the constructor.
	 */
	public static final int ACTION_NONE = 1;
	public static final int ACTION_RESET_ALL = 2;
	public static final int ACTION_UPDATE_LIBS = 3;
	public static final int ACTION_REMOVE_MOVIE = 4;
	public static final int ACTION_REMOVE_ALL_MOVIES = 5;

	/**
	 * Only action and value come from the constructor; alert stays null, restart false, id -1 and
	 * scope null until their setters run.
	 */
	private int action = 0;
	private String value = null;
	private HSSAlert alert = null;
	private boolean restart = false;
	private int id = -1;
	private String scope = null;

	public SecurityAction(int action, String value)
	{
		this.action = action;
		this.value = value;
	}

	public int getAction()
	{
		return action;
	}

	public String getValue()
	{
		return value;
	}

	public HSSAlert getAlert() {
		return alert;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public void setAlert(HSSAlert a)
	{
		this.alert = a;
	}

	public void setRestart(boolean restart)
	{
		this.restart = restart;
	}
	/**
	 * Returns the flag set by setRestart, false by default.
	 */
	public boolean shouldRestart()
	{
		return restart;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	public int getId()
	{
		return id;
	}
	public void setScope(String scope)
	{
		this.scope = scope;
	}
	public String getScope()
	{
		return scope;
	}
}
