// Stand-in for the transform I/O library's ObjectResult: a javax.xml.transform Result that receives an object.
package org.talend.transform.io;

import javax.xml.transform.Result;

public class ObjectResult implements Result {

    private Object object;

    private String systemId;

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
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
