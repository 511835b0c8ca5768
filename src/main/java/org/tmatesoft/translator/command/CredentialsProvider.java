/*
 * Exposes the location of a repository as a File.
 */
package org.tmatesoft.translator.command;

import java.io.File;

public interface CredentialsProvider {

    File getRepositoryPath();
}
