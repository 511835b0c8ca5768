/*
 * Identifies a configuration option by a SectionKey group, an optional section name and an option
 * key. The public constants are made through register, which also puts them in a static,
 * insertion-ordered registry returned by all(). Keys made with ofKey, ofNames or ofGroupKey are
 * not registered, but they compare equal to a constant with the same three parts, since equals and
 * hashCode use all three. Instances never change; withSection and withGroupName return new keys.
 */
package org.tmatesoft.translator.config;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.translator.util.ConfigFormatter;

public class SettingKey {

  /**
   * It must be declared before the constants: static initializers run in textual order, and
   * register would otherwise add to a null set. The set order is the declaration order, and equal
   * keys are stored once.
   */
  private static final Set ALL_KEYS = new LinkedHashSet();

  /**
   * Constant name prefixes do not always match the group. For example, GIT_TAGS is in TRANSLATE
   * and the DEBUG_ keys are in HOOKS, so check the group argument, not the name.
   */
  public static final SettingKey GENERAL_LOGS = register(SectionKey.CORE, "logs");

  public static final SettingKey GENERAL_SHARED = register(SectionKey.CORE, "shared");

  public static final SettingKey GENERAL_ERROR_REPORT = register(SectionKey.CORE, "errorReport");

  public static final SettingKey GENERAL_AUTHORS_FILE = register(SectionKey.CORE, "authorsFile");

  public static final SettingKey GENERAL_DEFAULT_DOMAIN = register(SectionKey.CORE, "defaultDomain");

  public static final SettingKey GENERAL_FAIL_SAFE = register(SectionKey.CORE, "failSafe");

  public static final SettingKey GENERAL_TEST_HOOK = register(SectionKey.CORE, "testHook");

  public static final SettingKey GENERAL_PATH_ENCODING = register(SectionKey.CORE, "pathEncoding");

  public static final SettingKey REMOTE_URL = register(SectionKey.SVN, "url");
  public static final SettingKey REMOTE_AUTH = register(SectionKey.SVN, "auth");
  public static final SettingKey REMOTE_AUTHORS_FILE = register(SectionKey.SVN, "authorsFile");
  public static final SettingKey REMOTE_PATH_ENCODING = register(SectionKey.SVN, "pathEncoding");
  public static final SettingKey REMOTE_LAYOUT = register(SectionKey.SVN, "layout");
  public static final SettingKey REMOTE_TRUNK = register(SectionKey.SVN, "trunk");
  public static final SettingKey REMOTE_BRANCHES = register(SectionKey.SVN, "branches");
  public static final SettingKey REMOTE_TAGS = register(SectionKey.SVN, "tags");
  public static final SettingKey REMOTE_SHELVES = register(SectionKey.SVN, "shelves");
  public static final SettingKey REMOTE_MINIMAL_REVISION = register(SectionKey.SVN, "minimalRevision");

  public static final SettingKey PROJECT_REPOSITORY = register(SectionKey.GIT, "repository");
  public static final SettingKey PROJECT_SHARED = register(SectionKey.GIT, "shared");
  public static final SettingKey PROJECT_TRANSLATION_ROOT = register(SectionKey.GIT, "translationRoot");
  public static final SettingKey PROJECT_AUTHORS_FILE = register(SectionKey.GIT, "authorsFile");
  public static final SettingKey PROJECT_PATH_ENCODING = register(SectionKey.GIT, "pathEncoding");
  public static final SettingKey PROJECT_LAYOUT = register(SectionKey.GIT, "layout");
  public static final SettingKey PROJECT_TRUNK = register(SectionKey.GIT, "trunk");
  public static final SettingKey PROJECT_BRANCHES = register(SectionKey.GIT, "branches");
  public static final SettingKey PROJECT_TAGS = register(SectionKey.GIT, "tags");
  public static final SettingKey PROJECT_SHELVES = register(SectionKey.GIT, "shelves");
  public static final SettingKey PROJECT_MINIMAL_REVISION = register(SectionKey.GIT, "minimalRevision");

