// Stand-in for the common library's MessagesCore: formats a bundle's message with its arguments.
package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class MessagesCore {

    protected static String getString(String msgId, ResourceBundle bundle, Object... args) {
        return MessageFormat.format(bundle.getString(msgId), args);
    }
}
