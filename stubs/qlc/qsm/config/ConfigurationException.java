// Stand-in for the QSM host's class qlc.qsm.config.ConfigurationException (unchecked); not part of PostMaster.
package qlc.qsm.config;

public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
