package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

/**
 * This class stores how many threads there will be for each request's category.
 * 
 *
 */

public abstract class RequestCategoryHandler {

	/**
	 * Returns the corresponding RequestCategory of the category Id given.
	 */
	public abstract RequestCategory getCategoryWithId(int id);
	
	/**
	 * Gives the friendly name defining the category with given Id.
	 * @param id the ID defining the list.
	 */
	public abstract String getNameOfCategory(int id);

	/**
	 * Gives the number of threads used to run the requests sharing the same category.
	 * @param categoryId the ID defining the list.
	 */
	public abstract int getNumberOfThreadsForCategory(int categoryId);

	/**
	 * Gives the ID of the category to apply to all requests that are not given a category.
	 */
	public abstract int getDefaultCategoryId();

	/**
	 * Returns all the categories handled with this handler.
	 * @return Array containing all categories handled.
	 */
	public abstract ArrayList<RequestCategory> getCategories();
	
}
