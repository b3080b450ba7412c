/*
 * Integer task states; TaskExecutor.setState acts only on STATE_DONE.
 */
package com.calnefen.rydrawing.cloud.task;

/** Describe: 任务处理状态常量类 */
public interface TaskState {
  int STATE_IDLE = 0;
  int STATE_RUNNING = 1;
  int STATE_DONE = 2;
  int STATE_ERROR = -1;
}
