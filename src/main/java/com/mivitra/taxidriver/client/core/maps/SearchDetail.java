/*
 * Represents one place result with its coordinates, name, address parts, zip code and an airport
 * flag. Field names such as address_components and formatted_address match JSON keys, so plain
 * Gson reflection can fill it, while SearchDetailTypeAdapter builds one from a venue object
 * instead. getZipCode and getStringAddress derive display values, preferring the explicit field
 * and falling back to the address components.
 */
package com.mivitra.taxidriver.client.core.maps;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class SearchDetail implements Serializable {
	private Geometry geometry;
	private List<AddressComponent> address_components;
	private String formatted_address;
	private String name;
	private String zipCode;
	/**
	 * Set only by the adapter, when a category name contains "airport".
	 */
	private boolean isAirport;

	public SearchDetail() {
	}

	public boolean isAirport() {
		return isAirport;
	}

	public void setIsAirport(boolean isAirport) {
		this.isAirport = isAirport;
	}

	public String getFormatted_address() {
		return formatted_address;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public List<AddressComponent> getAddress_components() {
		return address_components;
	}

	public String getName() {
		return name;
	}

	/**
	 * An explicit zipCode wins; otherwise returns the short name of the first component whose
	 * types include "postal_code", or null when there are no components or none match.
	 */
	public String getZipCode() {
		String postalCode = null;
		if (zipCode != null) {
			postalCode = zipCode;
		} else {
			if (address_components != null) {
				for (AddressComponent addressComponent : address_components) {
					String[] types = addressComponent.getTypes();
					for (String type : types) {
						if (type.equals("postal_code")) {
							postalCode = addressComponent.getShort_name();
							return postalCode;
						}
					}
				}
			}
		}

		return postalCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * Uses formatted_address when present; otherwise joins the non-empty long names of at most the
	 * first three components. Purely numeric names get a trailing space and others ", ", so "12",
	 * "Main St", "Springfield" build "12 Main St, Springfield, ", which the trim below cuts to "12
	 * Main St, Springfield".
	 */
	public String getStringAddress() {
		String adds = "";
		if (formatted_address != null) {
			adds = formatted_address;
		} else {
			for (int i = 0; i < 3; i++) {
				if (i < address_components.size()) {
					AddressComponent component = address_components.get(i);
					if (!TextUtils.isEmpty(component.getLong_name())) {
						if (component.getLong_name().matches("^[-+]?\\d+(\\.\\d+)?$")) {
							adds += component.getLong_name() + " ";
						} else {
							adds += component.getLong_name() + ", ";
						}
					}
				}
			}
			if (!TextUtils.isEmpty(adds)) {
				// Removes the ", " or the space left after the last name.
				adds = adds.replaceAll(",? $", "");
			}
		}
		return adds;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setAddress_components(List<AddressComponent> address_components) {
		this.address_components = address_components;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFormatted_address(String formatted_address) {
		this.formatted_address = formatted_address;
	}

	public static class SearchDetailTypeAdapter implements JsonDeserializer<SearchDetail> {

		@Override
		public SearchDetail deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// Created before the try, so a partly filled object is still returned when a key is
			// missing; fields read before the failure keep their values.
			SearchDetail newSearchDetail = new SearchDetail();
			try {
				JsonObject searchDetailObject = json.getAsJsonObject();
				Log.e("SearchDetailTypeAdapter", searchDetailObject.toString());

				JsonObject location = searchDetailObject.getAsJsonObject("location");
				// The coordinates come from the venue's location object, which also holds the
				// optional postalCode read below.
				newSearchDetail.setGeometry(new Geometry(new AddressLocation(location.getAsJsonPrimitive("lat").getAsDouble(),
						location.getAsJsonPrimitive("lng").getAsDouble(), "")));
				newSearchDetail.setName(searchDetailObject.getAsJsonPrimitive("name").getAsString());
				// The venue name also fills formatted_address, so getStringAddress returns the
				// name and never composes components for these objects.
				newSearchDetail.setFormatted_address(searchDetailObject.getAsJsonPrimitive("name").getAsString());

				if (location.has("postalCode")) {
					newSearchDetail.setZipCode(location.getAsJsonPrimitive("postalCode").getAsString());
				}

				JsonArray categories = searchDetailObject.getAsJsonArray("categories");
				// The match ignores case and the loop stops at the first hit.
				for (JsonElement category : categories) {
					try {
						JsonObject categoryObject = category.getAsJsonObject();
						if (categoryObject.getAsJsonPrimitive("name").getAsString().toLowerCase().contains("airport")) {
							newSearchDetail.setIsAirport(true);
							break;
						}
					} catch (Exception e) {
						// Skip categories without a readable name
					}
				}
			} catch (Exception e) {
				// Any failure, such as a missing location or name, ends parsing early without
				// throwing.
				e.printStackTrace();
			}
			return newSearchDetail;
		}
	}
}
