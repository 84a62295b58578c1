// Stand-in for the transform I/O library's ObjectSource: a javax.xml.transform Source that holds an object.
package org.talend.transform.io;

import javax.xml.transform.Source;

public class ObjectSource implements Source {

    private final Object object;

    private String systemId;

    public ObjectSource(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }
}
