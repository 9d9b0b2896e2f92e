// Stand-in for ksoap2's PropertyInfo, which no registry reachable here serves: only the members
// that this project calls.
package org.ksoap2.serialization;

/**
 * The element name and type of one property of a KvmSerializable.
 */
public class PropertyInfo {
    public static final Class<String> STRING_CLASS = String.class;
    public static final Class<Integer> INTEGER_CLASS = Integer.class;
    public static final Class<Boolean> BOOLEAN_CLASS = Boolean.class;

    public String name;
    public Object type;
}
