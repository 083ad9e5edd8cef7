package torn.omea.gui.models;

/** The value is being fetched; an objectChanged event follows. */
public class TemporaryUnavailableException extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible across recompilation.
     */
    static final long serialVersionUID = -2079573316513226585L;
}
