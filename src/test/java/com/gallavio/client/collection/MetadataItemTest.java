/*
 * Builds MetadataItem from small JSON objects and checks what it derives from the id field. A
 * numeric id string such as "42" yields 42 as both start and end time and "42" as label. A missing
 * id yields an end time of -1 and a null label. A non-numeric id makes getEndTime throw
 * NumberFormatException.
 */
package com.gallavio.client.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MetadataItemTest {

    @Test
    public void idOfTheServerItemIsItsTimeAndLabel() throws Exception {
        MetadataItem item = new MetadataItem(new JsonObject("{\"id\":\"42\"}"));
        assertEquals(42L, item.getEndTime());
        assertEquals(42L, item.getStartTime());
        assertEquals("42", item.getLabel());
    }

    @Test
    public void itemWithoutIdHasNoLabel() throws Exception {
        MetadataItem item = new MetadataItem(new JsonObject("{}"));
        assertEquals(-1L, item.getEndTime());
        assertNull(item.getLabel());
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericIdThrows() throws Exception {
        new MetadataItem(new JsonObject("{\"id\":\"abc\"}")).getEndTime();
    }
}
