package com.calsalio.core.core.protocol;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calsalio.core.core.protocol.model.ProtocolDataModel;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.model.RetModel;
import com.calsalio.core.utils.GsonUtils;
import com.calsalio.core.utils.Logc;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the protocol that the HTTP API serves and turns a packet's JSON into its body and back.
 */
public class ProtocolManager {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static volatile ProtocolManager instance = null;
    private volatile ProtocolDataModel protocol;

    public static ProtocolManager getInstance() {
        if (instance == null) {
            synchronized (ProtocolManager.class) {
                if (instance == null) {
                    instance = new ProtocolManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the protocol from the getProtocol reply; null, keeping the protocol loaded before, when
     * the reply is not a success or holds no protocols.
     */
    public ProtocolDataModel loadFromJson(Context context, String json) {
        try {
            Type type = new TypeToken<RetModel<ProtocolDataModel>>() {}.getType();
            RetModel<ProtocolDataModel> ret = GsonUtils.getGson().fromJson(json, type);
            if (ret != null && ret.getCode() == 0 && ret.getData() != null && ret.getData().getProtocols() != null) {
                protocol = ret.getData();
                return protocol;
            }
        } catch (RuntimeException e) {
            Logc.e("protocol not loaded: " + e.getMessage());
        }
        return null;
    }

    /**
     * The body for the packet's JSON, written field by field as the protocol of its command says; a
     * missing property is written as zeros. Null when no protocol is loaded or the command has no
     * fields.
     */
    public byte[] encode(PacketModel packet) {
        List<ProtocolDataModel.Field> fields = getFields(packet);
        if (fields == null || packet.getJson() == null) return null;
        JsonObject json = JsonParser.parseString(packet.getJson()).getAsJsonObject();
        int size = 0;
        for (ProtocolDataModel.Field field : fields) {
            size += field.getLength();
        }
        byte[] body = new byte[size];
        int pos = 0;
        for (ProtocolDataModel.Field field : fields) {
            JsonElement value = json.get(field.getProperty());
            if (value != null && !value.isJsonNull()) {
                if (field.isString()) {
                    byte[] text = value.getAsString().getBytes(UTF8);
                    System.arraycopy(text, 0, body, pos, Math.min(text.length, field.getLength()));
                } else {
                    long number = value.getAsLong();
                    for (int i = field.getLength() - 1; i >= 0; i--, number >>= 8) {
                        body[pos + i] = (byte) number;
                    }
                }
            }
            pos += field.getLength();
        }
        return body;
    }

    /**
     * The JSON of a received body, the reverse of encode: numbers are read unsigned, text up to its
     * first zero byte. Null when no protocol is loaded, the command has no fields or the body is
     * shorter than they are.
     */
    public String decode(PacketModel packet) {
        List<ProtocolDataModel.Field> fields = getFields(packet);
        byte[] body = packet.getBody();
        if (fields == null || body == null) return null;
        JsonObject json = new JsonObject();
        int pos = 0;
        for (ProtocolDataModel.Field field : fields) {
            int len = field.getLength();
            if (pos + len > body.length) return null;
            if (field.isString()) {
                int end = pos;
                while (end < pos + len && body[end] != 0) end++;
                json.addProperty(field.getProperty(), new String(Arrays.copyOfRange(body, pos, end), UTF8));
            } else {
                long number = 0;
                for (int i = pos; i < pos + len; i++) {
                    number = (number << 8) | (body[i] & 0xff);
                }
                json.addProperty(field.getProperty(), number);
            }
            pos += len;
        }
        return json.toString();
    }

    private List<ProtocolDataModel.Field> getFields(PacketModel packet) {
        ProtocolDataModel p = protocol;
        return p == null ? null : p.getFields(packet.getCommand());
    }
}
