package torn.omea.gui.models;

/** READY when no transfer runs, WAITING while some run, FAILED after the last one failed. */
public enum ObjectTransferState {
    READY, WAITING, FAILED
}
