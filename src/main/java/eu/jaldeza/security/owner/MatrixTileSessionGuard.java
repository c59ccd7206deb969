/*
 * Gates tile responses: once the guard is closed, or for a cancelled request, acceptResponse runs
 * the discard callback and returns false. close cannot be undone.
 */
package eu.jaldeza.security.owner;

final class MatrixTileSessionGuard {
    private boolean closed;
    boolean acceptsResponse() { return !closed; }
    boolean acceptResponse(boolean cancelled, Runnable discardAbandonedResponse) {
        if (closed || cancelled) {
            if (discardAbandonedResponse != null) discardAbandonedResponse.run();
            return false;
        }
        return true;
    }

    void close() { closed = true; }
}
