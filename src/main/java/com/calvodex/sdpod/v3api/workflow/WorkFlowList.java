package com.calvodex.sdpod.v3api.workflow;

/**
 * Named by the workflow configuration; the server code that uses it is not part of this project.
 */
public interface WorkFlowList {
}
