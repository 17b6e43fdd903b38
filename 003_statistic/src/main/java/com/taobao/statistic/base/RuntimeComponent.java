package com.taobao.statistic.base;

import com.taobao.statistic.core.StatisticRuntime;

/**
 * 运行时组件 <br>
 * 持有运行时环境的引用 <br>
 */
public class RuntimeComponent extends BaseComponent {
    /*
     * 运行时
     */
    protected StatisticRuntime runtime = null;

    /**
     * 本类的构造方法
     *
     * @param aRuntime 运行时环境
     */
    public RuntimeComponent(StatisticRuntime aRuntime) {
        // Stored without a null check; subclasses reach the shared runtime through this protected
        // field.
        runtime = aRuntime;
    }
}
