/*
 * Stand-in for the desktop host's bridge into its own language: a call is recorded, not run, and
 * answered at once with no error and no result.
 */
package com.mathworks.jmi;

import java.util.ArrayList;
import java.util.List;

public class Matlab {
    /** One recorded call. */
    public static final class Call {
        private final String fFunction;
        private final Object[] fArgs;

        Call(String function, Object[] args) {
            fFunction = function;
            fArgs = args;
        }

        public String getFunction() {
            return fFunction;
        }

        public Object[] getArgs() {
            return fArgs;
        }
    }

    private final List<Call> fCalls = new ArrayList<>();

    public void feval(String function, Object[] args, int nargout, CompletionObserver observer) {
        synchronized (fCalls) {
            fCalls.add(new Call(function, args));
        }
        System.out.println("host call recorded: " + function + java.util.Arrays.toString(args));
        observer.completed(0, null);
    }

    /** The calls recorded so far, oldest first. */
    public List<Call> getCalls() {
        synchronized (fCalls) {
            return new ArrayList<>(fCalls);
        }
    }
}
