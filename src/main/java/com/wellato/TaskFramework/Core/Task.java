package com.wellato.TaskFramework.Core;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Exceptions.InvalidTaskInputException;

import java.util.HashMap;
import java.util.Map;

/**
 * A unit of work with an input and an output context. Its listener hears of output updates and state changes.
 */
public abstract class Task {

    /**
     * Told when the task's output context changes and when its state changes (with the error when it errs).
     */
    public interface TaskListener {
        void onTaskContextUpdated(Task task);

        void onTaskStateChanged(Task task, TaskState state, Exception error);
    }

    private final String name;
    protected Map<String, Object> inputContext = new HashMap<>();
    protected Map<String, Object> outputContext = new HashMap<>();
    private volatile TaskState state = TaskState.Created;
    private TaskListener listener;

    public Task(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void setInputContext(Map<String, Object> inputContext) {
        this.inputContext = inputContext;
    }

    public final Map<String, Object> getOutputContext() {
        return outputContext;
    }

    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public abstract void validateInput() throws InvalidTaskInputException;

    public abstract void execute();

    /**
     * Validates the input and runs the task; invalid input raises the error.
     */
    public final void start() {
        try {
            validateInput();
        } catch (InvalidTaskInputException e) {
            raiseError(e);
            return;
        }
        setState(TaskState.Running);
        execute();
    }

    public boolean cancel() {
        setState(TaskState.Cancelled);
        return true;
    }

    public final TaskState getState() {
        return state;
    }

    public final void setState(TaskState state) {
        this.state = state;
        if (listener != null) {
            listener.onTaskStateChanged(this, state, null);
        }
    }

    protected final void taskContextUpdated() {
        if (listener != null) {
            listener.onTaskContextUpdated(this);
        }
    }

    protected final void raiseError(Exception error) {
        state = TaskState.Errored;
        if (listener != null) {
            listener.onTaskStateChanged(this, TaskState.Errored, error);
        }
    }
}
