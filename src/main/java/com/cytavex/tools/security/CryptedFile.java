/*
 * A serializable holder for a name, two further name strings and a save count. It has plain
 * getters and setters with no checks, so any value, null included, is stored as given.
 */
package com.cytavex.tools.security;

import java.io.Serializable;

public class CryptedFile implements Serializable {

	/**
	 * A fixed id keeps already serialized instances readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 1928260784504858287L;
	private String name = null;
	private String randomName1 = null;
	private String randomName2 = null;
	/**
	 * Starts at zero until set.
	 */
	private int saveCount = 0;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRandomName1() {
		return randomName1;
	}
	public void setRandomName1(String randomName1) {
		this.randomName1 = randomName1;
	}
	public String getRandomName2() {
		return randomName2;
	}
	public void setRandomName2(String randomName2) {
		this.randomName2 = randomName2;
	}
	public int getSaveCount() {
		return saveCount;
	}
	public void setSaveCount(int saveCount) {
		this.saveCount = saveCount;
	}

}
