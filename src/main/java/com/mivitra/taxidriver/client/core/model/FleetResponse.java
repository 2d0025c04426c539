/*
 * Reads a fleet reply into a return code and a driver password flag. The adapter takes returnCode
 * from the top level and password from response.password.driver, flattening that nested shape.
 */
package com.mivitra.taxidriver.client.core.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class FleetResponse {
	int returnCode;
	boolean password;
	
	public int getReturnCode() {
    	return returnCode;
    }
	
	public boolean isPassword(){
		return password;
	}
	
	@Override
	public String toString(){
		// Shows only the return code, so 200 prints as "200;".
		return returnCode + ";";
	}
	
	public static class FleetResponseTypeAdapter implements JsonDeserializer<FleetResponse> {

		@Override
		public FleetResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			FleetResponse fleetResponse = new FleetResponse();
			// On a missing key the exception is printed and the object still returned: returnCode
			// stays 0 and password false unless read before the failure.
			try {
				JsonObject fleetObject = json.getAsJsonObject();
				fleetResponse.returnCode = fleetObject.getAsJsonPrimitive("returnCode").getAsInt();
				JsonObject response = fleetObject.getAsJsonObject("response");
				fleetResponse.password = response.getAsJsonObject("password")
						.getAsJsonPrimitive("driver")
						.getAsBoolean();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return fleetResponse;
		}
	}
}
