/*
 * Serializable holder for a single SearchDetail result, supplied through the constructor and
 * exposed read-only.
 */
package com.mivitra.taxidriver.client.core.maps;

import java.io.Serializable;

public class SearchDetailResponse implements Serializable {
	private SearchDetail result;

	public SearchDetailResponse(SearchDetail result) {
		this.result = result;
	}

	public SearchDetail getResult() {
		return result;
	}
}
