/*
 * Callback that a loading part calls once it has finished.
 */
package com.daltatra.CaloriesTimeline;

public interface LoadingListener {

    void loaded();
}
