/*
 * States of a Task; start sets Running, cancel Cancelled, raiseError Errored.
 */
package com.wellato.TaskFramework.Constants;

public enum TaskState {
    Created, Running, Paused, Cancelled, Errored, Ended
}
