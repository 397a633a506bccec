// Stand-in for the task engine's Task interface: the server's task engine is not available here.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext tc);

    void stopTask();
}
