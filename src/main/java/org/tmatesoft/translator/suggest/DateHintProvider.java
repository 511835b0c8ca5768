package org.tmatesoft.translator.suggest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.hint.CommitInfo;
import org.tmatesoft.translator.hint.HintState;
import org.tmatesoft.translator.hint.HintType;
import org.tmatesoft.translator.hint.HintValue;
import org.tmatesoft.translator.hint.RefKind;
import org.tmatesoft.translator.hint.score.Score;
import org.tmatesoft.translator.hint.score.ScoredHint;
import org.tmatesoft.translator.sync.RepositoryContext;

public class DateHintProvider implements HintCollector {

    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String MONTH_FORMAT = "MM.yyyy";

    /**
     * Products are computed in int and then widened; 5 days is 432,000,000 ms, which still fits in
     * an int.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final long FIVE_DAYS_MILLIS = 5 * ONE_DAY_MILLIS;

    private final RepositoryContext repository;

    public DateHintProvider(RepositoryContext repository) {
        this.repository = repository;
    }

    public HintType getType() {
        return HintType.TIME;
    }

    public HintValue createValue(CommitInfo commit, int offset) {
        return new TimeValue(commit.getTime());
    }

    public HintState createState() {
        return new TimeRange();
    }

    public void collectHints(HintState hintState, LeadingContext hints) {
        HintValue date = hints.getValue();
        if (date == null) {
            return;
        }

        Set outputs = hints.getOutputs();
        int size = outputs.size();

        // The leading date becomes the range start only when at most one output and at most one
        // local output are involved.
        if (size <= 1 &&
            hints.getLocalCount() <= 1) {

            TimeValue dateV = (TimeValue)date;
            ((TimeRange)hintState).setStart(dateV.getTime());
        }
    }

    public void collectPair(HintState hintState, HintPair hintPair) {
        HintValue date = hintPair.getHint();
        if (date == null) {
            return;
        }

        TimeValue dateV = (TimeValue)date;

        TimeRange range = (TimeRange)hintState;

        // The first pair can open the range when no start is set yet; each later pair moves the
        // end forward.
        if (hintPair.getCount() == 1 &&
            range.getStart() < 0) {

            range.setStart(dateV.getTime());
        }

        range.setEnd(dateV.getTime());
    }

    public void collectTrailing(HintState hintState, TrailingContext ref) {
        HintValue date = ref.getValue();
        if (date == null) {
            return;
        }

        Set refs = ref.getOutputs();
        int size = refs.size();

        if (size <= 1 &&
            ref.getLocalCount() <= 1) {

            TimeValue dateV = (TimeValue)date;
            ((TimeRange)hintState).setEnd(dateV.getTime());
        }
    }

    public List filterHints(HintState hintState, Relevance maxRelevance) {
        TimeRange range = (TimeRange)hintState;

        // Both ends must be known, otherwise no date hints are produced.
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

            SimpleDateFormat df = new SimpleDateFormat(dateFormat);

            String dateVs = df.format(start);
            String dateVe = df.format(end);

            // A format gives a hint only when start and end fall in the same day or month, so a
            // window spanning two months yields none.
            if (dateVs == null ||
                !dateVs.equals(dateVe)) {

                continue;
            }

            ScoredHint dateHint = ScoredHint.fromName(
                dateVs, RefKind.SHELF, Score.DATE,
                repository);

            if (dateHint != null) {
                hints.add(dateHint);
            }
        }

        return hints;
    }

    public Relevance getRelevance(HintState hintState) {
        TimeRange range = (TimeRange)hintState;

        // times are stored in seconds, the limits are in milliseconds
        long timespan = (range.getEnd() - range.getStart()) * 1000;

        if (timespan <= 0) {
            // incomplete data
            return null;
        } else if (timespan <= ONE_DAY_MILLIS) {
            // 1 day
            return Relevance.HIGHEST;
        } else if (timespan <= FIVE_DAYS_MILLIS) {
            // 5 days
            return Relevance.MEDIUM;
        } else {
            // more
            return null;
        }
    }

    private List dateFormats() {
        return Arrays.asList(DATE_FORMAT, MONTH_FORMAT);
    }

}
