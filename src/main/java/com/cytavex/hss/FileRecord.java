/*
 * Mutable record for one file, pairing a name and URL with a start and end time, an index and a
 * completion flag.
 */
package com.cytavex.hss;

final class FileRecord
{
	public String name = null;
	public String url = null;
	public boolean complete = false;
	public long startTime= -1;
	public long endTime = -1;
	public int index = -1;
	
	public FileRecord(String name, String url, long startTime, long endTime, int index)
	{
		this.name = name;
		this.url = url;
		// Every new record starts incomplete, whatever the other arguments are.
		complete = false;
		this.startTime = startTime;
		this.endTime = endTime;
		this.index = index;
	}
}
