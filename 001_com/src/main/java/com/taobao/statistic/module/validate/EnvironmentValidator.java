/*
 * Checks how the host app set up the statistics engine and logs advice through TBSLog when
 * something is off. checkManifest reads the package's requested permissions and declared services;
 * a missing INTERNET, ACCESS_NETWORK_STATE, GET_TASKS or WRITE_EXTERNAL_STORAGE permission also
 * marks the engine config as lacking permissions, while the other checks only log. checkPageName
 * and checkControlName flag naming patterns, and checkApplicationContext flags a context that is
 * not an Application.
 */
package com.taobao.statistic.module.validate;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.taobao.statistic.CT;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;

import org.garnevio.android.utils.StringUtils;

/**
 * 开发者操作设置环境的正确性验证
 */
public class EnvironmentValidator {
    /**
     * Supplies the context and the config that checkPermissions updates.
     */
    private StatisticEngine runtime = null;

    public EnvironmentValidator(StatisticEngine aRuntime) {
        runtime = aRuntime;
    }

    public void checkManifest() {
        // Does nothing without a runtime, context, package manager or package info; the two checks
        // run only when all of these exist.
        if (runtime == null || runtime.getContext() == null) return;

        Context context = runtime.getContext();
        if (context == null) return;

        PackageManager pm = runtime.getContext().getPackageManager();
        if (pm == null) return;
        PackageInfo pi = null;
        try {
            // Both flags are needed so requestedPermissions and services are filled in; without
            // them those arrays stay null and the checks below count nothing as requested.
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves pi null, so both checks are skipped.
            e.printStackTrace();
        }

        if (pi == null) return;

        checkPermissions(pi);
        checkServices(pi);
    }

    /**
     * A manifest that requests no permissions gives a null array: it counts as none requested.
     */
    private void checkPermissions(PackageInfo pi) {
        if (pi == null) return;

        boolean internet = false;
        boolean ACCESS_NETWORK_STATE = false;
        boolean READ_PHONE_STATE = false;
        boolean GET_TASKS = false;
        boolean WRITE_EXTERNAL_STORAGE = false;

        // Each permission is compared by exact string, so a name in any other spelling counts as
        // missing.
        for (String permission : pi.requestedPermissions == null ? new String[0] : pi.requestedPermissions) {
            if (permission.equals("android.permission.INTERNET")) {
                internet = true;
            }
            if (permission.equals("android.permission.ACCESS_NETWORK_STATE")) {
                ACCESS_NETWORK_STATE = true;
            }
            if (permission.equals("android.permission.READ_PHONE_STATE")) {
                READ_PHONE_STATE = true;
            }
            if (permission.equals("android.permission.GET_TASKS")) {
                GET_TASKS = true;
            }
            if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                WRITE_EXTERNAL_STORAGE = true;
            }
        }
        // Each missing permission gets its own log entry, so all gaps are reported in one pass.
        if (!internet) {
            TBSLog.error(1, "PermissionsLabelValidate", "Please add in AndroidManifest.xml" +
                    "<uses-permission android:name=\"android.permission.INTERNET\"></uses-permission>");
        }
        if (!ACCESS_NETWORK_STATE) {
            TBSLog.error(1, "PermissionsLabelValidate", "Please add in AndroidManifest.xml" +
                    "<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"></uses-permission>");
        }
        if (!READ_PHONE_STATE) {
            TBSLog.error(1, "PermissionsLabelValidate", "Please add in AndroidManifest.xml" +
                    "<uses-permission android:name=\"android.permission.READ_PHONE_STATE\"></uses-permission>");
        }
        if (!GET_TASKS) {
            TBSLog.error(1, "PermissionsLabelValidate", "Please add in AndroidManifest.xml" +
                    "<uses-permission android:name=\"android.permission.GET_TASKS\"></uses-permission>");
        }
        if (!WRITE_EXTERNAL_STORAGE) {
            TBSLog.error(1, "PermissionsLabelValidate", "Please add in AndroidManifest.xml" +
                    "<uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\"></uses-permission>");
        }
        // READ_PHONE_STATE is logged when missing but does not affect the flag; this method only
        // ever sets the flag to false, never back to true.
        if (!internet || !ACCESS_NETWORK_STATE || !GET_TASKS | !WRITE_EXTERNAL_STORAGE) {
            runtime.getConfig().setPermissionsValid(false);
        }
    }

