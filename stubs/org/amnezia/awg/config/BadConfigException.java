// Stand-in for the AmneziaWG library (not the real engine): the error Config.parse throws for
// text that is not a usable wg-quick config.
package org.amnezia.awg.config;

public class BadConfigException extends Exception {
    /**
     * This stub takes only a message, while the library's BadConfigException is built from a
     * section, a location, a reason and the offending text.
     */
    public BadConfigException(String message) {
        super(message);
    }
}
