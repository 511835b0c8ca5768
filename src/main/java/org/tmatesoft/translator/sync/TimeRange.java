package org.tmatesoft.translator.sync;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.license.LicenseError;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.license.Location;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Checks a repository's registration against its terms: the evaluation period of a trial
 * (LicenseRequest.TRIAL_DAYS from the day it was registered), the key's expiration date, the
 * versions it is good for, and its repositories and committers limits. Unless the check is
 * forced, a date passes for LicenseRequest.GRACE_DAYS more days.
 */
public class TimeRange {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000. The long literals keep day-count products such as
     * TRIAL_DAYS × DAY_MILLIS in long arithmetic, so they do not overflow int.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private final AbstractRepository repository;
    private RepositoryConfig2 config;
    private RepositoryLicense replica;
    /**
     * -1 never exceeds a non-negative limit, so until a count is set, the committers check cannot
     * fail.
     */
    private int globalCommittersCount = -1;
    private boolean forced;
    private boolean installed;
    /**
     * Empty until addFailure is called, so getFailures returns nothing by default.
     */
    private final Set<LicenseError> failureTypes = EnumSet.noneOf(LicenseError.class);

    public TimeRange(AbstractRepository repository) {
        this.repository = repository;
    }

    public static RegistrationEntry invalidSignatureViolation(File file) {
        return new RegistrationEntry(LicenseError.INVALID_SIGNATURE,
                String.format("Registration data at '%s' is damaged or was changed by hand.", file));
    }

    /**
     * The same moment one year ago: committers are counted over the last year.
     */
    public static Date getPreviousYearDate() {
        // Uses the default time zone and locale calendar; a leap day maps to the nearest valid
        // date.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        return calendar.getTime();
    }

    public void setRepositoryConfig(RepositoryConfig2 config) {
        this.config = config;
    }

    public void setConfig(RepositoryConfig2 config) {
        setRepositoryConfig(config);
    }

    /**
     * The registration's shared record; null leaves the repositories limit unchecked.
     */
    public void setReplica(RepositoryLicense replica) {
        this.replica = replica;
    }

