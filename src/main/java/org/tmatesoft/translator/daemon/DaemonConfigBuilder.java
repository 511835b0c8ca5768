/*
 * Mutable holder for daemon launch settings: executable, Java command, priority, retry count,
 * keep-alive flag and JVM options. build passes the builder itself to the SectionSettings
 * constructor, which reads the values at that moment. Defaults are no executable or command,
 * priority 0, five retries and keep-alive off.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DaemonConfigBuilder {

    private File executable;
    private String javaCommand;
    private int priority;
    private int retryCount;
    private boolean keepAlive;
    /**
     * Options accumulate in insertion order and duplicates are kept. getJvmOptions returns this
     * same list, not a copy.
     */
    private final List jvmOptions;

    public DaemonConfigBuilder() {
        executable = null;
        javaCommand = null;
        priority = 0;
        retryCount = 5;
        keepAlive = false;
        jvmOptions = new ArrayList();
    }

    public File getExecutable() {
        return executable;
    }

    public void setExecutable(File executable) {
        this.executable = executable;
    }

    public String getJavaCommand() {
        return javaCommand;
    }

    public void setJavaCommand(String javaCommand) {
        this.javaCommand = javaCommand;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void addJvmOption(String option) {
        jvmOptions.add(option);
    }

    public List getJvmOptions() {
        return jvmOptions;
    }

    /**
     * SectionSettings checks executable and Java command with Check.requireNonNull, so set both
     * before calling.
     */
    public SectionSettings build() {
        return new SectionSettings(this);
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

}
