package com.taobao.statistic.config.trace;

/**
 * Easytrace setting of one page or fragment: whether its visits and clicks are collected.
 */
public class TraceConfig {
    private boolean collect;

    public TraceConfig(boolean collect) {
        this.collect = collect;
    }

    public boolean isCollect() {
        return this.collect;
    }
}
