/*
 * Builds a trial LicenseRequest and registers it in a RepositoryConfig2 kept in a new temporary
 * folder. It moves the recorded last sync back by a given number of days and runs a forced
 * TimeRange license check on that config. A trial one day short of TRIAL_DAYS must give no
 * violations. A trial one day past it must give exactly one entry, with LICENSE_EXPIRED.
 */
package org.tmatesoft.translator.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.sync.TimeRange;

public class TrialExpiryTest {

    /**
     * 24 × 60 × 60 × 1000 gives 86,400,000 ms. Starting from a long literal keeps the products
     * with day counts in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private List check(long trialStartedDaysAgo) throws Exception {
        LicenseRequest trial = new LicenseRequest();
        trial.setTrial(true);
        trial.setRid("repository");
        // The returned request is assigned back, so the request registered below is the one
        // withNewChecksum produced.
        trial = trial.withNewChecksum();

        RepositoryConfig2 config = RepositoryConfig2.forFile(null, new File(temp.newFolder(), "config"));
        config.register(trial);
        // For example, TRIAL_DAYS + 1 days ago becomes now minus (TRIAL_DAYS + 1) × 86,400,000 ms,
        // stored under the trial's license id.
        config.setLastSync(trial.getLid(), new Date(System.currentTimeMillis() - trialStartedDaysAgo * DAY));

        TimeRange check = new TimeRange(null);
        check.setRepositoryConfig(config);
        check.setForced(true);
        return check.checkLicense();
    }

    @Test
    public void trialWithinItsDaysPasses() throws Exception {
        assertTrue(check(LicenseRequest.TRIAL_DAYS - 1).isEmpty());
    }

    @Test
    public void trialStartedLongAgoHasExpired() throws Exception {
        List violations = check(LicenseRequest.TRIAL_DAYS + 1);
        assertEquals(1, violations.size());
        assertEquals(LicenseError.LICENSE_EXPIRED, ((RegistrationEntry) violations.get(0)).getError());
    }
}
