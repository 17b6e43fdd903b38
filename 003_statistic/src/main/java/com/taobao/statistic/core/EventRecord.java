package com.taobao.statistic.core;

import java.util.Date;

/**
 * 事件记录类 <br>
 * 存储事件的类型、参数以及事件发生的时间 <br>
 */
public class EventRecord {
    /*
     * 事件的类型
     */
    private MethodEnum type = null;
    /*
     * 参数1
     */
    private Object arg1 = null;
    /*
     * 参数二
     */
    private Object arg2 = null;
    /*
     * 参数三
     */
    private Object arg3 = null;
    /*
     * 参数四
     */
    private Object arg4 = null;
    /*
     * 参数五
     */
    private Object arg5 = null;
    /*
     * 参数六
     */
    private Object arg6 = null;
    /*
     * 参数七
     */
    private Object arg7 = null;
    /*
     * 参数八
     */
    private Object arg8 = null;
    /*
     * 事件发生的时间
     */
    private Date createdDate = new Date();

    /**
     * 设置事件类型的方法
     *
     * @param methodEnum 事件类型
     */
    public void setType(MethodEnum methodEnum) {
        // The type is stored as given, including null.
        type = methodEnum;
    }

    /**
     * 获取事件类型的方法
     *
     * @return 事件类型
     */
    public MethodEnum getType() {
        return type;
    }

    /**
     * 设置参数1
     *
     * @param arg1 参数1
     */
    public void setArg1(Object arg1) {
        // Only arg1 changes; every other argument keeps its earlier value.
        this.arg1 = arg1;
    }

    /**
     * 设置参数一 参数二
     *
     * @param arg1 参数1
     * @param arg2 参数2
     */
    public void setArgs(Object arg1, Object arg2) {
        // Each setArgs overload writes only the leading arguments it takes, and the rest keep
        // earlier values. For example, setArgs(a, b) after setArgs(x, y, z) leaves arg3 as z. No
        // overload clears a field back to null.
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * 设置参数一 参数二 参数三
     *
     * @param arg1 参数1
     * @param arg2 参数2
     * @param arg3 参数3
     */
    public void setArgs(Object arg1, Object arg2, Object arg3) {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    /**
     * 设置参数一 参数二 参数三 参数四
     *
     * @param arg1 参数1
     * @param arg2 参数2
     * @param arg3 参数3
     * @param arg4 参数4
     */
    public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4) {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

    /**
     * 设置参数一 参数二 参数三 参数四 参数五
     *
     * @param arg1 参数1
     * @param arg2 参数2
     * @param arg3 参数3
     * @param arg4 参数4
     * @param arg5 参数5
     */
    public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }

    /**
     * 设置参数一 参数二 参数三 参数四 参数五 参数六
     *
     * @param arg1 参数1
     * @param arg2 参数2
     * @param arg3 参数3
     * @param arg4 参数4
     * @param arg5 参数5
     * @param arg6 参数6
     */
    public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
        this.arg6 = arg6;
    }

    /**
     * 设置参数一 参数二 参数三 参数四 参数五 参数六 参数七
     *
     * @param arg1 参数1
     * @param arg2 参数2
     * @param arg3 参数3
     * @param arg4 参数4
     * @param arg5 参数5
     * @param arg6 参数6
     * @param arg7 参数7
     */
    public void setArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
        this.arg6 = arg6;
        this.arg7 = arg7;
    }

    /**
     * 获取参数1
     *
     * @return 参数1
     */
    public Object getArg1() {
        // All arguments start as null until set.
        return arg1;
    }

    /**
     * 获取参数2
     *
     * @return 参数2
     */
    public Object getArg2() {
        return arg2;
    }

    /**
     * 获取参数3
     *
     * @return 参数3
     */
    public Object getArg3() {
        return arg3;
    }

    /**
     * 获取参数4
     *
     * @return 参数4
     */
    public Object getArg4() {
        return arg4;
    }

    /**
     * 获取参数5
     *
     * @return 参数5
     */
    public Object getArg5() {
        return arg5;
    }

    /**
     * 获取参数6
     *
     * @return 参数6
     */
    public Object getArg6() {
        return arg6;
    }

    /**
     * 获取参数7
     *
     * @return 参数7
     */
    public Object getArg7() {
        return arg7;
    }

    /**
     * 获取创建事件实例的时间
     *
     * @return 创建时间
     */
    public Date getCreatedDate() {
        // This is fixed when the record is constructed, not when its type or arguments are set.
        // The Date itself is returned, so changing it changes this record's time.
        return createdDate;
    }
}
