/*
 * Offers one category, id 0 named "Default" with 3 threads, created once in the constructor; every
 * lookup and the category list use that same object.
 */
package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

/**
 * Default category handler, using a default category for all requests. You can extend it to use more categories.
 * 
 *
 */

public class DefaultRequestCategoryHandler extends RequestCategoryHandler {
	
	public static final int DEFAULT_THREAD_COUNT = 3;
	public static final int DEFAULT_CATEGORY_ID = 0;
	public static final String DEFAULT_CATEGORY_NAME = "Default";

	private RequestCategory mCategory;
	
	public DefaultRequestCategoryHandler(){
		mCategory = new RequestCategory(DEFAULT_CATEGORY_ID, DEFAULT_CATEGORY_NAME, DEFAULT_THREAD_COUNT);
	}
	
	@Override
	public RequestCategory getCategoryWithId(int id) {
		// Only id 0 resolves; any other id returns null, so callers must check before use.
		switch(id){
		case DEFAULT_CATEGORY_ID:
			return mCategory;
		default:
			return null;
		}
	}

	@Override
	public String getNameOfCategory(int id) {
		switch(id){
		case DEFAULT_CATEGORY_ID:
			return mCategory.getName();
		default:
			return null;
		}
	}

	@Override
	public int getNumberOfThreadsForCategory(int id) {
		// The id is not checked here, unlike the lookups above: an unknown id such as 7 still gets
		// 3 threads.
		return mCategory.getThreadNumber();
	}

	@Override
	public int getDefaultCategoryId() {
		return DEFAULT_CATEGORY_ID;
	}
	
	@Override
	public ArrayList<RequestCategory> getCategories(){
		// A new list is built on each call, holding the shared category object.
		ArrayList<RequestCategory> result = new ArrayList<RequestCategory>();
		result.add(mCategory);
		return result;
	}

}
