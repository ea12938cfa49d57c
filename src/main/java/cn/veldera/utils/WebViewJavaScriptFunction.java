/*
 * Declares a single callback that receives one function name as a string.
 */
package cn.veldera.utils;

public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String functionName);
}
