/*
 * Picks between the data key and the end-to-end key, each exposed by a public field rather than a
 * getter.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The key that encrypts card data keyed in at the reader.
 */
public enum KeyedData {
	DataKey(0x00),
	E2EKey(0x01);

	/**
	 * The byte the reader takes for it.
	 */
	public final int key;

	KeyedData(int key) {
		this.key = key;
	}
}
