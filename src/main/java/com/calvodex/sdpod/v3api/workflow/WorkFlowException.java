/*
 * Checked exception that carries only a message; EntityActionConfig throws it when validation
 * fails.
 */
package com.calvodex.sdpod.v3api.workflow;

public class WorkFlowException extends Exception {

	public WorkFlowException(String message) {
		super(message);
	}
}
