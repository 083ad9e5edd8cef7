package torn.omea.gui.models;

/** Model whose data arrive in background transfers. */
public interface ObjectTransferModel {

    /**
     * Current state as READY, WAITING or FAILED, as described at ObjectTransferState.
     */
    ObjectTransferState getObjectTransferState();

    void addObjectTransferListener(ObjectTransferListener l);

    void removeObjectTransferListener(ObjectTransferListener l);
}
