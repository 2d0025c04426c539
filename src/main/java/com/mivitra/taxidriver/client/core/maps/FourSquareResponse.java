/*
 * Turns a venue search JSON reply into a code and a list of SearchDetail entries. The nested
 * adapter reads meta.code, then hands the response.venues array to a second Gson that has
 * SearchDetail's own adapter registered, so each venue becomes one SearchDetail. The adapter
 * leaves requestId unset; only setRequestId can fill it.
 */
package com.mivitra.taxidriver.client.core.maps;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mivitra.taxidriver.library.util.Log;

import java.lang.reflect.Type;
import java.util.List;

public class FourSquareResponse {
	int code;
	String requestId;

	List<SearchDetail> searchDetails;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public List<SearchDetail> getSearchDetails() {
		return searchDetails;
	}

	public void setSearchDetails(List<SearchDetail> searchDetails) {
		this.searchDetails = searchDetails;
	}

	public static class FourSquareResponseTypeAdapter implements JsonDeserializer<FourSquareResponse> {

		@Override
		public FourSquareResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			FourSquareResponse newFourSquareResponse = new FourSquareResponse();

			JsonObject responseObject = json.getAsJsonObject();
			Log.e("SearchDetailTypeAdapter", responseObject.toString());
			// There is no try/catch here, so a missing meta object or code key throws out of
			// deserialize to whoever called fromJson.
			newFourSquareResponse.setCode(responseObject.getAsJsonObject("meta").getAsJsonPrimitive("code").getAsInt());

			// Builds a separate Gson so the venue objects go through SearchDetailTypeAdapter
			// rather than field-by-field reflection.
			Gson gson = new GsonBuilder().registerTypeAdapter(SearchDetail.class, new SearchDetail.SearchDetailTypeAdapter()).create();
			// The array is turned back into text and reparsed; the TypeToken keeps the
			// List<SearchDetail> element type that erasure would otherwise lose.
			newFourSquareResponse.setSearchDetails((List<SearchDetail>) gson.fromJson(responseObject.getAsJsonObject("response").getAsJsonArray("venues").toString(), new TypeToken<List<SearchDetail>>() {}.getType()));

			return newFourSquareResponse;
		}
	}
}
