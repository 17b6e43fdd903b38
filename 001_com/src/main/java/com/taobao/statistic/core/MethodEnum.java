package com.taobao.statistic.core;

/**
 * 事件类型枚举
 *
 */
public enum MethodEnum {
    /** 进入轨迹蹲点事件 */
    EASYTRACE_ENTER,
    /** 退出轨迹定点事件 */
    EASYTRACE_LEAVE,
    /** 控件轨迹监测事件 */
    EASYTRACE_CTRL_CLICK,
    /** 更新PageName */
    EASYTRACE_UPDATE_PAGENAME,
    /** 更新用户信息 */
    UPDATE_USER_ACCOUNT,
    /** 更新GPS信息 */
    UPDATE_GPS_INFO,
    /** 提交自定义事件 */
    COMMIT_EVENT,
    /** 自定义事件开始 */
    COMMIT_EVENT_BEGIN,
    /** 自定义事件结束 */
    COMMIT_EVENT_END,
    /** 自定义Pv */
    COMMIT_EVENT_2,
    /** 自定义Pv */
    COMMIT_EVENT_3,
    /** 自定义Pv */
    COMMIT_EVENT_4,
    /** 自定义Pv */
    COMMIT_EVENT_5,
    /** 自定义Pv */
    COMMIT_EVENT_6,
    /** 自定义Pv */
    COMMIT_EVENT_D_1,
    /** 自定义Pv */
    COMMIT_EVENT_D_2,
    /** 自定义Pv */
    COMMIT_EVENT_D_3,
    /** 自定义Pv */
    COMMIT_EVENT_D_4,
    /** 自定义Pv */
    COMMIT_EVENT_D_5,
    /** 交易性事件上报 */
    TRADE,
    /** 为页面PV打点 */
    ENTER_PAGE_2,
    /** 为页面PV打点 */
    ENTER_PAGE_3,
    /** 为页面PV打点 */
    LEAVE_PAGE,
    /** 为页面PV打点 */
    DESTROY_PAGE,
    /** 为页面PV打点 */
    CREATE_PAGE,
    /** 下载量打点 */
    DOWNLOAD_5,
    /** 下载量打点 */
    DOWNLOAD_7,
    /** 为页面返回事件打点 */
    GO_BACK,
    /** 为控件点击事件打点 */
    CTRL_CLICKED_Q_4,
    /** 为控件点击事件打点 */
    CTRL_CLICKED_Q_5,
    /** 为控件点击事件打点 */
    CTRL_CLICKED_EASYTRACE_Q_1,
    /** 为控件点击事件打点 */
    CTRL_CLICKED_EASYTRACE_Q_2,
    /** 为控件点击事件打点 */
    CTRL_CLICKED_D_3,
    /** 为控件点击事件打点 */
    CTRL_CLICKED_D_4,
    /** 为控件长击事件打点 */
    CTRL_LONG_CLICKED_Q_4,
    /** 为控件长击事件打点 */
    CTRL_LONG_CLICKED_Q_5,
    /** 为控件长击事件打点 */
    CTRL_LONG_CLICKED_D_3,
    /** 为控件长击事件打点 */
    CTRL_LONG_CLICKED_D_4,
    /** 为列表项选择事件打点 */
    ITEM_SELECTED_Q_5,
    /** 为列表项选择事件打点 */
    ITEM_SELECTED_Q_6,
    /** 为列表项选择事件打点 */
    ITEM_SELECTED_D_4,
    /** 为列表项选择事件打点 */
    ITEM_SELECTED_D_5,
    /** 推送统计--到达 */
    PUSH_ARRIVE,
    /** 推送统计--展现 */
    PUSH_DISPLAY,
    /** 推送统计--查看 */
    PUSH_VIEW,
    /** 搜索事件埋点 */
    SEARCH_KEYWORD,
    /** 当发生异常触发此获操作 */
    ON_CAUGH_EXCEPTION,
    /** 微博分享操作埋点 */
    WEIBO_SHARE,
    /** 新用户统计埋点 */
    USER_REGISTER,
    /** 更新session属性 */
    UPDATE_SESSION_PROPERTIES,
    /** 保存key, value对 */
    KEEP_KVS,
    /** 与KEEP_KVS作用相反，清除保存了的key，value对 */
    UNKEEP_KVS,
    /** 添加key，value对 */
    PUT_KVS,
    /** 立即上传 */
    FORCE_UPLOAD,
    /*H5上报commitevent事件*/
    H5_EVENT,
    /*设置H5页面url的事件*/
    ME_H5_SET_H5_URL,
    /*更新下一个页面properties的事件*/
    UPDATE_NEXT_PAGE_PROPERTIES,
}