  public static final SettingKey GIT_EXTERNALS = register(SectionKey.GIT, "externals");
  public static final SettingKey GIT_EOLS = register(SectionKey.GIT, "eols");
  public static final SettingKey GIT_IGNORES = register(SectionKey.GIT, "ignores");
  /**
   * Unlike its GIT_ neighbours, this key belongs to the TRANSLATE group, which is also what
   * equality compares.
   */
  public static final SettingKey GIT_TAGS = register(SectionKey.TRANSLATE, "tags");
  public static final SettingKey GIT_RENAMES = register(SectionKey.GIT, "renames");
  public static final SettingKey GIT_USE_GLUE_FETCH = register(SectionKey.GIT, "useGlueFetch");

  public static final SettingKey DAEMON_IDLE_TIMEOUT = register(SectionKey.DAEMON, "idleTimeout");
  public static final SettingKey DAEMON_LAUNCH_TIMEOUT = register(SectionKey.DAEMON, "launchTimeout");
  public static final SettingKey DAEMON_CLASSPATH = register(SectionKey.DAEMON, "classpath");
  public static final SettingKey DAEMON_PID_FILE = register(SectionKey.DAEMON, "pidFile");
  public static final SettingKey DAEMON_CONFIG = register(SectionKey.DAEMON, "config");
  public static final SettingKey DAEMON_JAVA_OPTIONS = register(SectionKey.DAEMON, "javaOptions");
  public static final SettingKey DAEMON_LOGS = register(SectionKey.DAEMON, "logs");

  public static final SettingKey DEBUG_JAVA_OPTIONS = register(SectionKey.HOOKS, "javaOptions");
  public static final SettingKey DEBUG_DEBUG = register(SectionKey.HOOKS, "debug");

  public static final SettingKey TRANSLATION_FAIL_ON_TRANSLATION = register(SectionKey.TRANSLATE, "failOnTranslation");
  public static final SettingKey TRANSLATION_DAEMON_LAUNCH = register(SectionKey.TRANSLATE, "daemonLaunch");
  
  public static final SettingKey PROJECT_DIRECTION = register(SectionKey.GIT, "direction");
  public static final SettingKey PROJECT_LICENSE_ID = register(SectionKey.GIT, "licenseId");

  public static final SettingKey LICENSE_ID = register(SectionKey.LICENSE, "id");
  public static final SettingKey LICENSE_TRIAL = register(SectionKey.LICENSE, "trial");
  public static final SettingKey LICENSE_NAME = register(SectionKey.LICENSE, "name");
  public static final SettingKey LICENSE_PURCHASE_ID = register(SectionKey.LICENSE, "purchaseId");
  public static final SettingKey LICENSE_REGISTER_TIME = register(SectionKey.LICENSE, "registerTime");
  public static final SettingKey LICENSE_REGISTERED_GLOBAL_COMMITTERS_LIMIT = register(SectionKey.LICENSE, "registeredGlobalCommittersLimit");
  public static final SettingKey LICENSE_REGISTERED_COMMITTERS_LIMIT = register(SectionKey.LICENSE, "registeredCommittersLimit");
  public static final SettingKey LICENSE_REGISTERED_REPOSITORIES_LIMIT = register(SectionKey.LICENSE, "registeredRepositoriesLimit");
  public static final SettingKey LICENSE_GLOBAL_COMMITTERS_LIMIT = register(SectionKey.LICENSE, "globalCommittersLimit");
  public static final SettingKey LICENSE_COMMITTERS_LIMIT = register(SectionKey.LICENSE, "committersLimit");
  public static final SettingKey LICENSE_REPOSITORIES_LIMIT = register(SectionKey.LICENSE, "repositoriesLimit");
  public static final SettingKey LICENSE_VERSIONS = register(SectionKey.LICENSE, "versions");
  public static final SettingKey LICENSE_UPGRADE_UNTIL_TIME = register(SectionKey.LICENSE, "upgradeUntilTime");
  public static final SettingKey LICENSE_EXPIRE_TIME = register(SectionKey.LICENSE, "expireTime");
  public static final SettingKey LICENSE_REPOSITORY_ID = register(SectionKey.LICENSE, "repositoryId");
  public static final SettingKey LICENSE_ASYNC_CHECK = register(SectionKey.LICENSE, "asyncCheck");
  
  public static final SettingKey MIRROR_URL = register(SectionKey.REGISTRY, "url");
  
