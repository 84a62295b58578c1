// Stand-in for the signature library's SignatureType: how raw input is split into records.
package org.talend.transform.signature;

public enum SignatureType {
    NONE, SEPARATOR, FIXED_LENGTH, FIELDS, VARIABLE_BLOCKED, START_WITH, START_END
}
