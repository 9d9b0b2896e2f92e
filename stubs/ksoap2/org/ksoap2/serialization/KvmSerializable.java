// Stand-in for ksoap2's KvmSerializable, which no registry reachable here serves: only the members
// that this project calls.
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * An object that writes itself as a SOAP element: one child element a property, named by
 * getPropertyInfo.
 */
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    @SuppressWarnings("rawtypes")
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
