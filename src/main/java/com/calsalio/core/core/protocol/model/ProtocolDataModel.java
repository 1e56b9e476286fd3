package com.calsalio.core.core.protocol.model;

import java.util.List;

/**
 * The data protocol of one device code: for each command, the fields of its body in order.
 */
public class ProtocolDataModel {
    private String deviceCode;
    private List<Protocol> protocols;

    public List<Protocol> getProtocols() {
        return protocols;
    }

    /**
     * The fields of one command's body; null when the command has none.
     */
    public List<Field> getFields(int command) {
        if (protocols != null) {
            for (Protocol protocol : protocols) {
                if (protocol.command == command) return protocol.fields;
            }
        }
        return null;
    }

    public static class Protocol {
        private int command;
        private List<Field> fields;
    }

    /**
     * A property written in length bytes: a big-endian number, or UTF-8 text when type is "string".
     */
    public static class Field {
        private String property;
        private int length;
        private String type;

        public String getProperty() {
            return property;
        }

        public int getLength() {
            return length;
        }

        public boolean isString() {
            return "string".equals(type);
        }
    }
}
