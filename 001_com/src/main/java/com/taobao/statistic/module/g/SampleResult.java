/*
 * Mutable result of one sampling decision: whether the event passed, the rule probability (set on
 * a pass or on the no-rule fallback) and whether no rule existed. Fields default to false, 0 and
 * false.
 */
package com.taobao.statistic.module.g;

public class SampleResult {
    private boolean ok;
    private int probability;
    private boolean notExist;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean pIsOk) {
        this.ok = pIsOk;
    }

    public int getProbability() {
        return probability;
    }

    public void setProbability(int probability) {
        this.probability = probability;
    }

    public boolean isNotExist() {
        return notExist;
    }

    public void setNotExist(boolean pIsNotExist) {
        this.notExist = pIsNotExist;
    }
}
