// Stand-in for ksoap2's SoapObject, which no registry reachable here serves: only the members that
// this project calls.
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * A complex SOAP element: its name and its properties in order. A parsed element with child
 * elements becomes a SoapObject, a leaf with text a String, and an empty element an empty
 * SoapObject, which reads as "anyType{}".
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final ArrayList<String> propertyNames = new ArrayList<String>();
    private final ArrayList<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String propertyName, Object value) {
        propertyNames.add(propertyName);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public boolean hasProperty(String propertyName) {
        return propertyNames.contains(propertyName);
    }

    public Object getProperty(String propertyName) {
        return propertyValues.get(indexOf(propertyName));
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(getProperty(index));
    }

    public String getPropertyAsString(String propertyName) {
        return String.valueOf(getProperty(propertyName));
    }

    /**
     * The text of a simple property; "" where the property is complex or empty.
     */
    public String getPrimitivePropertyAsString(String propertyName) {
        Object value = getProperty(propertyName);
        return value == null || value instanceof SoapObject ? "" : value.toString();
    }

    private int indexOf(String propertyName) {
        int index = propertyNames.indexOf(propertyName);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + propertyName);
        }
        return index;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("anyType{");
        for (int i = 0; i < propertyValues.size(); i++) {
            text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
