/*
 * Decides whether an event id is sampled, using probability rules kept in a map keyed by the id's
 * decimal string. putRule stores rules, sample finds the most specific rule for an id, and
 * evaluateRule rolls a random number against that rule to build a SampleResult. putRule and sample
 * lock one static object shared by all instances. The lookup falls back from the exact id to its
 * thousand bucket, then to the range keys "-3", "-2" and "-1". If none of these exists, the event
 * is reported ok with notExist set.
 */
package com.taobao.statistic.module.g;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BaseSampler {

    private static final Object lock = new Object();
    protected Map<String, EventRule> rules = new HashMap<String, EventRule>();
    /**
     * A null list means no whitelist check is made in sample.
     */
    protected List<Integer> whitelist = null;

    class EventRule {
        private int eventId;
        private int probability;

        public EventRule() {

        }

        public void setEventId(int pEventID) {
            this.eventId = pEventID;
        }

        public void setProbability(int probability) {
            this.probability = probability;
        }
    }

    /**
     * Negative probabilities are ignored; otherwise any existing rule for the id is replaced.
     * Values above 100 are stored, but evaluateRule treats them as not ok.
     */
    public void putRule(int eventId, int probability) {
        synchronized (lock) {
            if (probability >= 0) {
                String lKey = "" + eventId;
                if (null != rules.get(lKey)) {
                    rules.remove(lKey);
                }
                EventRule rule = new EventRule();
                rule.setEventId(eventId);
                rule.setProbability(probability);
                rules.put(lKey, rule);
            }
        }
    }

    private Random random = new Random();

    public SampleResult evaluateRule(EventRule rule) {
        SampleResult lResult = new SampleResult();
        if (null != rule && rule.probability <= 100 && rule.probability > 0) {
            // nextInt(100) yields 0..99, so a probability of 30 passes for 30 of the 100 values
            // and 100 always passes. Probabilities outside 1..100 never reach this line.
            int lRandomValue = random.nextInt(100) % 100;
            if (lRandomValue < rule.probability) {
                lResult.setOk(true);
                lResult.setProbability(rule.probability);
                return lResult;
            }
        }
        lResult.setOk(false);
        return lResult;
    }

    public SampleResult sample(int pEventId) {
        synchronized (lock) {

            // Negative ids never pass here, so the "-1" to "-3" rules can only be reached as
            // fallbacks.
            if (pEventId < 0) {
                SampleResult lResult = new SampleResult();
                lResult.setOk(false);
                return lResult;
            }
            String lKey = "" + pEventId;

            // The whitelist is checked before any rule, so a listed id passes with probability 100
            // even when its own rule is 0.
            if (null != whitelist && whitelist.contains(pEventId)) {
                SampleResult lResult = new SampleResult();
                lResult.setOk(true);
                lResult.setProbability(100);
                return lResult;
            }

            EventRule rule = rules.get(lKey);
            if (null != rule) {
                return evaluateRule(rule);
            } else {
                // Falls back to the thousand bucket: 2103 becomes 2000, and ids below 1000 map to
                // key "0".
                int lSEventID = pEventId - pEventId % 1000;
                String lSKey = "" + lSEventID;
                rule = rules.get(lSKey);
                if (null != rule) {
                    return evaluateRule(rule);
                } else {

                    // Range defaults go from the widest id down: 25000 tries "-3", then "-2", then
                    // "-1", while 15000 skips "-3".
                    if (pEventId > 20000) {
                        rule = rules.get("-3");
                        if (null != rule) {
                            return evaluateRule(rule);
                        }
                    }

                    if (pEventId > 10000) {
                        rule = rules.get("-2");
                        if (null != rule) {
                            return evaluateRule(rule);
                        }
                    }

                    rule = rules.get("-1");
                    if (null == rule) {
                        SampleResult lResult = new SampleResult();
                        lResult.setOk(true);
                        lResult.setNotExist(true);
                        lResult.setProbability(100);
                        return lResult;
                    } else {
                        return evaluateRule(rule);
                    }
                }
            }
        }
    }
}
