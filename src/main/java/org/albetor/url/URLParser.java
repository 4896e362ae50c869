/*
 * Trims the input, rejects any string containing a space, runs the state machine and wraps the
 * resulting characters and ranges in a ParsedURL.
 */
package org.albetor.url;

import java.net.MalformedURLException;
import java.util.logging.Logger;

public final class URLParser implements URLConstants {
    private transient static Logger logger = Logger.getLogger(URLParser.class.getName());
    private URLParser() {}

    public static ParsedURL parse(String urlStr) throws MalformedURLException {
        urlStr = urlStr.trim();
        if (urlStr.indexOf(" ") > -1) {
            throw new MalformedURLException(urlStr);
        }
        ParserStateMachine parser = new ParserStateMachine();
        ParserStateMachine.State state;
        try {
            state = parser.step(urlStr);
        }
        catch(Throwable t) {
            throw new MalformedURLException(urlStr);
        }

        // A result needs both a protocol and a host.
        if (!state.hasPart(Part.PROTOCOL) || !state.hasPart(Part.HOST)) {
            throw new MalformedURLException(urlStr);
        }
        return new ParsedURL(state.chars, state.parts);
    }
}
