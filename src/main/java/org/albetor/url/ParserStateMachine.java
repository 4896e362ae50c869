/*
 * Splits a URL string into part ranges with a chain of states that each scan forward from a shared
 * cursor. A single State carries the characters, the cursor p and the part-to-range map; each
 * state records its part and calls the next state's step directly, so the value returned by the
 * first step is already the final EndState or ErrorState. The order is protocol, then host with
 * optional user and password, then port, path, ref and query, and a later state records nothing
 * when its leading separator is not at the cursor. Ranges are half-open Points over the char
 * array.
 */
package org.albetor.url;

import android.graphics.Point;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

class ParserStateMachine {
    /**
     * step receives the shared State and returns the state reached at the end of the chain.
     */
    interface StateTransition {
        StateTransition step(State state);
    }

    static class State {
        char[] chars;
        /**
         * Cursor into chars; each state starts reading at p and leaves it where its own part
         * ended.
         */
        int p;
        Map<URLConstants.Part, Point> parts = new HashMap<>();

        State(char[] chars) {
            this.chars = chars;
            this.p = 0;
        }

        public Point getPart(URLConstants.Part part) {
            return parts.get(part);
        }
        public boolean hasPart(URLConstants.Part part) {
            return parts.containsKey(part);
        }
        public void setPart(URLConstants.Part part, Point point) {
            parts.put(part, point);
        }
        /**
         * Keeps the first range recorded for a part, so later writes for the same part are
         * ignored.
         */
        public void setPartIfNotExist(URLConstants.Part part, Point point) {
            if (!parts.containsKey(part)) {
                parts.put(part, point);
            }
        }
    }

    static class PathState implements StateTransition {
        public StateTransition step(State state) {
            char[] chars = state.chars;
            if (state.p >= state.chars.length) {
                return new EndState(state);
            }
            // A path starts at '/' and includes it, and runs until '?' or '#', which hand over to
            // the query or ref state with the cursor on that separator, or until the end of input.
            if (chars[state.p] == '/') {
                int runningP = state.p;
                for(; state.p < chars.length; state.p++) {
                    if (chars[state.p] == '?') {
                        state.setPartIfNotExist(URLConstants.Part.PATH, new Point(runningP, state.p));
                        return new QueryState().step(state);
                    }
                    else if (chars[state.p] == '#') {
                        state.setPartIfNotExist(URLConstants.Part.PATH, new Point(runningP, state.p));
                        return new RefState().step(state);
                    }
                }
                state.setPartIfNotExist(URLConstants.Part.PATH, new Point(runningP, state.p));
            }
            return new EndState(state);
        }
    }

    /**
     * Terminal state carrying the failure message; step returns itself, so the chain stops here.
     */
    static class ErrorState implements StateTransition {
        String msg;

        ErrorState(String msg) {
            this.msg = msg;
        }

        public StateTransition step(State state) {
            return this;
        }
    }

    static class PortState implements StateTransition {
        public StateTransition step(State state) {
            char[] chars = state.chars;
            if (state.p >= state.chars.length) {
                return new EndState(state);
            }
            // The port is the text after ':' up to '/', '?', '#' or the end of input; with no ':'
            // at the cursor this state records nothing and goes straight on to the path state.
            if (chars[state.p] == ':') {
                state.p++;
                int runningP = state.p;
                for (; state.p < chars.length; state.p++) {
                    if (chars[state.p] == '/') {
                        state.setPartIfNotExist(URLConstants.Part.PORT, new Point(runningP, state.p));
                        return new PathState().step(state);
                    }
                    else if (chars[state.p] == '?') {
                        state.setPartIfNotExist(URLConstants.Part.PORT, new Point(runningP, state.p));
                        return new QueryState().step(state);
                    }
                    else if (chars[state.p] == '#') {
                        state.setPartIfNotExist(URLConstants.Part.PORT, new Point(runningP, state.p));
                        return new RefState().step(state);
                    }
                }
                state.setPartIfNotExist(URLConstants.Part.PORT, new Point(runningP, state.p));
            }
            return new PathState().step(state);
        }
    }

