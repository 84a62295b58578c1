/*
 * Resolves localized messages for this package from its resource bundle and formats them with the
 * supplied arguments.
 */
package org.talend.transform.dataset.lib;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Wrapper for Messages.
 */
public class Messages extends MessagesCore {

    private static final String BUNDLE_NAME = "org.talend.transform.dataset.lib.messages"; //$NON-NLS-1$

    /**
     * Loaded once when the class initializes. If the bundle cannot be found,
     * ResourceBundle.getBundle throws and the class fails to load.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Delegates lookup and argument formatting to the inherited getString, using this package's
     * bundle.
     */
    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
