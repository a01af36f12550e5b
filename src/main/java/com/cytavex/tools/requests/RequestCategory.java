package com.cytavex.tools.requests;

import java.util.Comparator;

/**
 * Holder of the different settings of a {@link Request} category
 * 
 */
public class RequestCategory {
	/**
	 * These defaults are always overwritten, because both constructors assign every field except
	 * the comparator.
	 */
	private int mId = -1;
	private String mName = "";
	/**
	 * Not validated, so zero or a negative count is stored as given.
	 */
	private int mThreadNumber = 1;
	/**
	 * This class has no setter for the comparator, so within this class it stays null.
	 */
	private Comparator<Request> mComparator= null;

	/**
	 * Create a new category with a specified name, and an initial number of threads
	 * @param id
	 *            the category id
	 * @param name
	 *            the name of the category
	 * @param threadNumber
	 *            the initial thread number
	 */
	public RequestCategory(int id, String name, int threadNumber) {
		mId = id;
		mName = name;
		mThreadNumber = threadNumber;
	}

	/**
	 * Create a new category with a specified name, using a single thread
	 * @param id
	 *            the category id
	 * @param name
	 *            the name of the category
	 */
	public RequestCategory(int id, String name) {
		this(id, name, 1);
	}

	/**
	 * Retrieve the name of this category
	 * 
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Retrieve the number of threads associated with this category
	 * 
	 * @return the threadNumber
	 */
	public int getThreadNumber() {
		return mThreadNumber;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}
	
	/**
	 * @return the comparator of this category, or null
	 */
	public Comparator<Request> getComparator() {
		return mComparator;
	}
}
