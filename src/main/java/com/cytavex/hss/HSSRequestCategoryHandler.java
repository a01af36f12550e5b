/*
 * Gives RequestCategoryHandler three fixed request categories keyed by id: default with 3 threads,
 * xml, and movie with the thread count passed to the constructor. An unknown id yields a null
 * category or name and 0 threads.
 */
package com.cytavex.hss;

import com.cytavex.tools.requests.RequestCategory;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class HSSRequestCategoryHandler extends RequestCategoryHandler
{
	public static final int CATEGORY_DEFAULT = 0;

	public static final int CATEGORY_XML = 1;
	public static final int CATEGORY_MOVIE = 2;

	private HashMap<Integer, RequestCategory> categories = null;

	public HSSRequestCategoryHandler(int movieThreads)
	{
		categories = new HashMap<Integer, RequestCategory>();
		RequestCategory defaultCategory = new RequestCategory(CATEGORY_DEFAULT, "images", 3);
		categories.put(CATEGORY_DEFAULT, defaultCategory);

		// No thread count is passed, so xml gets whatever RequestCategory's two-argument
		// constructor sets.
		RequestCategory xmlCategory = new RequestCategory(CATEGORY_XML, "xml");
		categories.put(CATEGORY_XML, xmlCategory);

		RequestCategory movieCategory = new RequestCategory(CATEGORY_MOVIE, "Movies", movieThreads);
		categories.put(CATEGORY_MOVIE, movieCategory);
	}

	@Override
	public RequestCategory getCategoryWithId(int catId)
	{
		return categories.get(catId);
	}

	@Override
	public String getNameOfCategory(int catId)
	{
		return categories.containsKey(catId) ? categories.get(catId).getName() : null;
	}

	@Override
	public int getNumberOfThreadsForCategory(int catId)
	{
		return categories.containsKey(catId) ? categories.get(catId).getThreadNumber() : 0;
	}

	@Override
	public int getDefaultCategoryId()
	{
		return CATEGORY_DEFAULT;
	}

	@Override
	public ArrayList<RequestCategory> getCategories()
	{
		// A new list on each call, in HashMap order, so callers changing it leave the map
		// untouched.
		return new ArrayList<RequestCategory>(categories.values());
	}

}
