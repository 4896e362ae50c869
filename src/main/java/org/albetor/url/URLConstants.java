/*
 * Names the URL parts; getOrder gives their left-to-right order in URL text.
 */
package org.albetor.url;

public interface URLConstants {
    enum Part {
        PROTOCOL,HOST,PORT,USER,PASSWORD,PATH,QUERY,REF;

        static Part[] getOrder() {
            return new Part[]{PROTOCOL,USER,PASSWORD,HOST,PORT,PATH,REF,QUERY};
        }
    }
}
