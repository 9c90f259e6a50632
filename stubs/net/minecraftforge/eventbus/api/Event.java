// Stand-in for Forge's Event: cancel flag (for @Cancelable event classes) and result.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != Event.class; c = c.getSuperclass())
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        return false;
    }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException(getClass().getName() + " is not @Cancelable, so it cannot be cancelled");
        canceled = cancel;
    }

    public Result getResult() { return result; }

    /**
     * Any event takes a result here; Forge also has hasResult to tell which events use one.
     */
    public void setResult(Result value) { result = value; }
}
