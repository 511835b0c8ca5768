/*
 * Copies one AuthenticationSettings into the ServerCredentials that ConfigBuilder.addSection
 * creates for a group name; ConfigLoader runs it for each allowed auth name.
 */
package org.tmatesoft.translator.config;

public class ServerSettingsApplier {
    
    private ConfigBuilder builder;
    private AuthenticationSettings source;
    private String groupName;
    
    public ServerSettingsApplier(ConfigBuilder builder, AuthenticationSettings source, String groupName) {
        this.builder = builder;
        this.source = source;
        this.groupName = groupName;
    }

    /**
     * The fields are mapped as follows: the SSH key goes to the cert fields, the SSL client cert
     * goes to the key fields, the passwords file goes to caFile, the Subversion config directory
     * goes to caDir, and the use-default flag goes to trusted.
     */
    public void apply() {
        ServerCredentials destination = builder.addSection(groupName);
        
        destination.setUsername(source.getUserName());
        destination.setPassword(source.getPassword());
        
        destination.setCertFile(source.getSshKeyFile());
        destination.setCertPassword(source.getSshKeyPassphrase());

        destination.setKeyFile(source.getSslClientCertFile());
        destination.setKeyPassword(source.getSslClientCertPassphrase());

        destination.setCaFile(source.getPasswordsFile());
        destination.setCaDir(source.getSubversionConfigurationDirectory());
        
        destination.setTrusted(source.isUseDefaultSubversionConfigurationDirectory());
    }
}
