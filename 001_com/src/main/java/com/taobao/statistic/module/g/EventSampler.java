/*
 * Builds sampling rules from a list of event ids and range markers, and changes how sample results
 * are reported. applyStrategies turns the list into rules through the inherited putRule. sample
 * defers to BaseSampler.sample, but an event that matches no rule at all comes back not ok.
 */
package com.taobao.statistic.module.g;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventSampler extends BaseSampler {
    /**
     * An instance lock, separate from BaseSampler's static one. applyStrategies and sample hold
     * it, and the inherited methods then take the static lock inside it.
     */
    private Object lock = new Object();

    /**
     * Duplicate ids collapse through the map. The markers -1, -2 and -3 get probability 100; any
     * other id gets 0 when the marker for its range is present, else 100. Example: [-2, 15000,
     * 500] gives 500 a rule of 100 and 15000 a rule of 0, so sample(15500) fails through bucket
     * 15000 while sample(12000) passes through "-2". Rules from earlier calls are not cleared.
     */
    public void applyStrategies(List<Integer> pStrategyArray) {
        synchronized (lock) {
            if (null != pStrategyArray) {
                Map<Integer, Integer> lDict = new HashMap<Integer, Integer>();
                for (Integer strategy : pStrategyArray) {
                    try {
                        lDict.put(strategy, strategy);
                    } catch (Exception e) {
                    }
                }

                Iterator<Map.Entry<Integer, Integer>> lKeys = lDict.entrySet().iterator();
                while (lKeys.hasNext()) {
                    Map.Entry<Integer, Integer> lKey = lKeys.next();
                    int lEventID = lKey.getKey();
                    if (-1 != lEventID && -2 != lEventID && -3 != lEventID) {
                        if (lEventID > 20000 && null != lDict.get(-3)) {
                            super.putRule(lEventID, 0);
                        } else if (lEventID > 10000 && null != lDict.get(-2)) {
                            super.putRule(lEventID, 0);
                        } else if (null != lDict.get(-1)) {
                            super.putRule(lEventID, 0);
                        } else {
                            super.putRule(lEventID, 100);
                        }
                    } else {
                        super.putRule(lEventID, 100);
                    }

                }
            }
        }
    }

    @Override
    public SampleResult sample(int pEventId) {
        synchronized (lock) {
            // A whitelisted event is never delayed: a result that is not ok is saved at once.
            if (null != whitelist && whitelist.contains(pEventId)) {
                SampleResult lResult = new SampleResult();
                lResult.setOk(false);
                return lResult;
            }

            SampleResult lResult = super.sample(pEventId);
            // notExist means no rule matched at any level; such events become not ok, while the
            // probability stays 100.
            if (lResult.isNotExist()) {
                lResult.setOk(false);
            }
            return lResult;
        }
    }
}
