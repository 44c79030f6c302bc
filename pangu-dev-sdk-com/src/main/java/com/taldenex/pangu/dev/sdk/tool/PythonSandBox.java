package com.taldenex.pangu.dev.sdk.tool;

/**
 * python沙箱执行
 */
public interface PythonSandBox {
    /**
     * 执行py文件内容
     * @param pyCode py文件源码
     * @return 执行日志
     */
    String run(String pyCode);
}
