package com.mivitra.taxidriver.client.core.model.setting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OperationTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Operation.class, new Operation.OperationTypeAdapter()).create();

    @Test
    public void driverInfoOperationIsRead() {
        Operation operation = gson.fromJson("{\"status\":\"bookIn\",\"timezone\":\"America/Los_Angeles\",\"liked\":320,"
                + "\"disLiked\":4,\"currentBook\":{},\"vehicle\":{\"type\":\"Van\",\"vehicleId\":\"p-201\",\"plateNumber\":\"DMO-2001\"},"
                + "\"shift\":{\"shiftId\":\"s-3\",\"name\":\"Weekdays\",\"full\":false,\"Mon\":\"07:00-19:00\",\"Sun\":\"Off\"}}",
                Operation.class);
        assertEquals(1, operation.getStatus());
        assertEquals("America/Los_Angeles", operation.getTimezone());
        assertEquals(320, operation.getLiked());
        assertEquals(4, operation.getDisLiked());
        assertEquals("Van", operation.getVehicle().getType());
        assertEquals("p-201", operation.getVehicle().getVehicleId());
        assertEquals("DMO-2001", operation.getVehicle().getPlateNumber());
        assertEquals("Weekdays", operation.getShift().getName());
        assertFalse(operation.getShift().isFull());
        assertEquals("07:00-19:00", operation.getShift().getMon());
        assertEquals("Off", operation.getShift().getSun());

        // Missing parts stay unset
        Operation bare = gson.fromJson("{\"status\":\"bookOff\"}", Operation.class);
        assertEquals(2, bare.getStatus());
        assertNull(bare.getVehicle());
        assertNull(bare.getShift());
    }

    @Test
    public void onlyBookInTextMeansBookedIn() {
        Operation operation = new Operation();
        operation.setStatus("bookIn");
        assertEquals(1, operation.getStatus());
        for (String other : new String[]{"bookOff", "BookIn", "engaged", ""}) {
            operation.setStatus(other);
            assertEquals(other, 2, operation.getStatus());
        }
        Shift shift = new Shift();
        shift.setFull(1);
        assertTrue(shift.isFull());
        shift.setFull(0);
        assertFalse(shift.isFull());
    }
}
