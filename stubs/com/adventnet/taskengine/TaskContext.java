// Stand-in for the task engine's TaskContext: holds the user object the engine was given.
package com.adventnet.taskengine;

public class TaskContext {

    private final Object userObject;

    public TaskContext(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }
}