    static class HostState implements StateTransition {
        public StateTransition step(State state) {
            int runningP = state.p;
            char[] chars = state.chars;
            int charsLen = chars.length;

            // runningP marks where the part being read begins; the loop ends at the first '/', '?'
            // or '#', or at a ':' with no '@' after it, and each of these fixes the host.
            for(; state.p < charsLen; state.p++) {
                if (chars[state.p] == ':') {
                    // a ':' followed by '@' before any '/' or '?' separates user and password
                    int atP = -1;
                    for(int i = state.p + 1; i < chars.length; i++) {
                        if (chars[i] == '/' || chars[i] == '?') {
                            break;
                        }
                        if (chars[i] == '@') {
                            atP = i;
                            break;
                        }
                    }
                    if (atP > -1) {
                        state.setPart(URLConstants.Part.USER, new Point(runningP, state.p));
                        state.setPart(URLConstants.Part.PASSWORD, new Point(state.p + 1, atP));
                        state.p = atP + 1;
                        runningP = state.p;
                    }
                    else {
                        state.setPartIfNotExist(URLConstants.Part.HOST, new Point(runningP, state.p));
                        return new PortState().step(state);
                    }
                }
                else if (chars[state.p] == '@') {
                    state.setPart(URLConstants.Part.USER, new Point(runningP, state.p));
                    runningP = state.p + 1;
                }
                else if (chars[state.p] == '/') {
                    state.setPartIfNotExist(URLConstants.Part.HOST, new Point(runningP, state.p));
                    return new PathState().step(state);
                }
                else if (chars[state.p] == '?') {
                    state.setPartIfNotExist(URLConstants.Part.HOST, new Point(runningP, state.p));
                    return new QueryState().step(state);
                }
                else if (chars[state.p] == '#') {
                    state.setPartIfNotExist(URLConstants.Part.HOST, new Point(runningP, state.p));
                    return new RefState().step(state);
                }
            }
            int hostLen = state.p - runningP;
            if (hostLen <= 0) {
                return new ErrorState("Zero-length host");
            }
            state.setPartIfNotExist(URLConstants.Part.HOST, new Point(runningP, state.p));
            return new PathState().step(state);
        }
    }

    static class QueryState implements StateTransition {
        public StateTransition step(State state) {
            char[] chars = state.chars;
            if (state.p >= state.chars.length) {
                return new EndState(state);
            }
            // The query is everything after '?' to the end of input, so a '#' that comes after '?'
            // stays inside the query.
            if (chars[state.p] == '?') {
                state.setPartIfNotExist(URLConstants.Part.QUERY, new Point(state.p + 1, chars.length));
            }
            return new EndState(state);
        }
    }

    static class RefState implements StateTransition {
        public StateTransition step(State state) {
            char[] chars = state.chars;
            if (state.p >= state.chars.length) {
                return new EndState(state);
            }
            // The ref runs from just after '#' to '?' or the end of input, so a query may follow a
            // ref.
            if (chars[state.p] == '#') {
                state.p++;
                int runningP = state.p;
                for(; state.p < chars.length; state.p++) {
                    if (chars[state.p] == '?') {
                        state.setPartIfNotExist(URLConstants.Part.REF, new Point(runningP, state.p));
                        return new QueryState().step(state);
                    }
                }
                state.setPartIfNotExist(URLConstants.Part.REF, new Point(runningP, state.p));
            }
            return new EndState(state);
        }
    }

    /**
     * Terminal state for a finished parse; it holds the State, and step returns itself.
     */
    static class EndState implements StateTransition {
        State state;

        EndState(State state) {
            this.state = state;
        }

        public StateTransition step(State state) {
            return this;
        }
    }

    static class StartState implements StateTransition {
        private boolean isColonSlashSlash(char[] chars, int i) {
            return (i + 2 < chars.length && chars[i] == ':' && chars[i+1] == '/' && chars[i+2] == '/');
        }
        public StateTransition step(State state) {
            char[] chars = state.chars;
            for(int i = state.p, len = chars.length; i < len; i++) {
                if (isColonSlashSlash(chars, i)) {
                    state.setPart(URLConstants.Part.PROTOCOL, new Point(0, i));
                    state.p = i + 3;
                    break;
                }
                state.p = i;
            }
            // Without "://" the parse fails with an ErrorState and never reaches the host.
            return state.hasPart(URLConstants.Part.PROTOCOL) ? new HostState().step(state) : new ErrorState("No :// in url");
        }
    }

    /**
     * Runs the whole chain on the string and turns an ErrorState into MalformedURLException;
     * otherwise it returns the filled State.
     */
    State step(String urlStr) throws MalformedURLException {
        State state = new State(urlStr.toCharArray());
        StateTransition stateTransition = new StartState().step(state);
        if (stateTransition instanceof ErrorState) {
            throw new MalformedURLException(((ErrorState)stateTransition).msg);
        }
        return state;
    }
}
