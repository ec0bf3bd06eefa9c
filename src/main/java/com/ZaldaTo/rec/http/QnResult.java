/*
 * Holds three string fields, hash, key and persistentId, as a plain bean with getters and setters.
 * toString prints all three on one bracketed line, so a null field shows as the text null.
 */
package com.ZaldaTo.rec.http;

public class QnResult {
	private String hash;
    private String key;
    private String persistentId;
    
	public String getHash() {
		return hash;
	}

	public String getKey() {
		return key;
	}

	public String getPersistentId() {
		return persistentId;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPersistentId(String persistentId) {
		this.persistentId = persistentId;
	}

	@Override
	public String toString() {
		return "QnResult [hash=" + hash + ", key=" + key + ", persistentId="
				+ persistentId + "]";
	}

}