    /**
     * -1 when the committers were not counted; the committers limit is then not checked.
     */
    public void setGlobalCommittersCount(int globalCommittersCount) {
        this.globalCommittersCount = globalCommittersCount;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * True while the repository is being registered, so the shared record does not list it yet
     * and it counts as one more repository.
     */
    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void addFailure(LicenseError error) {
        failureTypes.add(error);
    }

    /**
     * The violations of the kinds given to addFailure.
     */
    public List<RegistrationEntry> getFailures() throws TranslatorException {
        List<RegistrationEntry> failures = new ArrayList<RegistrationEntry>();
        // checkLicense returns a raw list, hence the cast to RegistrationEntry.
        for (Iterator i = checkLicense().iterator(); i.hasNext();) {
            RegistrationEntry entry = (RegistrationEntry) i.next();
            if (failureTypes.contains(entry.getError())) {
                failures.add(entry);
            }
        }
        return failures;
    }

    /**
     * End of the evaluation period: TRIAL_DAYS after a trial was registered. Null for a
     * registration that is not a trial, or when there is none.
     */
    public Date getStart() throws TranslatorException {
        String uuid = getConfig().getUuid();
        if (uuid == null || !getConfig().getFlag(uuid)) {
            return null;
        }
        Date registered = getConfig().getLastSync(uuid);
        return registered == null ? null : new Date(registered.getTime() + LicenseRequest.TRIAL_DAYS * DAY_MILLIS);
    }

    /**
     * The registration key's expiration date; null when it has none.
     */
    public Date getEnd() throws TranslatorException {
        String uuid = getConfig().getUuid();
        return uuid == null ? null : getConfig().getCreatedDate(uuid);
    }

    /**
     * Every term the repository's current registration breaks; none without a registration.
     */
    public List checkLicense() throws TranslatorException {
        List<RegistrationEntry> violations = new ArrayList<RegistrationEntry>();
        String uuid = getConfig().getUuid();
        if (uuid == null) {
            return violations;
        }
        Date now = new Date();
        ProductInfo product = ProductInfo.getInstance();
        Location versions = getConfig().getProtocol(uuid);
        // False when the key lists no versions, so such a key never fails the EAP checks.
        boolean eapKey = versions != null && versions.isEapOnly();

        Date evaluationEnd = getStart();
        // Trial expiry is always reported as LICENSE_EXPIRED. A trial with an expiration date can
        // add a second entry below.
        if (evaluationEnd != null && isPast(evaluationEnd, now)) {
            violations.add(new RegistrationEntry(LicenseError.LICENSE_EXPIRED,
                    String.format("The evaluation period has expired on %s.", format(evaluationEnd))));
        }

        Date expiration = getEnd();
        if (expiration != null && isPast(expiration, now)) {
            // Only an EAP-only key running in an EAP build gets EAP_BUILD_EXPIRED; every other
            // expiry is LICENSE_EXPIRED.
            LicenseError error = eapKey && product.isEap() ? LicenseError.EAP_BUILD_EXPIRED : LicenseError.LICENSE_EXPIRED;
            violations.add(new RegistrationEntry(error,
                    String.format("The registration key has expired on %s.", format(expiration))));
        }

        // This check and the upgrades check can both add SUPPORTED_VERSIONS_MISMATCH, so the list
        // may hold two of that kind.
        if (eapKey && !product.isEap()) {
            violations.add(new RegistrationEntry(LicenseError.SUPPORTED_VERSIONS_MISMATCH,
                    String.format("The registration key is good for EAP builds only; this is %s %s.", product.getName(), product.getVersion())));
        }
        Date upgradesUntil = getConfig().getModifiedDate(uuid);
        Date buildTime = product.getBuildTime();
        // Strictly after: a build made exactly at the upgrades end still passes.
        if (upgradesUntil != null && buildTime != null && buildTime.after(upgradesUntil)) {
            violations.add(new RegistrationEntry(LicenseError.SUPPORTED_VERSIONS_MISMATCH,
                    String.format("Free upgrades have ended on %s; this build is of %s.", format(upgradesUntil), format(buildTime))));
        }

        int repositoriesLimit = getConfig().getHeadRevision(uuid);
        // A negative limit means no limit.
        if (repositoriesLimit >= 0 && replica != null) {
            Author location = repository.getLocation();
            int repositories = replica.getActiveRepositories().size();
            // A repository already listed is not counted twice. At a limit of 2, a third new
            // repository gives 3 > 2 and fails, while exactly 2 passes.
            if (installed && !replica.getActiveRepositories().contains(location)) {
                repositories++;
            }
            if (repositories > repositoriesLimit) {
                violations.add(new RegistrationEntry(LicenseError.REPOSITORIES_LIMIT_EXCEEDED,
                        String.format("The registration key is good for %s repositories; %s use it.", repositoriesLimit, repositories)));
            }
        }

        int committersLimit = getConfig().getMinRevision(uuid);
        if (committersLimit >= 0 && globalCommittersCount > committersLimit) {
            violations.add(new RegistrationEntry(LicenseError.COMMITTERS_LIMIT_EXCEEDED,
                    String.format("The registration key is good for %s committers; %s have committed within the last year.", committersLimit, globalCommittersCount)));
        }

        String repositoryId = replica == null ? null : replica.getComment();
        // Compared with the location's string form; a null comment skips the check.
        if (repositoryId != null && !repositoryId.equals(repository.getLocation().toString())) {
            violations.add(new RegistrationEntry(LicenseError.SUPPORTED_REPOSITORY_ID_MISMATCH,
                    String.format("The registration key is issued for repository '%s'.", repositoryId)));
        }
        return violations;
    }

    /**
     * The repository's own configuration, unless one was set.
     */
    private RepositoryConfig2 getConfig() throws TranslatorException {
        // Loaded once and cached; setConfig replaces it at any time.
        if (config == null) {
            config = repository.getProperties();
        }
        return config;
    }

    private boolean isPast(Date deadline, Date now) {
        // Strict comparison: with deadline D and no force, the date passes until D + GRACE_DAYS ×
        // 86,400,000 ms. When forced, any moment past D fails.
        long grace = forced ? 0L : LicenseRequest.GRACE_DAYS * DAY_MILLIS;
        return now.getTime() > deadline.getTime() + grace;
    }

    private static String format(Date date) {
        // Month names are always in English, whatever the default locale, with the day as two
        // digits.
        DateFormat format = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        return format.format(date);
    }
}
