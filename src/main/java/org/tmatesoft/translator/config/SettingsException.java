/*
 * Unchecked exception holding a message and the underlying cause.
 */
package org.tmatesoft.translator.config;

class SettingsException extends RuntimeException {

  SettingsException(String message, Throwable cause) {
    super(message, cause);
  }

}
