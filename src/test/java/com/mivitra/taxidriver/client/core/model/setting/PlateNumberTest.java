package com.mivitra.taxidriver.client.core.model.setting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlateNumberTest {

    @Test
    public void platesOfGetPlateByTypeAreReadAndFoundByTheirId() {
        List<PlateNumber> plates = new Gson().fromJson("[{\"_id\":\"p-101\",\"plateNumber\":\"DMO-1001\",\"isDefault\":true,"
                + "\"type\":{\"name\":\"Sedan\",\"icon\":\"icons/yago/sedan.png\"}},"
                + "{\"_id\":\"p-102\",\"plateNumber\":\"DMO-1002\",\"isDefault\":false,\"type\":{\"name\":\"Sedan\"}}]",
                new TypeToken<List<PlateNumber>>() {}.getType());
        assertEquals("DMO-1001", plates.get(0).getPlateNumber());
        assertEquals("Sedan", plates.get(0).getType().getName());
        assertTrue(plates.get(0).isDefault());
        assertFalse(plates.get(1).isDefault());

        // The plate screen finds the driver's plate by its id alone
        assertEquals(1, plates.indexOf(new PlateNumber("p-102")));
        assertEquals(-1, plates.indexOf(new PlateNumber("p-103")));
        assertEquals(new PlateNumber("p-102").hashCode(), plates.get(1).hashCode());
    }
}
