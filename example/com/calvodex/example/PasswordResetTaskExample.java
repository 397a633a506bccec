package com.calvodex.example;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.setup.task.PasswordResetNotificationTask;

import org.json.JSONObject;

/**
 * Does the task engine's part: runs PasswordResetNotificationTask with the JSON user object given
 * as the only argument.
 */
public class PasswordResetTaskExample {

    public static void main(String[] args) {
        new PasswordResetNotificationTask().executeTask(new TaskContext(new JSONObject(args[0])));
    }
}