  public static final SettingKey INSTALLATION_ID = register(SectionKey.INSTALLATION, "id");
  public static final SettingKey INSTALLATION_LICENSE = register(SectionKey.INSTALLATION, "license");
  public static final SettingKey INSTALLATION_INSTALL_TIME = register(SectionKey.INSTALLATION, "installTime");
  public static final SettingKey INSTALLATION_INITIAL_REVISION = register(SectionKey.INSTALLATION, "initialRevision");
  public static final SettingKey INSTALLATION_REGISTER_TIME = register(SectionKey.INSTALLATION, "registerTime");
  public static final SettingKey INSTALLATION_GLOBAL_COMMITTERS_LIMIT = register(SectionKey.INSTALLATION, "globalCommittersLimit");
  public static final SettingKey INSTALLATION_COMMITTERS_LIMIT = register(SectionKey.INSTALLATION, "committersLimit");
  public static final SettingKey INSTALLATION_REPOSITORIES_LIMIT = register(SectionKey.INSTALLATION, "repositoriesLimit");
  public static final SettingKey INSTALLATION_PATH = register(SectionKey.INSTALLATION, "path");
  public static final SettingKey INSTALLATION_MODIFIED_TIME = register(SectionKey.INSTALLATION, "modifiedTime");

  public static final SettingKey HEARTBEAT_TIME = register(SectionKey.HEARTBEAT, "time");

  /**
   * Registered keys never carry a section name.
   */
  private static SettingKey register(SectionKey group, String key) {
    final SettingKey settingKey = new SettingKey(group, null, key);
    ALL_KEYS.add(settingKey);
    return settingKey;
  }

  /**
   * Returns the registry set itself, not a copy, as a raw Collection in declaration order.
   */
  public static Collection all() {
    return ALL_KEYS;
  }

  /**
   * The group is looked up by name through SectionKey.forName; the section name and option key are
   * kept as given.
   */
  public static SettingKey ofNames(String sectionGroupName, String sectionName, String optionsKey) {
    return ofGroupKey(SectionKey.forName(sectionGroupName), sectionName, optionsKey);
  }

  /**
   * The result is not added to the registry, yet it equals a registered constant with the same
   * group and key.
   */
  public static SettingKey ofKey(SectionKey group, String key) {
    return new SettingKey(group, null, key);
  }

  public static SettingKey ofGroupKey(SectionKey sectionGroup, String sectionName, String optionsKey) {
    return new SettingKey(sectionGroup, sectionName, optionsKey);
  }

  /**
   * No null checks are made, but equals and hashCode call key.equals and group.hashCode, so group
   * and key must be non-null; only section may be null.
   */
  private SettingKey(SectionKey group, String section, String key) {
    this.group = group;
    this.section = section;
    this.key = key;
  }

  private final SectionKey group;
  private final String section;
  private final String key;

  public SectionKey getGroup() {
    return group;
  }

  public String getSection() {
    return section;
  }

  public String getKey() {
    return key;
  }

  /**
   * Delegates to the shared ConfigFormatter instance, the same source GitConfigWriter uses for
   * entry descriptions.
   */
  public String formatName() {
    return ConfigFormatter.getInstance().getDescription(this);
  }

  /**
   * Returns a new unregistered key with the same group and key; this instance is unchanged.
   */
  public SettingKey withSection(String section) {
    return ofGroupKey(getGroup(), section, getKey());
  }

  /**
   * Resolves the new group through ofNames and keeps this key's section and option key.
   */
  public SettingKey withGroupName(String group) {
    return ofNames(group, getSection(), getKey());
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    if(o == null || getClass() != o.getClass()) {
      return false;
    }

    final SettingKey that = (SettingKey) o;

    // Compares key, then group, then section, treating two null sections as equal and null versus
    // non-null as different.
    if(!key.equals(that.key)) {
      return false;
    }
    if(!group.equals(that.group)) {
      return false;
    }
    if(section != null) {
      if(!section.equals(that.section)) {
        return false;
      }
    } else if(that.section != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the three parts with multiplier 31; a null section contributes 0, matching equals.
    int result = group.hashCode();
    result = 31 * result + (section != null ? section.hashCode() : 0);
    result = 31 * result + key.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Gives group.section.key, or group.key when there is no section; for example, group name G
    // with section "s" and key "url" gives "G.s.url".
    StringBuilder result = new StringBuilder();
    result.append(getGroup().getName());
    result.append('.');
    if(getSection() != null) {
      result.append(getSection());
      result.append('.');
    }
    result.append(getKey());
    return result.toString();
  }
}
