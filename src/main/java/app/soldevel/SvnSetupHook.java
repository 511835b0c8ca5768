package app.soldevel;

/**
 * The connector set-up handed to the svn protocol factory when RepoAccess is loaded. The
 * Subversion library in use opens svn:// sessions itself, so the hook carries no settings.
 */
class SvnSetupHook {
}
