package com.taobao.statistic.module.g;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds per-event sampling rules keyed by the decimal event id string.
 */
public class BaseSampler {

    private static final Object lock = new Object();
    protected Map<String, EventRule> rules = new HashMap<String, EventRule>();
    protected List<Integer> whitelist = null;

    class EventRule {
        private int eventId;
        private int probability;

        public EventRule() {

        }

        public void setEventId(int pEventID) {
            this.eventId = pEventID;
        }

        public void setProbability(int pCP) {
            this.probability = pCP;
        }
    }

    /**
     * Negative probabilities are ignored; a new rule replaces any existing one for the same id.
     */
    public void putRule(int eventId, int pCP) {
        synchronized (lock) {
            if (pCP >= 0) {
                String lKey = "" + eventId;
                if (null != rules.get(lKey)) {
                    rules.remove(lKey);
                }
                EventRule lESI = new EventRule();
                lESI.setEventId(eventId);
                lESI.setProbability(pCP);
                rules.put(lKey, lESI);
            }
        }
    }

    private Random random = new Random();

    /**
     * nextInt(100) yields 0..99, so probability 100 always passes, 30 passes about 30% of draws,
     * and 0 or anything above 100 never passes.
     */
    public SampleResult evaluateRule(EventRule pESI) {
        SampleResult lResult = new SampleResult();
        if (null != pESI && pESI.probability <= 100 && pESI.probability > 0) {
            int lRandomValue = random.nextInt(100) % 100;
            if (lRandomValue < pESI.probability) {
                lResult.setOk(true);
                lResult.setProbability(pESI.probability);
                return lResult;
            }
        }
        lResult.setOk(false);
        return lResult;
    }

    /**
     * Lookup order is exact id, then its thousand bucket, then -3 for ids above 20000, -2 for ids
     * above 10000, then -1. Negative ids are never sampled.
     */
    public SampleResult sample(int pEventId) {
        synchronized (lock) {

            if (pEventId < 0) {
                SampleResult lResult = new SampleResult();
                lResult.setOk(false);
                return lResult;
            }
            String lKey = "" + pEventId;

            if (null != whitelist && whitelist.contains(pEventId)) {
                SampleResult lResult = new SampleResult();
                lResult.setOk(true);
                lResult.setProbability(100);
                return lResult;
            }

            EventRule lESI = rules.get(lKey);
            if (null != lESI) {
                return evaluateRule(lESI);
            } else {
                // Rounds down to the bucket, e.g. 2103 gives 2000.
                int lSEventID = pEventId - pEventId % 1000;
                String lSKey = "" + lSEventID;
                lESI = rules.get(lSKey);
                if (null != lESI) {
                    return evaluateRule(lESI);
                } else {

                    if (pEventId > 20000) {
                        lESI = rules.get("-3");
                        if (null != lESI) {
                            return evaluateRule(lESI);
                        }
                    }

                    if (pEventId > 10000) {
                        lESI = rules.get("-2");
                        if (null != lESI) {
                            return evaluateRule(lESI);
                        }
                    }

                    lESI = rules.get("-1");
                    // With no rule at all the event passes at 100 and is marked notExist, so
                    // callers can tell it from a real rule.
                    if (null == lESI) {
                        SampleResult lResult = new SampleResult();
                        lResult.setOk(true);
                        lResult.setNotExist(true);
                        lResult.setProbability(100);
                        return lResult;
                    } else {
                        return evaluateRule(lESI);
                    }
                }
            }
        }
    }
}
