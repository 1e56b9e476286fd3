/*
 * Loads a protocol for command 261 through ProtocolManager.loadFromJson, then checks that encode
 * turns packet JSON into a fixed-width body by the command's field list and decode turns that body
 * back into JSON, with null where no protocol or command matches.
 */
package com.calsalio.core.core.protocol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calsalio.core.model.PacketModel;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The protocol is a singleton, so the test without one runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProtocolManagerTest {
    /**
     * Fields of 2, 6, 4 and 1 bytes, so a body for command 261 is 13 bytes long; pmLng is text,
     * the others numbers.
     */
    private static final String REPLY = "{\"code\":0,\"data\":{\"deviceCode\":\"d1\",\"protocols\":[{\"command\":261,\"fields\":["
            + "{\"property\":\"pm25\",\"length\":2},{\"property\":\"pmLng\",\"length\":6,\"type\":\"string\"},"
            + "{\"property\":\"co2\",\"length\":4},{\"property\":\"fault\",\"length\":1}]}]}}";

    private static PacketModel packet(int command, String json) {
        PacketModel p = new PacketModel();
        p.setCommand((short) command);
        p.setJson(json);
        return p;
    }

    @Test
    public void a_encodeIsNullWithoutAProtocolOrTheCommandsFields() {
        ProtocolManager pm = ProtocolManager.getInstance();
        assertNull(pm.encode(packet(261, "{\"pm25\":1}")));
        // A reply with an error code and a number as data loads nothing, so encode stays null.
        assertNull(pm.loadFromJson(RuntimeEnvironment.getApplication(), "{\"code\":100010104,\"data\":5}"));
        assertNull(pm.encode(packet(261, "{\"pm25\":1}")));

        assertNotNull(pm.loadFromJson(RuntimeEnvironment.getApplication(), REPLY));
        // Only command 261 is in REPLY, so 260 has no fields.
        assertNull(pm.encode(packet(260, "{\"pm25\":1}")));
    }

    @Test
    public void b_decodeGivesBackWhatEncodeWrote() {
        ProtocolManager pm = ProtocolManager.getInstance();
        pm.loadFromJson(RuntimeEnvironment.getApplication(), REPLY);
        byte[] body = pm.encode(packet(261, "{\"pm25\":300,\"pmLng\":\"113.95123\",\"co2\":70000}"));

        assertEquals(13, body.length);
        PacketModel received = packet(261, null);
        received.setBody(body);
        JsonObject json = JsonParser.parseString(pm.decode(received)).getAsJsonObject();
        assertEquals(300, json.get("pm25").getAsInt());
        // "113.95123" has nine characters but the field holds six, so only "113.95" comes back.
        assertEquals("113.95", json.get("pmLng").getAsString());
        assertEquals(70000, json.get("co2").getAsInt());
        // fault was not given, so its byte stays zero.
        assertEquals(0, json.get("fault").getAsInt());
    }
}
