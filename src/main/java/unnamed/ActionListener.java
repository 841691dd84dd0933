package unnamed;

/**
 * Receives the answer of a yes/no popup.
 */
public interface ActionListener {

    /**
     * @param yes true when the popup was accepted, false when it was declined
     */
    public void actionPerformed( boolean yes );
}
