/*
 * Suggests shelf names from commit times. Each commit becomes a TimeValue, and the process
 * callbacks narrow a per-state TimeRange. Linear steps and the first single-count merge set the
 * start, while merges and terminal steps set the end. findLinks formats both ends with a day
 * pattern and a month pattern and offers a SHELF candidate for each pattern under which they
 * render the same. getLevel grades confidence by how many seconds apart the two ends are.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.commitgraph.SourceKind;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.sync.RepositoryContext;

public class DateHintProvider implements HistoryProcessor {

    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String MONTH_FORMAT = "MM.yyyy";

    /**
     * 86,400,000 still fits in an int, so the int product is exact before it is widened to long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final long FIVE_DAYS_MILLIS = 5 * ONE_DAY_MILLIS;

    private final RepositoryContext repository;

    public DateHintProvider(RepositoryContext repository) {
        this.repository = repository;
    }

    public SourceKind getType() {
        return SourceKind.TIME;
    }

    public ResultSource createSource(NodeInfo commit, int offset) {
        return new TimeValue(commit.getCommitTime());
    }

    public BranchKeyProvider createState() {
        return new TimeRange();
    }

    public void processStep(BranchKeyProvider hintState, ProcessingStep hints) {
        ResultSource date = hints.getSource();
        if (date == null) {
            return;
        }

        Set outputs = hints.getIntoSet();
        int size = outputs.size();

        // Only a step with at most one output and at most one link moves the start; a fork or a
        // multi-link step leaves the range as it is.
        if (size <= 1 &&
            hints.getLinkCount() <= 1) {

            TimeValue dateV = (TimeValue)date;
            ((TimeRange)hintState).setStart(dateV.getTime());
        }
    }

    public void processMerge(BranchKeyProvider hintState, HintPair hintPair) {
        ResultSource date = hintPair.getHint();
        if (date == null) {
            return;
        }

        TimeValue dateV = (TimeValue)date;

        TimeRange range = (TimeRange)hintState;

        // The start is taken from a merge only while it is unset, but every merge moves the end,
        // so the last merge seen wins.
        if (hintPair.getCount() == 1 &&
            range.getStart() < 0) {

            range.setStart(dateV.getTime());
        }

        range.setEnd(dateV.getTime());
    }

    public void processTerminal(BranchKeyProvider hintState, TerminalStep ref) {
        ResultSource date = ref.getSource();
        if (date == null) {
            return;
        }

        Set refs = ref.getIntoSet();
        int size = refs.size();

        // This is the same single-output, single-link rule as in processStep, applied to the end.
        if (size <= 1 &&
            ref.getLinkCount() <= 1) {

            TimeValue dateV = (TimeValue)date;
            ((TimeRange)hintState).setEnd(dateV.getTime());
        }
    }

    public List findLinks(BranchKeyProvider hintState, ShelfLevel maxRelevance) {
        TimeRange range = (TimeRange)hintState;

        // Either end still at -1 means it was never set, so no shelf can be named.
        if (range.getStart() < 0 ||
            range.getEnd() < 0) {

            return Collections.emptyList();
        }

        // times are stored in seconds
        Date start = new Date(
            range.getStart()*1000);

        Date end = new Date(
            range.getEnd()*1000);

        List dateFormats = dateFormats();

        List hints = new ArrayList(dateFormats.size());

        for (Object entry : dateFormats) {
            String dateFormat = (String)entry;

            // SimpleDateFormat renders in the JVM's default time zone, so whether two times fall
            // on the same day depends on that zone.
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);

            String dateVs = df.format(start);
            String dateVe = df.format(end);

            // Two times on different days of the same month fail the day pattern but pass the
            // month pattern, yielding one candidate; times on the same day yield both.
            if (dateVs == null ||
                !dateVs.equals(dateVe)) {

                continue;
            }

            BranchCandidate dateHint = BranchCandidate.create(
                dateVs, RefType.SHELF, Rating.DATE_RATING,
                repository);

            if (dateHint != null) {
                hints.add(dateHint);
            }
        }

        return hints;
    }

    public ShelfLevel getLevel(BranchKeyProvider hintState) {
        TimeRange range = (TimeRange)hintState;

        // times are stored in seconds, the limits are in milliseconds
        long timespan = (range.getEnd() - range.getStart()) * 1000;

        // For example, times 3600 s apart give 3,600,000 ms, at most one day, so FULL; 3 days
        // apart give 259,200,000 ms, so HALF; equal times give 0 and null.
        if (timespan <= 0) {
            // incomplete data
            return null;
        } else if (timespan <= ONE_DAY_MILLIS) {
            // 1 day
            return ShelfLevel.FULL;
        } else if (timespan <= FIVE_DAYS_MILLIS) {
            // 5 days
            return ShelfLevel.HALF;
        } else {
            // more
            return null;
        }
    }

    private List dateFormats() {
        return Arrays.asList(DATE_FORMAT, MONTH_FORMAT);
    }

}
