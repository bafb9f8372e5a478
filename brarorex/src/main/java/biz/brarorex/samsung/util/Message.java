/*
 * Looks up user-facing text by key, first in the "papercut" message resource and then in
 * "papercutDefault". It fills in arguments with MessageFormat and offers HTML- and
 * JavaScript-escaped variants. Any failure gives the key wrapped in exclamation marks. It can also
 * switch the language of the "papercut" resource.
 */
package biz.brarorex.samsung.util;

import java.text.MessageFormat;
import java.util.Locale;

import net.xoaframework.ui.message.ResourceManager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class Message {

    private static final Logger logger = Logger.getLogger(Message.class);

    public static String getString(final Locale locale, final String key, Object ... args) {

        try {

            // A blank result here, not just null, is what makes the lookup fall back to the
            // default resource.
            String message = net.xoaframework.ui.message.Message.getMessage("papercut", key);

            if(StringUtils.isBlank(message)) {
                message = net.xoaframework.ui.message.Message.getMessage("papercutDefault", key);
            }

            // When no text exists in either resource, "!key!" is returned. For example, key "a.b"
            // gives "!a.b!".
            if (message == null) {
                return formatUnknownString(key);
            }

            // Without arguments the raw text is returned and is not run through MessageFormat, so
            // quote and brace characters stay exactly as stored.
            if (args == null || args.length == 0) {
                return message;
            }

            // format the message...
            try {
                return MessageFormat.format(message, args);

            } catch (IllegalArgumentException iae) {

                // The locale is used only in this log line; the lookup itself does not depend on
                // it.
                logger.error(new StringBuilder("Error parsing message: ")
                    .append(message).append(" Locale: ").append(locale).append(" Err: ")
                    .append(iae.getMessage()).toString());

                return formatUnknownString(key);
            }
        } catch (Throwable ex) {
            // This catches anything the message framework or formatting throws, so callers always
            // get a string back.
            return formatUnknownString(key);
        }
    }

    public static String getHtmlString(final String key, Object ... args) {
        return StringEscapeUtils.escapeHtml(getString(key, args));
    }

    public static String getJSString(final String key, Object ... args) {
        return StringEscapeUtils.escapeJavaScript(getString(key, args));
    }

    public static String getString(final String key, Object ... args) {
        return getString(null, key, args);
    }

    private static String formatUnknownString(final String key) {
        return new StringBuilder("!").append(key).append("!").toString();
    }

    /**
     * This is synchronized so that two language changes cannot run at the same time. If the
     * resource is not registered yet, the request is logged and dropped.
     */
    public static synchronized void changeSamsungLocale(String lang) {

        ResourceManager resourceManager = net.xoaframework.ui.message.Message.getResourceManager("papercut");
        if (resourceManager == null) {
            logger.warn(new StringBuilder("papercut message resource is not yet available, cannot change language yet. Lang: ").append(lang).toString());
        } else {
            resourceManager.changeResource(lang);
        }

    }
}
