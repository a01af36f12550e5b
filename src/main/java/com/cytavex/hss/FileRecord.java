package com.cytavex.hss;

/**
 * Holds one file entry; complete always starts false and is set elsewhere, while -1 marks an unset
 * time or index.
 */
final class FileRecord
{
	public String name = null;
	public String url = null;
	public boolean complete = false;
	public long startTime= -1;
	public long endTime = -1;
	public int index = -1;
	
	public FileRecord(String n, String u, long st, long et, int i)
	{
		name = n;
		url = u;
		complete = false;
		startTime = st;
		endTime = et;
		index = i;
	}
}