    private void checkServices(PackageInfo pi) {
        if (pi == null) return;

        boolean UTServiceDeclared = false;
        String UTServiceDeclaredClassName = "";
        boolean isRemoteMode = false;
        // A null services array counts as no services declared.
        for (ServiceInfo serviceInfo : pi.services == null ? new ServiceInfo[0] : pi.services) {
            // Either name counts as declared. The class name kept is the last match, and remote
            // mode holds if any match runs in a matching process.
            if (serviceInfo.name.equals("com.taobao.statistic.Yolanda") || serviceInfo.name.equals("com.taobao.statistic.module.data.Yolanda")) {
                UTServiceDeclared = true;
                UTServiceDeclaredClassName = serviceInfo.name;

                // Case-insensitive after trimming, so ":utremote" and "com.app:UTRemote" both
                // match.
                if (serviceInfo.processName != null && serviceInfo.processName.trim().toLowerCase().endsWith("utremote")) {
                    isRemoteMode = true;
                }

                if (StringUtils.isEmpty(UTServiceDeclaredClassName)) {
                    UTServiceDeclaredClassName = "";
                }
            }
        }

        // Passes only when the module.data name is the last match and some match runs in a
        // utremote process; otherwise one advice line is logged.
        if (!UTServiceDeclared || UTServiceDeclaredClassName.equals("com.taobao.statistic.Yolanda") || !isRemoteMode) {
            TBSLog.error(1, "ServiceLabelValidate", "In AndroidManifest.xml update background data service configuration <service" +
                    "android:name=\"com.taobao.statistic.module.data.Yolanda\" android:process=\":utremote\" ></service>.Upload the data used to exit through the back-office services");

        }
    }

    /**
     * 页面名称检查
     */
    public void checkPageName(String pageName) {
        if (!StringUtils.isEmpty(pageName)) {
            String orgPageName = pageName;
            // Example: " HomeActivity" becomes "homeactivity", which ends with "activity", so it
            // is reported under the original spelling; names StringUtils treats as empty are
            // skipped.
            pageName = pageName.trim().toLowerCase();
            if (pageName.endsWith("view") || pageName.endsWith("activity") || pageName.endsWith("page") || pageName.endsWith("layout") || pageName.endsWith("null")) {
                TBSLog.error(1, "Advice", String.format("(%s)The page name should not end with view,activity,page,null or layout", orgPageName));
            }
        }
    }

    /**
     * 控件名称检查
     */
    public void checkControlName(String controlName) {
        if (StringUtils.isEmpty(controlName)) return;
        String orgControlName = controlName;
        controlName = controlName.trim().toLowerCase();
        // At most one message per name: the '-' suffix wins over "null", and the CT scan stops at
        // the first value found.
        if (controlName.endsWith("-")) {
            TBSLog.error(1, "Advice", String.format("(%s)The control name should not end with '-'.", orgControlName));
        } else if (controlName.endsWith("null")) {
            TBSLog.error(1, "Advice", String.format("(%s)The control name should not end with \"null\".", orgControlName));
        } else {
            for (CT item : CT.values()) {
                // Matching is a case-insensitive substring test on each CT value's toString, so a
                // CT value anywhere in the name triggers the advice.
                if (controlName.contains(item.toString().toLowerCase())) {
                    TBSLog.error(1, "Advice", String.format("(%s)The control name should not include the value of the definition in CT class", orgControlName));
                    break;
                }
            }
        }
    }

    public void checkApplicationContext() {
        // Only logs; with a null context nothing is reported.
        if (runtime.getContext() != null && !(runtime.getContext() instanceof Application)) {
            TBSLog.error(1, "Advice", "Had better use Application level of Context as a parameter for setEnvironment method(Otherwise part of the check is not valid[Exp:ServiceLabel dynamic check]).");
        }
    }
}
