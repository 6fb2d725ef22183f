package com.braberix.api;

/**
 * Names of the fields the codec reads and writes; {@link #getName()} is a field's key in the maps.
 */
enum ParsingRule {
	TRANS_AMOUNT,
	CURRENCY_CODE,
	ORIG_TRANS_ID,
	Mx_INFO_DATA,
	Zx_INFO_DATA;

	/**
	 * The constant's own name, case included, such as Mx_INFO_DATA.
	 */
	String getName() {
		return name();
	}
}
